// Stand-in for the chat SDK's EMChatOptions: the options the app sets before login.
package com.ixsarex.chat;

public class EMChatOptions {
	/** Bodies and files go through the registered EncryptProvider. */
	boolean useEncryption;
	/** Kept only: the app registers no DBEncryptProvider, so EMChatDB stays plain. */
	boolean msgdbEncrypt;
	/** A notification tells of each received message until EMChatManager.activityResumed. */
	boolean showNotificationOnBackground;
	/** A message counts as sent once the relay has taken it (MQTT QoS 1) instead of when written (QoS 0). */
	boolean requireServerAck;

	public void setUseEncryption(boolean value) {
		useEncryption = value;
	}

	public void setMsgdbEncrypt(boolean value) {
		msgdbEncrypt = value;
	}

	public void setShowNotificationOnBackgroud(boolean value) {
		showNotificationOnBackground = value;
	}

	public void setRequireServerAck(boolean value) {
		requireServerAck = value;
	}
}
