// Stand-in for the chat SDK's EMEncryptUtils: decrypts a downloaded chat file in place with the
// registered EncryptProvider (file bodies are encrypted for the receiver before upload).
package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

import java.io.File;
import java.nio.file.Files;

public class EMEncryptUtils {
	public static void decryptFile(String localPath, String fromUser) {
		EMChatManager manager = EMChatManager.getInstance();
		if (!manager.options.useEncryption || manager.encryptProvider == null) return;
		try {
			File file = new File(localPath);
			byte[] plain = manager.encryptProvider.decrypt(Files.readAllBytes(file.toPath()), fromUser);
			if (plain == null) {
				EMLog.e("EMEncryptUtils", "can't decrypt " + localPath + " from " + fromUser);
				return;
			}
			Files.write(file.toPath(), plain);
		} catch (Exception e) {
			EMLog.e("EMEncryptUtils", "decrypt " + localPath + ": " + e);
		}
	}
}
