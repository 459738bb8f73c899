// Stands in for the outside VoIP SDK's camera capability (index, width and height of a capture size).
package com.CCP.phone;

public class CameraCapbility {
	public int index;
	public int width;
	public int height;
}
