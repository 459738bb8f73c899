/*
 * Binds an already sorted list of EMUser rows to a ListView and provides a section index so a
 * letter sidebar can jump to groups. getView builds or reuses a ViewHolder, created through the
 * overridable newViewHolder so subclasses can add their own widgets, then fills the header, name,
 * signature and avatar. Avatars come from a shared thumbnail cache or are decoded off the UI
 * thread, and the ImageView tag drops results that arrive after the row was recycled. The section
 * methods rebuild the section list on every call by scanning the whole list.
 */
package com.easemob.businesslink.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.widget.Sidebar;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.UserUtil;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表：每行显示分组字母、头像、名称和个性签名。分组字母取自EMUser.getHeader()，
 * 列表须已按EMUser.compare排好序；Sidebar通过getSections/getPositionForSection跳到某个字母。
 */
public class ContactAdapter extends EaseMobAdapter {

	private LayoutInflater inflater;
	private int res;
	/**
	 * Held by reference, so changes the caller makes to the list show up after
	 * notifyDataSetChanged.
	 */
	private List<EMUser> userList;

	/**
	 * @param resource 行布局，含header、avatar、name、signature
	 * @param sidebar 右侧字母条，它经由ListView的adapter找到这里的分组
	 */
	public ContactAdapter(Context context, int resource, List<EMUser> objects, Sidebar sidebar) {
		inflater = LayoutInflater.from(context);
		res = resource;
		userList = objects;
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public EMUser getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 子类用它给行加上自己的控件（如勾选框），返回的holder会被设为行的tag
	 */
	protected ViewHolder newViewHolder(View convertView) {
		return new ViewHolder();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the row itself.
			convertView = inflater.inflate(res, parent, false);
			holder = newViewHolder(convertView);
			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.signature = (TextView) convertView.findViewById(R.id.signature);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EMUser user = getItem(position);
		// 每组第一行显示该组的字母，空字母（如小秘书）不显示
		String header = user.getHeader();
		// The header shows only when it differs from the previous row's header; for example,
		// headers A, A, B show on rows 0 and 2. This works only when equal headers are adjacent,
		// which is why the list must be sorted.
		if (!TextUtils.isEmpty(header) && (position == 0 || !header.equals(getItem(position - 1).getHeader()))) {
			holder.header.setVisibility(View.VISIBLE);
			holder.header.setText(header);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		// 名称与通讯录分组所用的一致：备注、昵称、用户名
		String name = user.getStringProperty("CONTACT_NOTE", null);
		if (TextUtils.isEmpty(name)) {
			name = TextUtils.isEmpty(user.getNick()) ? user.getUsername() : user.getNick();
		}
		holder.name.setText(name);

		if (!TextUtils.isEmpty(user.getSignature())) {
			holder.signature.setVisibility(View.VISIBLE);
			holder.signature.setText(user.getSignature());
		} else {
			holder.signature.setVisibility(View.GONE);
		}

		showAvatar(holder.avatar, user);
		return convertView;
	}

	/**
	 * 头像取缓存中的缩略图，没有则在后台读取缩略图文件并切成圆角；没有头像时显示默认头像
	 */
	@SuppressLint("NewApi")
	private void showAvatar(final ImageView avatar, EMUser user) {
		if (TextUtils.isEmpty(user.getAvatorUrl())) {
			avatar.setTag(null);
			avatar.setImageResource(R.drawable.default_avatar);
			return;
		}
		// The text after the last "/" is the file name and, with a "th" prefix, the cache key; a
		// URL without "/" yields the whole string, because lastIndexOf returns -1.
		final String imagename = user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/") + 1);
		// The tag records which image this row currently wants; onPostExecute compares against it.
		avatar.setTag(imagename);
		Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
			return;
		}
		// The placeholder is set before loading, so a recycled row never keeps the previous
		// contact's picture.
		avatar.setImageResource(R.drawable.default_avatar);
		AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				File file = UserUtil.getThumbAvatorPath(imagename);
				Bitmap bp = null;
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
				if (result != null) {
					AvatorUtils.getAvatorCache().put("th" + imagename, result);
					// 行已被复用给别的联系人时不再设置
					if (imagename.equals(avatar.getTag())) {
						avatar.setImageBitmap(result);
					}
				}
			}
		};
		// Above API level 10 the task is put on the shared thread pool so several avatars can
		// decode at once; older levels use plain execute.
		if (Build.VERSION.SDK_INT > 10) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	/**
	 * 各分组的字母，按在列表中出现的顺序
	 */
	@Override
	public Object[] getSections() {
		List<String> sections = new ArrayList<String>();
		for (EMUser user : userList) {
			String header = user.getHeader();
			// Empty headers are skipped, so those rows belong to no section; contains keeps each
			// letter once, in first-seen order.
			if (!TextUtils.isEmpty(header) && !sections.contains(header)) {
				sections.add(header);
			}
		}
		return sections.toArray();
	}

	/**
	 * 该分组第一行的位置；分组不存在时为0
	 */
	@Override
	public int getPositionForSection(int section) {
		Object[] sections = getSections();
		// An out-of-range section index returns 0, the top of the list.
		if (section < 0 || section >= sections.length) {
			return 0;
		}
		for (int i = 0; i < userList.size(); i++) {
			if (sections[section].equals(userList.get(i).getHeader())) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		Object[] sections = getSections();
		String header = getItem(position).getHeader();
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(header)) {
				return i;
			}
		}
		// A row whose header is empty or matches no section maps to section 0.
		return 0;
	}

	public static class ViewHolder {
		TextView header;
		ImageView avatar;
		TextView name;
		TextView signature;
	}
}
