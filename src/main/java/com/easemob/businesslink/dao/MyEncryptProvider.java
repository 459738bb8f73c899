/*
 * Encrypts and decrypts message bytes as digital envelopes through the application's SMT API,
 * keyed by the other party's pin code. getUserPinCode looks for that code in the local user's
 * properties first, then in the stranger store, then asks the server. When the API is absent or
 * throws SMTException, both methods return null.
 */
package com.easemob.businesslink.dao;

import android.text.TextUtils;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.utils.ApacheHttpClient;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.quatetix.smt.exception.SMTException;
import com.ixsarex.chat.EncryptProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyEncryptProvider implements EncryptProvider {

	//1.消息加密
	@Override
	public byte[] encrypt(byte[] input, String targetName) {
		byte[] ret = null;
		if(BusinesslinkApplication.getInstance().getSMTApi() != null){
			try {
				ret = BusinesslinkApplication.getInstance().getSMTApi().SMT_GenDigitalEnvelope(input, getUserPinCode(targetName));
			} catch (SMTException e) {
				e.printStackTrace();
				SMTLog.d("###", e.getMessage());
			}
		}
		return ret;
	}
	
	//2.消息解密
	@Override
	public byte[] decrypt(byte[] sourceData, String sourceName) {
		byte[] ret = null;
		// Data from "admin" is returned unchanged and never passes through the SMT API.
		if(!"admin".equals(sourceName)){
			if(BusinesslinkApplication.getInstance().getSMTApi() != null){
				try {
					ret = BusinesslinkApplication.getInstance().getSMTApi().SMT_ResolveDigitalEnvelope(sourceData, getUserPinCode(sourceName));
				} catch (SMTException e) {
					e.printStackTrace();
					SMTLog.d("###", e.getMessage());
				}
			}
		}else{
			ret = sourceData;
		}
		return ret;
	}
	/**
	 * 根据用户名获取pinCode
	 * @param userName
	 * @return
	 */
	private String getUserPinCode(String userName) {
		// Stays "" when userName is empty or every lookup yields nothing.
		String pinCode = "";
		if (!TextUtils.isEmpty(userName)) {
			EMUser OtherUser =  EMUserManager.getInstance().getUserByName(userName);
			if(OtherUser!=null)
				pinCode =  OtherUser.getStringProperty("pinCode","");
			if(TextUtils.isEmpty(pinCode)){
				//为空或者未添加的联系人
				pinCode = EMUserManager.getInstance().getStrangerPinCode(
						BusinesslinkApplication.getInstance().getApplicationContext(), userName);
			}
			// The server is queried only when both local lookups came back empty and a network
			// connection is present.
			if(TextUtils.isEmpty(pinCode) && CommonUtils.isNetWorkConnected(BusinesslinkApplication.getInstance().getApplicationContext())){
				//向服务端请求
				String addUrl = CommonUtils.getRestBaseUrl(BusinesslinkApplication.getInstance().getApplicationContext()) + "queryUsers";
				//参数
				String params = "{\"smtUsers\":"+JSONObject.quote(userName)+"}"; 
				//返回结果类型为JSONArray
				try {
					String content = ApacheHttpClient.httpPost(addUrl, params,null);
					JSONArray jsonArr = new JSONArray(content);
					// Only the first element of the returned array is used; an empty array or any
					// exception keeps pinCode at "".
					if(jsonArr.length() > 0)
						pinCode = BusinesslinkApplication.getInstance().getJSONString(jsonArr.getJSONObject(0), "pinCode");
				} catch (Exception excep) {
					excep.printStackTrace();
				} 
			}
		}
		return pinCode;
	}

}
