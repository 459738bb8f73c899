/*
 * Shows dial-screen contacts as rows with a name, a phone number and an avatar, from a private
 * copy of the list given to refresh. For an avatar it looks up the EMUser registered under the
 * row's number and checks AvatorUtils' cache under "th" plus the URL's file name. On a cache miss,
 * an AsyncTask reads the thumbnail, or a fallback avatar file, from disk, rounds its corners,
 * caches it and draws it only if the row still shows that number. The default avatar appears while
 * loading and whenever no image can be found.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.entity.DialModel;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DailContactAdapter extends BaseAdapter {


	private LayoutInflater inflater;
	private List<DialModel> contactList;
	/**
	 * When true, getView blanks the group field of every model it binds, which changes the
	 * DialModel objects themselves.
	 */
	private boolean isShowAll;

	public DailContactAdapter(Context context) {
		contactList = new ArrayList<DialModel>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Copies the entries into the adapter's own list, so later changes to dailList are not seen
	 * until the next refresh.
	 */
	public void refresh(List<DialModel> dailList,boolean showAll) {
		isShowAll = showAll;
		contactList.clear();
		contactList.addAll(dailList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder ;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dial_row_contact, parent,
					false);
			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.signature = (TextView) convertView
					.findViewById(R.id.signature);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DialModel model = contactList.get(position);

		// 设置用户名
		holder.name.setText(model.name);
		holder.signature.setText(model.telnum);
		
		if(isShowAll){
			model.group = "";
		}
		
		
		String telnum = model.telnum;
		// A late avatar load draws only while the row still shows this number.
		holder.avatar.setTag(telnum);
		EMUser user = null;
		if(!TextUtils.isEmpty(telnum))
			user = EMUserManager.getInstance().getUserByName(telnum);
		if(user != null && user.getAvatorUrl() != null)
		{
			if(!TextUtils.isEmpty(user.getAvatorUrl())){
				String imagename = user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/") + 1,user.getAvatorUrl().length());
				// The same "th"-prefixed key that onPostExecute stores under, so a loaded
				// thumbnail is found on later binds.
				Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
				if(bitmap == null)
				{
					AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>()
					{

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// Runs on the UI thread before loading, so a recycled row never shows
							// the previous contact's picture while waiting.
							holder.avatar.setImageResource(R.drawable.default_avatar);
						}

						@Override
						protected Bitmap doInBackground(Void... params) {
							Bitmap bp = null;
							try {
								// First tries the thumbnail file; if it is missing, it falls back
								// to the user's avatar path for a known user, or to the image
								// directory plus the URL's last segment.
								File file = UserUtil.getThumbAvatorPath(imagename);
								if(!file.exists()){
									
									EMUser user = EMUserManager.getInstance().getUserByName(telnum);
									if(user != null && !TextUtils.isEmpty(user.getAvatorUrl())){

										
										String localFilePath ;
										if (EMUserManager.getInstance().hasUser(user.getUsername())) {
											localFilePath = UserUtil.getAvatorPath(user.getUsername())
													.getAbsolutePath();
										} else {
											
											if(user.getAvatorUrl().contains("/"))
											{
												localFilePath = UserUtil.getImagePath().getAbsolutePath()
														+ "/" + user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/")+1);
											}else{
												localFilePath = UserUtil.getImagePath().getAbsolutePath()
														+ "/" + user.getAvatorUrl();
											}
										}
										
										file = new File(localFilePath);
									}	
									
									// Neither file exists, so null is returned and onPostExecute
									// shows the default avatar.
									if(!file.exists()){
										return null;
									}
								}
								
								// The decoded original is recycled once the rounded copy exists,
								// so only the rounded bitmap is kept and cached.
								bp = BitmapFactory.decodeFile(file.getAbsolutePath());
								
								if(bp != null)
								{
									Bitmap cutBitmap = ImageUtils.getRoundedCornerBitmap(bp);
									bp.recycle();
									bp = cutBitmap ;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return bp;
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							
							// The bitmap is cached even when the row has moved on, so the next
							// bind of this number hits the cache.
							boolean shown = telnum.equals(holder.avatar.getTag());
							if(result != null)
							{
								if(shown)
									holder.avatar.setImageBitmap(result);
								AvatorUtils.getAvatorCache().put("th" + imagename, result);
							}else if(shown){
								holder.avatar.setImageResource(R.drawable.default_avatar);
							}
						}
						
					};
					// Above API 10, plain execute runs tasks one after another, so the thread pool
					// is used to let several avatars load in parallel.
					if (Build.VERSION.SDK_INT > 10) {
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						asyncTask.execute();
					}
				}else{
					holder.avatar.setImageBitmap(bitmap);
				}
			}else{
				holder.avatar.setImageResource(R.drawable.default_avatar);
			}
		}else{
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		return convertView;
	}
	
	
	public class ViewHolder {
		TextView header;
		TextView name;
		ImageView avatar;
		TextView signature;
	}

}
