// Stand-in for the chat SDK's VoiceMessageBody: a recorded voice file and its length in seconds.
package com.ixsarex.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
	int length;

	VoiceMessageBody() {
	}

	public VoiceMessageBody(File file, int length) {
		super(file);
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}
