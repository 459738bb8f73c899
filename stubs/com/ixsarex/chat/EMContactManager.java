// Stand-in for the chat SDK's EMContactManager: removes a contact from the logged-in user's
// contact list on the account server.
package com.ixsarex.chat;

import com.ixsarex.exceptions.EaseMobException;

import java.net.HttpURLConnection;

public class EMContactManager {
	private static EMContactManager instance;

	public static synchronized EMContactManager getInstance() {
		if (instance == null) instance = new EMContactManager();
		return instance;
	}

	public void deleteContact(String username) throws EaseMobException {
		try {
			HttpURLConnection c = EMChatManager.open("users/" + EMChatManager.getInstance().currentUser
					+ "/contacts/users/" + username, "DELETE");
			if (c.getResponseCode() != 200) {
				throw new EaseMobException(EMChatManager.read(c).optString("error_description", "HTTP " + c.getResponseCode()));
			}
		} catch (EaseMobException e) {
			throw e;
		} catch (Exception e) {
			throw new EaseMobException(e.toString());
		}
	}
}
