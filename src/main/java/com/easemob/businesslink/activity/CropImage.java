/*
 * Turns a picked image into a square avatar bitmap with sides of HEAD_SIZE pixels and shows it for
 * confirmation. onCreate crops the image from the uri extra once and keeps it in cropped; it
 * closes with a toast if there is no uri or decoding fails. save hands that same bitmap to the
 * application object and reports RESULT_OK, while cancel closes with no result.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.SMTLog;
import com.ixsarex.util.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 头像裁剪：取图片中间的正方形并缩放成 HEAD_SIZE x HEAD_SIZE，预览后保存到
 * BusinesslinkApplication.myHeadBm，返回 RESULT_OK。参数 uri（Uri）为原图。
 */
public class CropImage extends Activity {
	private static final String TAG = "CropImage";
	/** 头像边长（像素） */
	public static final int HEAD_SIZE = 200;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		Uri uri = getIntent().getParcelableExtra("uri");
		cropped = uri == null ? null : crop(uri);
		if (cropped == null) {
			Toast.makeText(this, R.string.loading_fail, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(cropped);
	}

	public void save(View v) {
		((BusinesslinkApplication) getApplication()).myHeadBm = cropped;
		setResult(RESULT_OK);
		finish();
	}

	public void cancel(View v) {
		finish();
	}

	/**
	 * 读出图片（按需缩小采样），按拍照时的方向转正，取中间的正方形缩放到 HEAD_SIZE
	 */
	private Bitmap crop(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(uri, opts);
			int side = Math.min(opts.outWidth, opts.outHeight);
			if (side <= 0) {
				return null;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Doubles the sample size while the halved short side would still be at least
			// HEAD_SIZE, so sources at least that large decode no smaller than HEAD_SIZE. Smaller
			// sources stay at 1 and are scaled up. Example: a short side of 1000 gives 1000/2=500
			// and 1000/4=250, then 1000/8=125 stops, leaving inSampleSize 4 and about 250 pixels.
			while (side / (opts.inSampleSize * 2) >= HEAD_SIZE) {
				opts.inSampleSize *= 2;
			}
			Bitmap bm = decode(uri, opts);
			if (bm == null) {
				return null;
			}
			// Measured again on the decoded bitmap because sampling changed its size, so the scale
			// maps it exactly to HEAD_SIZE, e.g. 200/250 = 0.8.
			side = Math.min(bm.getWidth(), bm.getHeight());
			Matrix matrix = new Matrix();
			float scale = (float) HEAD_SIZE / side;
			matrix.postScale(scale, scale);
			// Orientation is only read for file URIs because the reader takes a file path.
			if ("file".equals(uri.getScheme())) {
				matrix.postRotate(ImageUtils.readPictureDegree(uri.getPath()));
			}
			return Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2, (bm.getHeight() - side) / 2, side, side,
					matrix, true);
		} catch (IOException e) {
			SMTLog.e(TAG, e.getMessage());
		}
		return null;
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
}
