/*
 * Holds a cloud file's name, last-modified time, size and path as plain strings; toString shows
 * only the name, so lists and logs display files by name.
 */
package com.ixsarex.cloud;

public class CloudFileMetaData {

	String name;
	String lastModified;
	String size;
	String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getSize() {

		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Returns null when no name has been set.
	 */
	@Override
	public String toString() {

		return this.name;

	}

}
