/*
 * Turns the URL path of the code source that loaded the given class into a File, and keeps its
 * file name and parent directory path.
 */
package com.quatetix.util;

import java.io.File;

/**
 * 取得某个类所在jar包的目录与文件名
 */
public class JarUtil {

	private String jarName;
	private String jarPath;

	public JarUtil(Class<?> clazz) {
		File file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().getPath());
		jarName = file.getName();
		jarPath = file.getParent();
	}

	public String getJarName() {
		return jarName;
	}

	public String getJarPath() {
		return jarPath;
	}
}
