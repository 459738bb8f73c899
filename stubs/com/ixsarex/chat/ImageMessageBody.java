// Stand-in for the chat SDK's ImageMessageBody: a picture file. There is no separate thumbnail on
// the server, so the thumbnail URL is the picture's.
package com.ixsarex.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
	String thumbnailUrl;

	ImageMessageBody() {
	}

	public ImageMessageBody(File file) {
		super(file);
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
