/*
 * An empty final class whose private constructor blocks instantiation, so only the class object
 * itself is usable.
 */
package com.almefen.voip;

/**
 * 呼出一方的日志标签。来电界面（CallInActivity、CallInForSDCardActivity、CallInForNFCActivity）在取密钥、
 * 加解密出错时以 CallOutActivity.class.getSimpleName() 为标签记日志；实际的呼出界面是 CallOutForSDCardActivity。
 */
public final class CallOutActivity {

	private CallOutActivity() {
	}
}
