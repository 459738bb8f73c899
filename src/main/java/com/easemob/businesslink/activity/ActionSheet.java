/*
 * Chooser activity for a picture source. Each button starts the camera or the gallery for a
 * result, and onActivityResult turns that reply into this activity's own result before finishing.
 * Cancel, a touch the buttons don't consume, or a non-OK reply all finish without setting a
 * result.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.easemob.businesslink.R;

import java.io.File;

/**
 * 选择头像来源：拍照或从相册选取。
 * 拍照的图片写到 getExternalCacheDir()/tmp.jpg，返回 isLocal=false；
 * 相册选取返回 isLocal=true，图片的 Uri 放在 data 里。调用方传的 return-data 总是 true，结果总是返回。
 */
public class ActionSheet extends Activity {
	private static final int REQUEST_CODE_CAMERA = 0;
	private static final int REQUEST_CODE_LOCAL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionsheet);
	}

	/**
	 * 拍照
	 */
	public void takePhoto(View v) {
		File cacheDir = getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the capture is
		// refused with a toast instead of handing the camera an unusable path.
		if (cacheDir == null) {
			Toast.makeText(this, R.string.sdcard_no_exits, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cacheDir, "tmp.jpg")));
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	/**
	 * 从相册选取
	 */
	public void pickPhoto(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}

	public void cancel(View v) {
		finish();
	}

	/**
	 * 点到按钮以外的地方关闭，不返回结果
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent result = new Intent();
			// Camera results carry no Uri; the picture is the tmp.jpg written into the external
			// cache directory.
			if (requestCode == REQUEST_CODE_CAMERA) {
				result.putExtra("isLocal", false);
			} else if (requestCode == REQUEST_CODE_LOCAL && data != null && data.getData() != null) {
				result.putExtra("isLocal", true);
				result.setData(data.getData());
			} else {
				finish();
				return;
			}
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
