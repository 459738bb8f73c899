// Stand-in for the chat SDK's EMEncryptUtils: decrypts a downloaded chat file in place with the
// registered EncryptProvider (file bodies are encrypted for the receiver before upload).
package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EMEncryptUtils {
	public static void decryptFile(String localPath, String fromUser) {
		EMChatManager manager = EMChatManager.getInstance();
		if (!manager.options.useEncryption || manager.encryptProvider == null) return;
		try {
			byte[] plain = manager.encryptProvider.decrypt(readAll(new FileInputStream(localPath)), fromUser);
			if (plain == null) {
				EMLog.e("EMEncryptUtils", "can't decrypt " + localPath + " from " + fromUser);
				return;
			}
			OutputStream out = new FileOutputStream(localPath);
			out.write(plain);
			out.close();
		} catch (Exception e) {
			EMLog.e("EMEncryptUtils", "decrypt " + localPath + ": " + e);
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}
}
