package com.ixsarex.chat;

/**
 * 透传消息处理接口
 */
public interface CmdMsgProcessor {
	/**
	 * 处理收到的透传消息
	 *
	 * @param msg
	 * 			  收到的透传消息
	 * @return 消息处理成功, 返回true
	 */
	public boolean processCmd(EMMessage msg);
	/**
	 * 返回能处理的action
	 */
	public String getAction();
}
