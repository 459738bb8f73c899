/*
 * Adapts a list of EMUser objects into conversation rows. For each user it fetches the matching
 * EMConversation and shows a display name, an unread badge, a digest of the last message with
 * emoticons rendered, its time, a send-failure marker and an avatar. getMessageDigest builds the
 * digest text by message type, and fixMsgCenterShow shortens image and location digests.
 * ContactFilter searches by name, word prefix or mobile number. Its publishResults replaces the
 * users field, so the rows always show the latest filter result.
 */
package com.easemob.businesslink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.SmileUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.ImageMessageBody;
import com.ixsarex.chat.TextMessageBody;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.DateUtils;
import com.ixsarex.util.EasyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息适配器
 *
 */
public class ChatHistoryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Public and reassigned by ContactFilter.publishResults, so it holds either the original list
	 * or the latest filtered one.
	 */
	public List<EMUser> users;
	private ContactFilter contactFilter;
	private int resource;

	public ChatHistoryAdapter(Context context, int resource,
			List<EMUser> users) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.users = users;
		this.resource = resource;
	}
	/**
	 * Created once on first call and bound to the list held at that moment; later filtering always
	 * starts from that list, even after users has been replaced.
	 */
	public ContactFilter getContactFilter(){
		if(contactFilter==null){
			contactFilter=new ContactFilter(users);
		}
		return contactFilter;
	}	
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return users == null?0:users.size();
	}

	@Override
	public EMUser getItem(int position) {
		return users == null?null:users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.msgState = convertView.findViewById(R.id.msg_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		EMUser user = getItem(position);
		EMConversation conversation = EMChatManager.getInstance().getConversation(user.getUsername());
		String userNote = null;
		// Same name order as elsewhere: contact note, nickname, then username; a failing property
		// read counts as no note.
		try { userNote = user.getStringProperty("CONTACT_NOTE"); } catch (Exception e) {}
		if(!TextUtils.isEmpty(userNote)){
			holder.name.setText(userNote);
		}else if(!TextUtils.isEmpty(user.getNick())){
			holder.name.setText(user.getNick());
		}else{
			holder.name.setText(user.getUsername());	
		}
		
		
		// For example, 7 shows "7", 150 shows "99+", and 0 hides the badge with INVISIBLE, so the
		// row keeps its layout space.
		int count = conversation.getUnreadMsgCount();
		if (count > 0) {
			if(count < 100){
				holder.unreadLabel.setText(String.valueOf(count));
			}else{
				holder.unreadLabel.setText("99+");
			}
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}

		if (conversation.getMsgCount() != 0) {
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = conversation.getLastMessage();
			// The system_msg user's row gets a blank digest, and a diagnostic stack trace is
			// printed instead.
			if (user.getUsername().equals("system_msg")){
				holder.message.setText("");
				System.err.println("!!!!! check system msg !!!!!");
				Exception notImplemented = new Exception("need to impl in sdk2.0");
				notImplemented.printStackTrace();
				
			}else{
				// The digest goes through emoticon conversion first, then fixMsgCenterShow may
				// replace it with a short label.
				Spannable text = SmileUtils.getSmiledText(context,getMessageDigest(lastMessage, context));
				fixMsgCenterShow(holder.message,text);
			}
			
			// 显示最后一条消息的时间
			holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			// The marker shows only for an outgoing last message whose status is FAIL.
			if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
				holder.msgState.setVisibility(View.VISIBLE);
			} else {
				holder.msgState.setVisibility(View.GONE);
			}
			
			
		} else {
			// Cleared explicitly because a recycled row may still show another conversation's text
			// and time.
			holder.message.setText("");
			holder.time.setText("");
			holder.msgState.setVisibility(View.GONE);
		}
		// Avatar order: a fixed icon for system_msg, the launcher icon for "10000000001", a cached
		// thumbnail looked up by URL file name, then the default avatar.
		if(user.getUsername().equals("system_msg")){
			holder.avatar.setImageResource(R.drawable.icon_recent_sysmsg);
		}else if(user.getUsername().equals("10000000001")){
			holder.avatar.setImageResource(R.drawable.ic_launcher);
		}else if(!TextUtils.isEmpty(user.getAvatorUrl())){
			String imagename = user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/") + 1, user.getAvatorUrl().length());
			Bitmap bitmap = AvatorUtils.getThumbAvatorBitmap(imagename);
			if(bitmap != null)
			{	
				holder.avatar.setImageBitmap(bitmap);
			}else{
				holder.avatar.setImageResource(R.drawable.default_avatar);
			}
		}else{
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		return convertView;
	}

	
	/**
	 * Text that starts with "[图片]" and ends in ".jpg" becomes just "[图片]"; text ending in "的位置]"
	 * becomes "[位置]", except "[我的位置]", which is kept; all other text is shown as given.
	 */
	private void fixMsgCenterShow(TextView message, Spannable text) {
		if (text.toString().startsWith("[图片]")&&text.toString().endsWith(".jpg")){
			message.setText("[图片]", TextView.BufferType.SPANNABLE);
		}else if(text.toString().endsWith("的位置]")&&(!text.toString().equals("[我的位置]"))){
			message.setText("[位置]", TextView.BufferType.SPANNABLE);
		}else{
			message.setText(text, TextView.BufferType.SPANNABLE);
		}
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView unreadLabel;
		TextView message;
		TextView time;
		TextView name;
		View msgState;

	}
	
	/**
	 * Builds a one-line summary from the message type and its body or attributes; unknown types
	 * give an empty string.
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		message.getBooleanAttribute("isReadedDestoryMsg", false); //获取是消息是否是阅读后焚毁类型 
		
		switch (message.getType()) {
		case LOCATION: // 位置消息
			// A received location is described with the sender's nickname put into the
			// location_recv string, and it returns an empty digest if the sender is not a known
			// user.
			if (message.direct == EMMessage.Direct.RECEIVE) {
				EMUser user = EMUserManager.getInstance().getUserByName(message.getFrom());
				if (user != null) {
					digest = EasyUtils.getAppResourceString(context,"location_recv");
					digest = String.format(digest, user.getNick());
				}
				return digest;
			} else {
				digest = EasyUtils.getAppResourceString(context,"location_prefix");
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			// The picture string followed by the image file name; fixMsgCenterShow later collapses
			// this when it fits the ".jpg" pattern.
			digest = EasyUtils.getAppResourceString(context, "picture")+imageBody.getFileName();
			break;
		case VOICE:// 语音消息
			digest = EasyUtils.getAppResourceString(context, "voice");
			break;
		case VIDEO: // 视频消息
			digest = EasyUtils.getAppResourceString(context, "video");
			break;
		// Starts with the body text; a usercard attribute replaces it with the name-card string,
		// and after that a true isReadedDestoryMsg masks it with asterisks. A missing attribute
		// throws EaseMobException, which is caught so the earlier digest stays.
		case TXT: // 文本消息
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			try {
				String usercard = message.getStringAttribute("usercard");
				if(usercard != null){
					digest = context.getString(R.string.name_card);
				}
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			
			try {
				if(message.getBooleanAttribute("isReadedDestoryMsg")){
					digest = "**********";
				}
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			break;
		case FILE: //普通文件消息
			digest=EasyUtils.getAppResourceString(context, "netdiskfile");
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}
	private static final String cardFlag = "*#$*#$[ming*#$*#$pian]*#$*#$";
	//用于过滤搜索好友
	public class ContactFilter extends Filter{
		List<EMUser> mOriginalValues=null;
		public ContactFilter(List<EMUser> mList) {
			mOriginalValues=mList;
		}
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// A null source list is replaced by an empty one, so filtering yields zero results
			// instead of failing.
			if(mOriginalValues == null){
				mOriginalValues = new ArrayList<EMUser>();
			}
			if (prefix == null || prefix.length() == 0) {
				results.values = mOriginalValues;
				results.count = mOriginalValues.size();
			} else {
				// Only the prefix and the name are lowercased; the mobile number is compared as it
				// is.
				String prefixString = prefix.toString().toLowerCase();
				final int count = mOriginalValues.size();
				final ArrayList<EMUser> newValues = new ArrayList<EMUser>();
				for (int i = 0; i < count; i++) {
					final EMUser user = mOriginalValues.get(i);
					String username=null;
					// The search key follows the display order: contact note, nickname, username.
					String strNote = user.getStringProperty("CONTACT_NOTE", null);
					if(!TextUtils.isEmpty(strNote)){
						username = strNote.toLowerCase();
					}else if(!TextUtils.isEmpty(user.getNick())){
						username = user.getNick().toLowerCase();
					}else if(!TextUtils.isEmpty(user.getUsername())){
						username = user.getUsername().toLowerCase();
					}
					
					String usernum = user.getMobile();
					// A substring match on the name wins first, then a substring match on the
					// mobile number.
					if (!TextUtils.isEmpty(username) && username.contains(prefixString)) {
						newValues.add(user);
					}
					else if (!TextUtils.isEmpty(usernum) && usernum.contains(prefixString)) {
						newValues.add(user);
					}
					else if (TextUtils.isEmpty(usernum) && TextUtils.isEmpty(username)) {
						
					}
					else {
						// Otherwise the name is split on spaces and the user is kept if any word
						// starts with the prefix.
						final String[] words = username.split(" ");
						final int wordCount = words.length;
						// Start at index 0, in case username starts with
						// space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(user);
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
				
			}

			return results;
		}
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Swaps in the result list; zero results invalidate the data set instead of just
			// notifying a change.
			users = (List<EMUser>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
	};
}
