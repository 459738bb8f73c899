/*
 * Shows one image full screen in a zoomable PhotoView. It uses a local file when the "uri" extra
 * points to an existing file, otherwise downloads from "remotepath", otherwise shows a default
 * drawable. Local files are tried as a small decode, then from the shared ImageCache, then as a
 * 640x960 decode on a background task. A download runs on a plain thread whose callback decrypts
 * the file, may delete the remote copy and decodes it to screen size on the UI thread. Every
 * successful display sets isDownloaded and calls startDestroyTimer, and a long press leads through
 * a confirmation activity to saving a copy.
 */
package com.easemob.businesslink.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.ImageCache;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.businesslink.widget.photoview.PhotoView;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMEncryptUtils;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载显示大图
 * 
 */
public class ShowBigImage extends Activity {

	/**
	 * Created only in downloadImage; dismissed by either download callback or by onBackPressed,
	 * which also sets it to null.
	 */
	private ProgressDialog pd;
	private PhotoView image;
	/**
	 * Drawable shown whenever nothing can be decoded; the "default_image" extra replaces it in
	 * onCreate.
	 */
	private int default_res = R.drawable.default_avatar;
	/**
	 * Set only by downloadImage as the download target; later used for decoding, the cache key,
	 * saving, and deletion on back when nothing was shown.
	 */
	private String localFilePath;
	/**
	 * Being static, one value is shared by every instance; each onCreate overwrites it from the
	 * "encrypt" extra, and the download callback decrypts only when it is true.
	 */
	private static boolean encrypt = false;
	/**
	 * The image currently shown on the fast paths and after a download, and the first source for
	 * saving; onDestroy recycles it unless the cache holds it.
	 */
	private Bitmap bitmap;
	private boolean showAvator;
	private String username;
	/**
	 * Becomes true only after an image was decoded and displayed; onBackPressed uses it to choose
	 * between returning a result and deleting localFilePath.
	 */
	private boolean isDownloaded;
	private boolean deleteAfterDownload; // 下载之后是否删除远程文件
	private String fromUser = null; // 消息的发送方
	private static final int REQUEST_CODE_SAVE_PICTURE = 3;

	private Uri uri = null;
	 private String remotepath = null;
	 private boolean isDestroy = false;
	 /**
	  * Together with a positive currentProgress it enables the countdown; like "destroy" it
	  * disables the save long press, and like deleteAfterDownload it deletes the remote file after
	  * download.
	  */
	 private boolean isReadedDestory;
	 private ProgressBar loadLocalPb; // 加载本地大图的进度条
	 private TextView tvCount = null;
	 private SeekBar seekBar = null;
	 private int position;
	 /**
	  * Milliseconds of viewing time left; defaults to 0, which keeps the countdown off, and is
	  * updated on every tick and returned in the result.
	  */
	 private int currentProgress;
	 private String msgId = "";

