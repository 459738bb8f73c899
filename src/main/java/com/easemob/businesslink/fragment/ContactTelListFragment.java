/*
 * Lists the stored contacts whose username contains the "digist" argument, or all of them when
 * that argument is empty. Each row shows the nick, the signature when one exists, and an avatar.
 * setUpView filters once and hands the result to MyAdapter. Rows take avatar thumbnails from a
 * shared cache, or else decode them from disk in an AsyncTask that then fills the cache.
 */
package com.easemob.businesslink.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactTelListFragment extends BaseFragment {

	private ListView list;
	private MyAdapter adapter;
	private List<EMUser> userList;

	@Override
	protected View setViewLayout() {
		return inflater.inflate(R.layout.contact_tel_list_fragment, container, false);
	}

	@Override
	protected void findViewById() {
		list = (ListView) getView().findViewById(R.id.list);
	}

	@Override
	protected void setUpView() {
		// 主界面输入号码，获取匹配所有通讯录联系人
		final String digistText = getArguments().getString("digist");
		Map<String, EMUser> alluser = EMUserManager.getInstance().getAllUsers();
		userList = new ArrayList<EMUser>();
		if (TextUtils.isEmpty(digistText)) {
			userList.addAll(alluser.values());
		} else {
			// 通过遍历
			for (Map.Entry<String, EMUser> entry : alluser.entrySet()) {
				EMUser user = entry.getValue();
				if (!TextUtils.isEmpty(user.getUsername())) {
					int index = user.getUsername().indexOf(digistText);
					if (index >= 0) {
						userList.add(entry.getValue());
					}

				}
			}
		}

		adapter = new MyAdapter(userList);
		list.setAdapter(adapter);

	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected void onClickEvent(View view) {
	}

	/**
	 * Keeps the given list by reference, and each item's id is simply its position.
	 */
	class MyAdapter extends BaseAdapter {

		private List<EMUser> mList;

		public MyAdapter(List<EMUser> mList) {
			this.mList = mList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public EMUser getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered; a recycled row brings back
			// its holder from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.dial_row_contact, parent, false);
				holder.header = (TextView) convertView.findViewById(R.id.header);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.signature = (TextView) convertView.findViewById(R.id.signature);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final EMUser user = getItem(position);
			// A late avatar load draws only while the row still shows this user.
			holder.avatar.setTag(user);

			holder.name.setText(user.getNick());
			if (!TextUtils.isEmpty(user.getSignature())) {
				holder.signature.setVisibility(View.VISIBLE);
				holder.signature.setText(user.getSignature());
			} else {
				holder.signature.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(user.getAvatorUrl())) {
				final ViewHolder avatarHolder = holder;

				// The cache key is "th" plus the text after the last '/', so ".../a/b.png" gives
				// "thb.png"; a URL with no '/' uses the whole string.
				final String imagename = user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/") + 1, user.getAvatorUrl().length());
				Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
				if (bitmap == null) {
					AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							// The default avatar shows while the load runs, so a recycled row does
							// not keep showing the previous user's picture.
							avatarHolder.avatar.setImageResource(R.drawable.default_avatar);
						}

						@Override
						protected Bitmap doInBackground(Void... params) {
							File file = UserUtil.getThumbAvatorPath(imagename);
							Bitmap bp = null;
							// Decodes the saved thumbnail, replaces it with a rounded copy and
							// recycles the original; a missing or unreadable file returns null.
							if (file.exists()) {
								bp = BitmapFactory.decodeFile(file.getAbsolutePath());
								if (bp != null) {
									Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(bp);
									bp.recycle();
									bp = roundedBitmap;
								}
							}
							return bp;
						}

						@Override
						protected void onPostExecute(Bitmap result) {

							boolean shown = avatarHolder.avatar.getTag() == user;
							// A loaded bitmap is cached even when the row has since moved on to
							// another user, so the next bind finds it in the cache.
							if (result != null) {
								if (shown)
									avatarHolder.avatar.setImageBitmap(result);
								AvatorUtils.getAvatorCache().put("th" + imagename, result);
							} else if (shown) {
								avatarHolder.avatar.setImageResource(R.drawable.default_avatar);
							}
						}

					};

					// Above API level 10 the task runs on the shared thread pool, so several
					// avatars can load at once; older versions use plain execute.
					if (Build.VERSION.SDK_INT > 10) {
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					} else {
						asyncTask.execute();
					}

				} else {
					holder.avatar.setImageBitmap(bitmap);
				}

			} else {
				holder.avatar.setImageResource(R.drawable.default_avatar);
			}
			return convertView;
		}

		public class ViewHolder {
			TextView header;
			TextView name;
			TextView signature;
			ImageView avatar;
		}
	}

	/**
	 * Builds a fade-in from fully transparent to fully opaque that lasts the given number of
	 * milliseconds.
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
		AlphaAnimation inAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		inAlphaAnimation.setDuration(durationMillis);
		return inAlphaAnimation;
	}

}
