// Stand-in for the chat SDK's EMCmdManager: hands each received cmd message to the processors
// registered for its action.
package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMCmdManager {
	private static EMCmdManager instance;
	private final List<CmdMsgProcessor> processors = new CopyOnWriteArrayList<CmdMsgProcessor>();

	public static synchronized EMCmdManager getInstance() {
		if (instance == null) instance = new EMCmdManager();
		return instance;
	}

	public void addCmdProcessor(CmdMsgProcessor processor) {
		processors.add(processor);
	}

	void processCmd(EMMessage message) {
		String action = ((CmdMessageBody) message.getBody()).action;
		for (CmdMsgProcessor p : processors) {
			if (p.getAction().equals(action) && p.processCmd(message)) return;
		}
		if (EMChat.getInstance().debugMode) EMLog.d("EMCmdManager", "no processor took cmd " + action + " from " + message.getFrom());
	}
}