	 /**
	  * Seek bar maximum in milliseconds; tick values of remaining milliseconds are written
	  * straight into the bar against this maximum.
	  */
	 private static final int MAX = 15 * 1000;
	 
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_show_big_image);
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		image = (PhotoView) this.findViewById(R.id.image);
		tvCount = (TextView) findViewById(R.id.tv_count);
		loadLocalPb = (ProgressBar) findViewById(R.id.pb_load_local);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		 default_res = getIntent().getIntExtra("default_image", R.drawable.default_avatar);
		showAvator = getIntent().getBooleanExtra("showAvator", false);
		username = getIntent().getStringExtra("username");
		isDestroy = getIntent().getBooleanExtra("destroy", false);
		// 下载之后是否删除远程文件
		deleteAfterDownload = getIntent().getBooleanExtra("delete", false);
		fromUser = getIntent().getStringExtra("fromUser");
		this.encrypt = getIntent().getBooleanExtra("encrypt", false);
		isReadedDestory = getIntent().getBooleanExtra("isReadedDestory", false);
		// A missing extra leaves position at -1; it is passed back unchanged in the result intent.
		position = getIntent().getIntExtra("position", -1);
		currentProgress = getIntent().getIntExtra("currentProgress", 0);
		msgId = getIntent().getStringExtra("msgId");
		
	
		 // 头像处传来的是文件路径（String），聊天图片是Uri
		 Object extra = getIntent().getExtras().get("uri");
		 // Wrapping a String path as a file Uri lets both sources be handled through
		 // uri.getPath(); a missing extra casts to null and falls through to the remote branch.
		 uri = extra instanceof String ? Uri.fromFile(new File((String) extra)) : (Uri) extra;
		 remotepath = getIntent().getExtras().getString("remotepath"); 

		System.err.println("show big image uri:" + uri + " remotepath:" + remotepath);

		// Optional; sent as the share-secret header only when it is not empty.
		String secret = getIntent().getExtras().getString("secret");


		// Taken only if the file really exists, so a Uri to a deleted file falls through to
		// downloading.
		if (uri != null && new File(uri.getPath()).exists()) {
			System.err.println("showbigimage file exists. directly show it");
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Decode failures are swallowed so the cache lookup and the background decode below
			// still get a chance.
			try {
				// 防止OOM，以下代码能够安全的加载图片
				bitmap = ImageUtils.decodeScaleImage(uri.getPath(), 500, 500);
			} catch (Exception e) {
			}

			if (bitmap == null) {
				// Second chance: a bitmap put into the cache under this same path by an earlier
				// background decode.
				bitmap = ImageCache.getInstance().get(uri.getPath());
			}

			if (bitmap == null) {
				// Last resort off the UI thread; on success the task sets isDownloaded and starts
				// the timer itself.
				LoadLocalBigImgTask task = new LoadLocalBigImgTask(uri.getPath(), image, loadLocalPb, 640,
						960);
				// executeOnExecutor exists from API 11; above 10 the task runs on the thread pool
				// instead of queueing behind other AsyncTasks on the serial executor.
				if (Build.VERSION.SDK_INT > 10) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			} else {
				image.setImageBitmap(bitmap);
				isDownloaded = true;
				startDestroyTimer();
			}

		} else if (!TextUtils.isEmpty(remotepath)) {
			System.err.println("download remote image");
			Map<String, String> maps = new HashMap<String, String>();
			// Bearer token from the chat config, plus Accept octet-stream so the raw file bytes
			// are requested.
			maps.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
			if (!TextUtils.isEmpty(secret)) {
				maps.put("share-secret", secret);
			}
			maps.put("Accept", "application/octet-stream");
			downloadImage(remotepath, maps);

		} else {
			// Neither source is usable; isDownloaded stays false, so back returns no result.
			image.setImageResource(default_res);
		}

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calls finish directly, so unlike back no result is set and an undisplayed
				// download is not deleted.
				finish();
			}
		});

		// Saving is offered only for messages that are not meant to be destroyed.
		if (!isDestroy && !isReadedDestory) {
			image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The confirmation's RESULT_OK comes back to onActivityResult, which then
					// calls saveOnePicture.
					startActivityForResult(new Intent(ShowBigImage.this, AlertDialog.class)
							.putExtra("msg", getString(R.string.tip_save_picture))
							.putExtra("cancel", true), REQUEST_CODE_SAVE_PICTURE);

					return true;
				}
			});
		}
	}

	/**
	 * 保存图片
	 */
	private void saveOnePicture() {
		// Writes to smt/image under external storage with a millisecond timestamp name, for
		// example smt/image/1700000000000.jpg, creating the folder first.
		if (CommonUtils.isExitsSdcard()) {
			String path = Environment.getExternalStorageDirectory() + File.separator + "smt" + File.separator + "image"
					+ File.separator;
			File file = new File(path, System.currentTimeMillis() + ".jpg");
			File filedir = file.getParentFile();
			if (!filedir.exists())
				filedir.mkdirs();
			// Sources are tried in order: the local uri file (shown bitmap, else cache by its
			// path), the downloaded file through the cache, then any bitmap in memory.
			if (uri != null && new File(uri.getPath()).exists()) {
				if (bitmap == null) {
					bitmap = ImageCache.getInstance().get(uri.getPath());
				}
				if (bitmap != null) {
					if (CommonUtils.saveBitmapToPath(getBaseContext(), bitmap, file)) {
						ToastUtil.showShort(ShowBigImage.this, getString(R.string.save_sucess_at) + file.getAbsolutePath());
					} else {
						ToastUtil.showShort(ShowBigImage.this, "保存失败");
					}
				} else {
					ToastUtil.showShort(ShowBigImage.this, R.string.save_failed);
				}
			} else if (remotepath != null && localFilePath != null) {
				// Looks up the bitmap the download callback cached under localFilePath.
				bitmap = ImageCache.getInstance().get(localFilePath);
				if (bitmap != null) {
					if (CommonUtils.saveBitmapToPath(getBaseContext(), bitmap, file)) {
						ToastUtil.showShort(ShowBigImage.this, getString(R.string.save_sucess_at) + file.getAbsolutePath());
					} else {
						ToastUtil.showShort(ShowBigImage.this, R.string.save_failed);
					}
				} else {
					ToastUtil.showShort(ShowBigImage.this, R.string.save_failed);
				}
			} else if (bitmap != null) {
				if (CommonUtils.saveBitmapToPath(getBaseContext(), bitmap, file)) {
					ToastUtil.showShort(ShowBigImage.this, getString(R.string.save_sucess_at) + file.getAbsolutePath());
				} else {
					ToastUtil.showShort(ShowBigImage.this, R.string.save_failed);
				}
			} else {
				ToastUtil.showShort(ShowBigImage.this, R.string.save_failed);
			}

		} else {
			ToastUtil.showShort(ShowBigImage.this, R.string.sdcard_not_exist);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a bitmap the cache holds is left to the cache, which hands it out again
		if (bitmap != null && !ImageCache.getInstance().holds(bitmap)) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	private void downloadImage(final String remoteFilePath, final Map<String, String> headers) {
		// Shown before the download thread starts, so the user waits on a spinner that each
		// callback dismisses on the UI thread.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("下载图片中...");
		pd.show();
		if (!showAvator) {
			// Chat images keep only the last path segment, for example "a/b/c.jpg" becomes
			// "<imageDir>/c.jpg"; a path without "/" is used whole.
			if (remoteFilePath.contains("/")) {
				localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/"
						+ remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);
			} else {
				localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/"
						+ remoteFilePath;
			}

		} else {
			// An avatar of a known contact is written to that contact's avatar path from UserUtil;
			// unknown users fall back to the image directory naming.
			if (EMUserManager.getInstance().hasUser(username)) { // 本地存在该联系人
				localFilePath = UserUtil.getAvatorPath(username).getAbsolutePath();
			} else {
				if (remoteFilePath.contains("/")) {
					localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/"
							+ remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);
				} else {
					localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/"
							+ remoteFilePath;
				}
			}
		}

		SMTLog.d("###", "download picture from remote " + remoteFilePath + " to local:" + localFilePath);

		// Final so the success callback can reuse the same manager to delete the remote file.
		final HttpFileManager httpFileMgr = new HttpFileManager(this, EMChatConfig.getInstance()
				.getStorageUrl());

		final CloudOperationCallback callback = new CloudOperationCallback() {

			@Override
			public void onSuccess(String resultMsg) {
				// Runs on the callback's thread before decoding; decryptFile gets the local path
				// and the sender, and decoding below reads the same path.
				if (encrypt) {
					SMTLog.d("ShowBigImage", "encrypt:localFilePath:" + localFilePath + ";fromUser:" + fromUser);
					EMEncryptUtils.decryptFile(localFilePath, fromUser);
				}

				SMTLog.d("###", "onComplete file saved to " + localFilePath);
				// 下载后删除远程文件
				if (deleteAfterDownload || isReadedDestory) {
					// Remote deletion is best effort: an exception is only printed and the image
					// is still shown.
					try {
						httpFileMgr.deleteFileInBackground(remoteFilePath, EaseMobUserConfig.getInstance().APPKEY,
								null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// View updates and decoding are posted to the UI thread because the callback is
				// not assumed to run there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int screenWidth = metrics.widthPixels;
						int screenHeight = metrics.heightPixels;
						// Decoded to screen size, e.g. 1080x1920, then cached under localFilePath
						// so saveOnePicture can find it again.
						bitmap = ImageUtils.decodeScaleImage(localFilePath, screenWidth, screenHeight);
						if (bitmap == null) {
							// A failed decode shows the default and leaves isDownloaded false, so
							// back deletes the downloaded file.
							image.setImageResource(default_res);
						} else {
							image.setImageBitmap(bitmap);
							ImageCache.getInstance().put(localFilePath, bitmap);
							isDownloaded = true;
							startDestroyTimer();
						}
						if (pd != null) {
							pd.dismiss();
						}
					}
				});

			}

			@Override
			public void onError(String msg) {
				SMTLog.e("###", "offline file transfer error:" + msg);
				// Removes any partial file so the failed download leaves nothing behind at
				// localFilePath.
				File file = new File(localFilePath);
				if (file.exists()) {
					file.delete();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						image.setImageResource(default_res);

					}
				});

			}

			@Override
			public void onProgress(int progress) {

			}
		};

		// The download call runs off the UI thread; results arrive only through callback.
		new Thread(new Runnable() {

			public void run() {

				httpFileMgr.downloadFile(remoteFilePath, localFilePath, EaseMobUserConfig.getInstance().APPKEY,
						headers, callback);

			}
		}).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Only the save confirmation answered with OK triggers saving; cancel is ignored.
		 if(resultCode == RESULT_OK&&requestCode==REQUEST_CODE_SAVE_PICTURE){
			 saveOnePicture();
		 }
	}

	@Override
	public void onBackPressed() {
		if(isDownloaded){
			// Returns the remaining milliseconds, position and msgId; after the countdown ends
			// currentProgress is 0, e.g. {0, 3, id}.
			setResult(RESULT_OK,new Intent().putExtra("currentProgress", currentProgress).putExtra("position", position).putExtra("msgId", msgId));
		}else{
			if(!TextUtils.isEmpty(localFilePath) &&new File(localFilePath).exists()){
				// Nothing was displayed, so the downloaded file is discarded.
				new File(localFilePath).delete();
			}
		}
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Setting it to null makes the pd != null checks in a late download callback skip the
			// dismiss.
			pd = null;
		}
		finish();
	}
	
	/**
	 * 启动定时器
	 */
	public void startDestroyTimer(){
		// Only read-and-destroy messages with time left start a countdown; e.g. currentProgress
		// 9000 runs 9 seconds, ticking every 200 ms.
		if (isReadedDestory && currentProgress>0) {
			seekBar.setVisibility(View.VISIBLE);
			tvCount.setVisibility(View.VISIBLE);
			seekBar.setMax(MAX); // 15s
			MyCountTimer timer = new MyCountTimer(currentProgress, 200);
			timer.start();
		}
		
	}
	
	 /**
	  * Decodes a local file on a background thread with the path, views and target size fixed at
	  * construction.
	  */
	 public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {

			private String path;
			private PhotoView photoView;
			private ProgressBar pb;
			private int width;
			private int height;

			public LoadLocalBigImgTask(String path, PhotoView iv, ProgressBar pb, int width, int height) {
				this.path = path;
				this.photoView = iv;
				this.pb = pb;
				this.width = width;
				this.height = height;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Reads the EXIF rotation on the UI thread; a rotated picture hides the view
				// behind the progress bar until decoding ends, an unrotated one stays visible.
				int degree = ImageUtils.readPictureDegree(path);
				if (degree != 0) {
					pb.setVisibility(View.VISIBLE);
					photoView.setVisibility(View.INVISIBLE);
				} else {
					pb.setVisibility(View.INVISIBLE);
					photoView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected Bitmap doInBackground(Void... params) {

				return ImageUtils.decodeScaleImage(path, width, height);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);

				pb.setVisibility(View.INVISIBLE);
				photoView.setVisibility(View.VISIBLE);

				if (result != null) {
					isDownloaded = true;
					photoView.setImageBitmap(result);
					// The result is not stored in bitmap; caching it under path lets
					// saveOnePicture find it by uri.getPath().
					ImageCache.getInstance().put(path, result);
					startDestroyTimer();
				}else{
					photoView.setImageResource(default_res);
				}
			}

		}
	 
	 /**
	  * Registers msgId through addDestroyMsgId when constructed and removes it in onFinish, so the
	  * id is registered exactly while a countdown is pending.
	  */
	 private class MyCountTimer extends CountDownTimer{
			

		
			public MyCountTimer(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
				CommonUtils.addDestroyMsgId(msgId);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// The bar shrinks toward 0 and the label shows whole seconds, e.g. 4500 ms shows
				// 4''.
				seekBar.setProgress(( int ) millisUntilFinished);
				tvCount.setText(millisUntilFinished / 1000 + "''");
				currentProgress = (int) millisUntilFinished;
			}

			@Override
			public void onFinish() {
				CommonUtils.removeDestroyMsgId(msgId);
				// Skips when the activity is already finishing, so a result is not set a second
				// time; otherwise the result reports 0 ms left.
				if(!isFinishing()){
					currentProgress = 0;
					onBackPressed();
				}
			
			}
			
		}
}
