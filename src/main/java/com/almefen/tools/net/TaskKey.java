package com.almefen.tools.net;

/**
 * Integer keys that tell tasks apart in result handling; TASK_KEY_REQUEST_FAILED (-1) is the
 * handler code for a failed request, and the other keys run from 1 to 7.
 */
public class TaskKey {
	
	/**
	 * 请求失败的handlerCode 类型Integer
	 */
	public static final int TASK_KEY_REQUEST_FAILED = -1;

	/**
	 * querymessage查询未读消息
	 */
	public static final int KEY_QUERY_UNDOWNLOAD_IMMESSAGE = 1;
	
	
	/**
	 * 注册通知Task Key
	 */
	public static final int KEY_SDK_REGIST = 2;
	
	
	/**
	 * 注销通知Task Key
	 */	
	public static final int KEY_SDK_UNREGIST = 3;	
	
	/**
	 * 删除会话中聊天记录Task Key
	 */	
	public static final int TASK_KEY_DEL_MESSAGE = 4;	
	
	/**
	 * 编译版本号Key
	 */	
	public static final int TASK_KEY_BUILD_NUMNBER = 5;
	
	/**
	 * 自动登入Task Key
	 */
	public static final int TASK_KEY_AUTO_LOGOIN = 6;
	
	/**
	 * 加载统计Task Key
	 */
	public static final int TASK_KEY_LOADING_IM = 7;
	
	}
