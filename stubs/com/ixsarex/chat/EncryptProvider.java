// Stand-in for the chat SDK's EncryptProvider: the app's cipher for message bodies and files,
// registered with EMChatManager.setEncryptProvider and used when the option useEncryption is on.
package com.ixsarex.chat;

public interface EncryptProvider {
	/** The ciphertext for the account target, or null when it can't be encrypted. */
	byte[] encrypt(byte[] input, String target);

	/** The plaintext of what the account source sent, or null when it can't be decrypted. */
	byte[] decrypt(byte[] input, String source);
}
