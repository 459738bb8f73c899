package com.easemob.businesslink.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.easemob.businesslink.R;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.entity.DialModel;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.callbacks.UpdateAccountCallBack;
import com.easemob.user.utils.PinYin;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.exceptions.EaseMobException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Helpers shared by the app's screens and services.
 */
public class CommonUtils {
	private static final String TAG = "CommonUtils";

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A manifest meta-data value of the application, or defValue. */
	public static String getMetaDataValue(Context context, String name, String defValue) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.getString(name) != null) {
				return ai.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			SMTLog.e(TAG, e.getMessage());
		}
		return defValue;
	}

	/** REST_BASE_URL + "org/app/" for the appkey "org#app" of the meta-data. */
	public static String getRestBaseUrl(Context context) {
		return context.getString(R.string.REST_BASE_URL) + getMetaDataValue(context, "EASEMOB_APPKEY", "").replaceFirst("#", "/") + "/";
	}

	public static String getUniqueID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** MD5 of the UTF-8 bytes, as lower-case hex. */
	public static String getMd5Hash(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			SMTLog.e(TAG, e.getMessage());
			return null;
		}
	}

	/** The name in lower-case toneless pinyin; other characters stay as they are. */
	public static String getPingYin(String name) {
		if (name == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				SMTLog.e(TAG, e.getMessage());
			}
			sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
		}
		return sb.toString();
	}

	/** T9键盘上每个数字对应的字母 */
	public static final String[] STRS = { "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

	public static String getJID(String username) {
		return EMUserManager.generateEid(EaseMobUserConfig.getInstance().APPKEY, username);
	}

	public static int convertDipOrPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 中国大陆的11位手机号码 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/** 当前时间的毫秒数 */
	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** 通话时长，毫秒数显示为 mm:ss 或 hh:mm:ss */
	public static String formatDurTime(long ms) {
		long seconds = ms / 1000;
		if (seconds >= 3600) {
			return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
		}
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/** 0：没有NFC；1：NFC未打开；2：NFC可用 */
	public static int getNFCStatus(Context context) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter == null) {
			return 0;
		}
		return adapter.isEnabled() ? 2 : 1;
	}

	public static Rect getAnchorRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	public static Bitmap convertBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static boolean saveBitmapToPath(Context context, Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			SMTLog.e(TAG, e.getMessage());
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** 内容Uri（如铃声）对应的文件路径；不是内容Uri时原样返回 */
	public static String getPathByUri(Context context, String uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse(uri), new String[] { MediaStore.MediaColumns.DATA },
					null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			SMTLog.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri;
	}

	/** 普通电话呼叫 */
	public static void AutoCallPhone(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 手机通讯录中的联系人，以号码为键（号码中的空格和"-"去掉） */
	public static Map<String, EMUser> getContact(Context context) {
		Map<String, EMUser> contacts = new HashMap<String, EMUser>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor == null) {
			return contacts;
		}
		while (cursor.moveToNext()) {
			String number = cursor.getString(1);
			if (number == null) {
				continue;
			}
			number = number.replaceAll("[\\s-]", "");
			EMUser user = new EMUser(number);
			user.setNick(cursor.getString(0));
			user.setMobile(number);
			// 分组字母：名字拼音的首字母，没有名字或不以字母、汉字开头的为"#"
			try {
				user.setHeader(PinYin.getPinYinFirstChar(user.getNick() == null ? "" : user.getNick().trim()));
			} catch (Exception e) {
				user.setHeader("#");
			}
			contacts.put(number, user);
		}
		cursor.close();
		return contacts;
	}

	/** 从手机通讯录删除这个号码的联系人 */
	public static void delContact(Context context, String number) {
		delSysContactByPhoneNumber(context, number);
	}

	public static void delSysContactByPhoneNumber(Context context, String number) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID },
				ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { number }, null);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			resolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + "=?",
					new String[] { cursor.getString(0) });
		}
		cursor.close();
	}

	/**
	 * T9搜索：pattern是每个数字对应的字母组，用"-"连接（如"abc-def"）。名字的拼音中有连续的字母依次落在这些组里时匹配，
	 * 匹配的数字写到model.group
	 */
	public static boolean contains(String pattern, DialModel model, String keyword) {
		if (model.pyname == null) {
			return false;
		}
		String[] groups = pattern.split("-");
		String py = model.pyname.toLowerCase();
		for (int start = 0; start + groups.length <= py.length(); start++) {
			int i = 0;
			while (i < groups.length && groups[i].indexOf(py.charAt(start + i)) >= 0) {
				i++;
			}
			if (i == groups.length) {
				model.group = keyword;
				return true;
			}
		}
		return false;
	}

	public static String getStringByInputStream(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString();
		} catch (Exception e) {
			SMTLog.e(TAG, e.getMessage());
			return null;
		}
	}

	/** 上传文件到remotePath（完整地址），用当前用户的令牌 */
	public static void uploadFileInBackground(Context context, String localPath, String remotePath, String fileName,
			String appKey, CloudOperationCallback callback) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + EMUserManager.getAccessToken(context));
		new UploadUtils(context, remotePath).uploadFileInBackground(localPath, remotePath, appKey, null, headers, callback);
	}

	public static void downloadFile(Context context, String remoteUrl, String localPath, Map<String, String> headers,
			CloudOperationCallback callback) {
		new HttpFileManager(context, EMChatConfig.getInstance().getStorageUrl()).downloadFile(remoteUrl, localPath,
				EaseMobUserConfig.getInstance().APPKEY, headers, callback);
	}

	/** 设备信息上报：本机的User-Agent（机型、系统、版本）写到服务器上该用户的device属性 */
	public static void fixInfo2Server(Context context, String username) {
		EMUserManager.getInstance().updateRemotetUserAttr(username, "device",
				BusinesslinkApplication.getInstance().getUser_Agent(), new UpdateAccountCallBack() {
					@Override
					public void onSuccess(EMUser user) {
						SMTLog.d(TAG, "device info reported");
					}

					@Override
					public void onFailure(EaseMobException e) {
						SMTLog.e(TAG, e.getMessage());
					}
				});
	}

	/** 阅后即焚：正在倒计时查看的消息 */
	public static void addDestroyMsgId(String msgId) {
		BusinesslinkApplication.destroyMsg.add(msgId);
	}

	public static void removeDestroyMsgId(String msgId) {
		BusinesslinkApplication.destroyMsg.remove(msgId);
	}
}
