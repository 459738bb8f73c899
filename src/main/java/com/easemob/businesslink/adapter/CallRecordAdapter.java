/*
 * Binds call-log entries to list rows, one CallRecordEntity per position. Each row shows a display
 * name, the phone number, a formatted start time and an icon chosen by call type and status.
 * Selection is kept in mChecked, a list of flags that runs parallel to the entries. refreshData
 * switches between a mode where checkboxes show and touching a row flips its flag, and a mode
 * where the checkbox is hidden and the call icon shows. Tapping the tip icon opens
 * CallRecordDetailActivity with that row's entity.
 */
package com.easemob.businesslink.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.CallRecordDetailActivity;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.utils.PrettyDateFormat;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallRecordAdapter extends BaseAdapter {

	private Context mContext;
	private List<CallRecordEntity> mList;
	/**
	 * Extra key for the detail screen; the tip-icon click passes the same literal "callItem".
	 */
	public static final String CALL_ITEM_DETAIL="callItem";
	/**
	 * One flag per list position, all false at construction; it is sized once from the list given
	 * to the constructor.
	 */
	public List<Boolean> mChecked ;
	/**
	 * When true, rows hide the checkbox, show the call icon and ignore touches for selection; when
	 * false, the reverse.
	 */
	boolean isEditText;

	public class ViewHolder {
		TextView name;
		TextView telphone;
		ImageView ic_tip;
		CheckBox checkBox;
		ImageView icon_dail;
		TextView tv_date;
		ImageView icon_lock;
	}

	public CallRecordAdapter(List<CallRecordEntity> list, Context context) {
		mContext = context;
		mList = list;
		mChecked=new ArrayList<Boolean>();
		for(int i=0;i<list.size();i++){
			mChecked.add(false);
		}
	}

	/**
	 * Only switches the mode and redraws; the checked flags are kept as they are.
	 */
	public void refreshData(boolean edit) {
		isEditText=edit;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public CallRecordEntity getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.recent_calls_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.telphone = (TextView) convertView.findViewById(R.id.telphone);
			holder.ic_tip = (ImageView)convertView.findViewById(R.id.ic_tip);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
			holder.icon_dail = (ImageView)convertView.findViewById(R.id.icon_dail);
			holder.tv_date=(TextView)convertView.findViewById(R.id.tv_date);
			holder.icon_lock=(ImageView)convertView.findViewById(R.id.icon_lock);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					// the row's current position is kept in the tag, since rows are recycled
					mChecked.set((Integer) cb.getTag(), cb.isChecked());
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Refreshed on every bind so the shared click listener writes to the row's current
		// position, not the one it was created for.
		holder.checkBox.setTag(position);
		final CallRecordEntity entity = getItem(position);
		final ViewHolder rowHolder = holder;
		// A new listener is set on each bind so it captures this bind's position and holder;
		// returning false lets the touch go on to the list's own handling.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if( !isEditText )
				{
					mChecked.set(position, !mChecked.get(position));
					rowHolder.checkBox.setChecked(mChecked.get(position));
				}
				return false;
			}
		});
		
		
		// Name order: the CONTACT_NOTE property, then the nickname, then OTHER_PHONE; an exception
		// while reading the note counts as no note, and an unknown user falls straight to the
		// phone number.
		EMUser user = null;
		if(entity.OTHER_USER_NAME != null){
			user = EMUserManager.getInstance().getUserByName(entity.OTHER_USER_NAME);
		}
		if(user == null){
			holder.name.setText(entity.OTHER_PHONE);
		}else{
			String strUserNote = null;
			try {strUserNote = user.getStringProperty("CONTACT_NOTE");} catch (Exception e) {}
			if(!TextUtils.isEmpty(strUserNote)){
				holder.name.setText(strUserNote);
			}else if(!TextUtils.isEmpty(user.getNick())){
				holder.name.setText(user.getNick());
			}else{
				holder.name.setText(entity.OTHER_PHONE);
			}
		}
		
		
		// Grouped records show their count, e.g. count 3 turns "Alice" into "Alice(3)".
		if(entity.count > 1){
			holder.name.append("("+entity.count+")");
		}
	
		if(!TextUtils.isEmpty(entity.OTHER_PHONE)){
			holder.telphone.setText(entity.OTHER_PHONE);
		}else{
			holder.telphone.setText("");
		}
		
		holder.ic_tip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, CallRecordDetailActivity.class);
				intent.putExtra("callItem", entity);
				// Needed because mContext may not be an Activity, and starting an activity from a
				// non-Activity context requires a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		if(isEditText){
			holder.checkBox.setVisibility(View.GONE);
			holder.icon_dail.setVisibility(View.VISIBLE);
		}
		else{
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.icon_dail.setVisibility(View.GONE);
		}
		
		// START_TIME holds epoch milliseconds as text; if it fails to parse, the date view is left
		// as it was.
		try {
			holder.tv_date.setText(new PrettyDateFormat("# a HH:mm","MM-dd a HH:mm").format(
					new Date(Long.parseLong(entity.START_TIME))));
		} catch (Exception e) {
		}
		
		// Reset first because a recycled row may still carry the red colour set below.
		holder.name.setTextColor(Color.BLACK);
		// Type 1 gets the callout icon; type 2 gets the miss-call icon and a red name for status
		// 0, or the call icon for status 1; any other case keeps the recycled icon.
		switch (entity.CALL_TYPE) {
		case 1:
			holder.icon_dail.setImageResource(R.drawable.list_icon_callout);
			break;
		case 2:
			if(entity.CALL_STATUS == 0){
				holder.icon_dail.setImageResource(R.drawable.list_icon_misscall);
				holder.name.setTextColor(Color.RED);
			}
			if(entity.CALL_STATUS == 1){
				holder.icon_dail.setImageResource(R.drawable.list_icon_call);
			}
			
			break;
		default:
			break;
		}

		// Applied last so the box matches the stored flag for this position.
		holder.checkBox.setChecked(mChecked.get(position));
		return convertView;
	}

}
