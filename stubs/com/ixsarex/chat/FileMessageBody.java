// Stand-in for the chat SDK's FileMessageBody: a file carried through the account server's file
// store. localUrl is the file on this device, remoteUrl its copy on the server.
package com.ixsarex.chat;

import com.ixsarex.EMCallBack;

import java.io.File;

public class FileMessageBody extends MessageBody {
	String fileName;
	String localUrl;
	String remoteUrl;
	String secret;
	EMCallBack downloadCallback;
	private boolean downloaded;
	private String downloadError;

	FileMessageBody() {
	}

	FileMessageBody(File file) {
		fileName = file.getName();
		localUrl = file.getAbsolutePath();
	}

	/** Told when the file of a received message has been downloaded (or failed), at once if it has. */
	public synchronized void setDownloadCallback(EMCallBack callback) {
		downloadCallback = callback;
		if (downloaded) tellDownloaded();
	}

	/** The download of a received file has ended, with error null when it succeeded. */
	synchronized void downloadEnded(String error) {
		downloaded = true;
		downloadError = error;
		tellDownloaded();
	}

	private void tellDownloaded() {
		if (downloadCallback == null) return;
		if (downloadError == null) downloadCallback.onSuccess();
		else downloadCallback.onError(EMCallBack.ERROR_FILE_NOT_FOUND, downloadError);
	}

	public String getFileName() {
		return fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getSecret() {
		return secret;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + fileName + " local:" + localUrl + " remote:" + remoteUrl;
	}
}
