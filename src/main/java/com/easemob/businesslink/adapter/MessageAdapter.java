/*
 * Binds every message of one conversation to a chat row in a ListView, choosing a row layout from
 * the message's type, its direction and two attributes: the burn-after-read flag
 * "isReadedDestoryMsg" and a JSON contact card under "usercard". getView builds a row or reuses
 * one through a ViewHolder, then sets the avatar, read receipts, resend action and timestamp, and
 * passes the row to the handler for its kind of message. Those handlers wire click and long-click
 * actions back to ChatActivity and start any pending send. Burn-after-read rows share two maps
 * keyed by message id, one of running ReadedDestoryTimer countdowns and one of
 * VoicePlayClickListener instances, so a recycled row picks up the state of the message it now
 * shows. The remaining countdown time lives in the message attribute "destoryInTime", and each
 * notifyDataSetChanged first purges acknowledged burn-after-read messages.
 */
package com.easemob.businesslink.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.AlertDialog;
import com.easemob.businesslink.activity.BaiduMapActivity;
import com.easemob.businesslink.activity.ChatActivity;
import com.easemob.businesslink.activity.ContactDetailsActivity;
import com.easemob.businesslink.activity.ContextMenu;
import com.easemob.businesslink.activity.NewContactActivity;
import com.easemob.businesslink.activity.ShowBigImage;
import com.easemob.businesslink.task.DownloadImageTask;
import com.easemob.businesslink.task.LoadImageTask;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.ImageCache;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.SmileUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.ixsarex.EMCallBack;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.EMMessage.Direct;
import com.ixsarex.chat.EMMessage.Type;
import com.ixsarex.chat.FileMessageBody;
import com.ixsarex.chat.ImageMessageBody;
import com.ixsarex.chat.LocationMessageBody;
import com.ixsarex.chat.TextMessageBody;
import com.ixsarex.chat.VoiceMessageBody;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.DateUtils;
import com.ixsarex.util.EMLog;
import com.ixsarex.util.ImageUtils;
import com.ixsarex.util.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter{

	private final static String TAG = "msg";
	/**
	 * View type ids returned by getItemViewType. Each kind of message has a sent id and a received
	 * id, and burn-after-read text, image and voice have their own pairs. Every id must stay below
	 * getViewTypeCount(), because the ListView recycles rows by these ids.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	private static final int MESSAGE_TYPE_SENT_VOICE = 6;
	private static final int MESSAGE_TYPE_RECV_VOICE = 7;
	private static final int MESSAGE_TYPE_SENT_NETDISK = 8; // 发送网盘文件
	private static final int MESSAGE_TYPE_RECV_NETDISK = 9; // 接收网盘文件
	private static final int MESSAGE_TYPE_SENT_VIDEO = 10; // 发送视频消息
	private static final int MESSAGE_TYPE_RECV_VIDEO = 11; // 接收视频消息
	private static final int MESSAGE_TYPE_SENT_CARD = 12; // 发送名片消息
	private static final int MESSAGE_TYPE_RECV_CARD = 13; // 接收名片消息
	private static final int MESSAGE_TYPE_SENT_READED_DESTORY_TEXT = 14; // 发送阅后即焚消息
	private static final int MESSAGE_TYPE_RECV_READED_DESTORY_TEXT = 15; // 接受阅后即焚消息
	private static final int MESSAGE_TYPE_SENT_READED_DESTORY_IMAGE = 16; // 发送阅后即焚消息
	private static final int MESSAGE_TYPE_RECV_READED_DESTORY_IMAGE = 17; // 接受阅后即焚消息
	private static final int MESSAGE_TYPE_SENT_READED_DESTORY_VOICE = 18; // 发送阅后即焚消息
	private static final int MESSAGE_TYPE_RECV_READED_DESTORY_VOICE = 19; // 接受阅后即焚消息
	/**
	 * Not a row type. It is passed as the "type" extra to ContextMenu for card messages, where the
	 * other rows pass an EMMessage.Type ordinal. Its value 20 lies outside the 0–19 range of row
	 * types.
	 */
	public static final int MESSAGE_TYPE_SEND_CARD_CONTEXT = 20;

	/**
	 * Full burn-after-read countdown in milliseconds (15 s). It is the SeekBar maximum, and it is
	 * the starting time used when a message has no "destoryInTime" yet and is opened in the image
	 * viewer or resumed after voice playback.
	 */
	public static final int MAX_DESDROY_TIME = 15000;

	/**
	 * Peer of this one-to-one chat. Its username selects the conversation, its avatar fills
	 * received rows, and its mobile number decides which screen a tap on its head opens.
	 */
	private EMUser user;
	/**
	 * Looked up once from the signed-in user name and may be null. When it is null and no cached
	 * bitmap exists, sent rows show the default avatar.
	 */
	private EMUser currentUser;
	private LayoutInflater inflater;
	private Context context;
	private ChatActivity activity;
	private EMConversation conversation;
	private Bitmap headBp;
	private Bitmap otherHead;
	/**
	 * File names taken after the last '/' of the two avatar URLs. With the prefix "th" they form
	 * the avatar cache key that AvatarImageLoadAsyncTask also writes.
	 */
	String headimagename;
	String otherheadimagename;

	/**
	 * The only value tested is 1. With it, ShowBigImage receives the extra delete=true for
	 * burn-after-read images.
	 */
	private int chatType = 1;

	/**
	 * Kept references: the ChatActivity serves both as context and as the target of every
	 * startActivity call. The ListView lets showImageView find the view that carries a message id
	 * tag. user is dereferenced here, so it must not be null.
	 */
	public MessageAdapter(ChatActivity context, EMUser user, int chatType,
			ListView listView) {
		this.user = user;
		this.chatType = chatType;
		inflater = LayoutInflater.from(context);
		this.context = context;
		activity = context;
		this.listView = listView;
		currentUser = EMUserManager.getInstance().getUserByName(
				EMUserManager.getInstance().getCurrentUserName());

		if (currentUser != null
				&& !TextUtils.isEmpty(currentUser.getAvatorUrl())) {
			// Example: an avatar URL ending in "/img/a.png" gives headimagename "a.png" and the
			// cache key "tha.png". A URL with no '/' makes lastIndexOf return -1, so the whole URL
			// becomes the name.
			headimagename = currentUser.getAvatorUrl().substring(
					currentUser.getAvatorUrl().lastIndexOf("/") + 1,
					currentUser.getAvatorUrl().length());
			headBp = AvatorUtils.getAvatorCache().get("th" + headimagename);
		} else {
			headBp = null;
		}

		if (!TextUtils.isEmpty(user.getAvatorUrl())) {
			otherheadimagename = user.getAvatorUrl().substring(
					user.getAvatorUrl().lastIndexOf("/") + 1,
					user.getAvatorUrl().length());
			otherHead = AvatorUtils.getAvatorCache().get("th" + otherheadimagename);
		} else {
			otherHead = null;
		}

		// The conversation is read live: getCount, getItem and the timestamp check all query it,
		// so a message removed from it disappears on the next refresh.
		conversation = EMChatManager.getInstance().getConversation(
				user.getUsername());
	}
	
	/**
	 * Swaps the peer and recomputes its avatar key. When the new user has no avatar URL, the key
	 * becomes null and otherHead keeps its previous bitmap until setUserHeadIcon rereads the
	 * cache. The conversation field is not fetched again.
	 */
	public void setUser(EMUser user){
	    this.user = user;
	    otherheadimagename = null;
	    if(user != null && user.getAvatorUrl() != null){
	        otherheadimagename = user.getAvatorUrl().substring(
                    user.getAvatorUrl().lastIndexOf("/") + 1,
                    user.getAvatorUrl().length());
	        otherHead = AvatorUtils.getAvatorCache().get("th" + otherheadimagename);
	    }
	    notifyDataSetChanged();
	}

	/**
	 * 获取item数
	 */
	@Override
	public int getCount() {
		return conversation.getMsgCount();
	}

	/**
	 * 获取item类型数
	 */
	@Override
	public int getViewTypeCount() {
		// Must be larger than every id getItemViewType returns. The highest of those ids is 19.
		return 20;
	}

	public EMMessage getItem(int position) {
		return conversation.getMessage(position);
	}

	public EMMessage getItem(String msgId) {
		return conversation.getMessage(msgId);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when a message above a row is removed.
		return position;
	}

	/**
	 * 获取item类型
	 */
	public int getItemViewType(int position) {
		// Order of checks matters: the burn-after-read flag is tested before the card attribute,
		// so burn-after-read text maps to a burn type even if it carries "usercard". Example: a
		// received TXT message with "usercard" and no burn flag gives 13 (RECV_CARD).
		EMMessage message = conversation.getMessage(position);
		if (message == null) {
			// A missing message, and below an unsupported type, return -1. That equals
			// AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list keeps such rows out of its recycler.
			return -1;
		}

		Boolean isReadedDestory = message.getBooleanAttribute(
				"isReadedDestoryMsg", false);

		if (message.getType() == Type.TXT) {
			if (isReadedDestory) {
				return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_READED_DESTORY_TEXT
						: MESSAGE_TYPE_SENT_READED_DESTORY_TEXT;
			} else {
				String userJson = null;
				// An EaseMobException from the lookup is treated as "no card": userJson stays null
				// and the message maps to plain text.
				try {
					userJson = message
							.getStringAttribute("usercard");
				} catch (EaseMobException e) {
				}
				if (userJson != null) {
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_CARD
							: MESSAGE_TYPE_SENT_CARD;
				} else {
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
							: MESSAGE_TYPE_SENT_TXT;
				}
			}
		} else {
			if (message.getType() == Type.IMAGE) {
				if (isReadedDestory) {
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_READED_DESTORY_IMAGE
							: MESSAGE_TYPE_SENT_READED_DESTORY_IMAGE;
				} else {
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE
							: MESSAGE_TYPE_SENT_IMAGE;
				}
			} else if (message.getType() == Type.LOCATION) {
				return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION
						: MESSAGE_TYPE_SENT_LOCATION;
			} else if (message.getType() == Type.VOICE) {
				if (isReadedDestory) {
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_READED_DESTORY_VOICE
							: MESSAGE_TYPE_SENT_READED_DESTORY_VOICE;
				} else {
					return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
							: MESSAGE_TYPE_SENT_VOICE;
				}
			} else if (message.getType() == Type.FILE) {
				return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_NETDISK
						: MESSAGE_TYPE_SENT_NETDISK;
			} else if (message.getType() == Type.VIDEO) {
				return message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO
						: MESSAGE_TYPE_SENT_VIDEO;
			}
			return -1;
		}
	}

	/**
	 * Chooses the same layout family as getItemViewType. Image, location and voice are split by
	 * direction and, for image and voice, by the burn flag. Every other type, video and file
	 * included, takes the default branch, which picks burn-after-read text, a card or plain text.
	 * Inflating with a null parent means the root's layout params are not resolved against a
	 * parent.
	 */
	private View createViewByMessage(EMMessage message, int position) {
		View view = null;
		switch (message.getType()) {
		case IMAGE:
			view = !message.getBooleanAttribute(
					"isReadedDestoryMsg", false) ? message.direct == Direct.RECEIVE ? inflater
					.inflate(R.layout.row_received_picture, null) : inflater
					.inflate(R.layout.row_sent_picture2, null) : message.direct == Direct.RECEIVE ? inflater
					.inflate(R.layout.row_received_readed_destory_image, null)
					: inflater.inflate(
							R.layout.row_sent_readed_destory_image, null);

			break;
		case LOCATION:
			view = message.direct == Direct.RECEIVE ? inflater.inflate(
					R.layout.row_received_location, null) : inflater.inflate(
					R.layout.row_sent_location, null);
			break;
		case VOICE:
			view = !message.getBooleanAttribute(
					"isReadedDestoryMsg", false) ? message.direct == Direct.RECEIVE ? inflater
					.inflate(R.layout.row_received_voice, null) : inflater
					.inflate(R.layout.row_sent_voice, null)
					: message.direct == Direct.RECEIVE ? inflater
							.inflate(
									R.layout.row_received_readed_destory_voice,
									null) : inflater.inflate(
							R.layout.row_sent_readed_destory_voice, null);
			break;
		default:
			if(message.getBooleanAttribute("isReadedDestoryMsg", false)){
				view = message.direct == Direct.RECEIVE ? inflater
						.inflate(
								R.layout.row_received_readed_destory_message,
								null) : inflater.inflate(
						R.layout.row_sent_readed_destory_message, null);
			}else{
				// 判断消息是否是名片
				String userJson = null;
				try {
					userJson = message.getStringAttribute("usercard");
				} catch (EaseMobException e) {
				}
				// Example: a sent TXT message that carries "usercard" inflates row_sent_card, and
				// one without it inflates row_sent_message.
				view = userJson != null ? 
						(message.direct == Direct.RECEIVE ? inflater.inflate(R.layout.row_received_card, null)
								: inflater.inflate(R.layout.row_sent_card, null))
						: (message.direct == Direct.RECEIVE ? inflater.inflate(
								R.layout.row_received_message, null) : inflater
								.inflate(R.layout.row_sent_message, null));
			}
		}
		return view;
	}

	
	/**
	 * Used only by showImageView to look up the view tagged with a message id. It can be null,
	 * which skips that check.
	 */
	private ListView listView;
	
	/**
	 * Draws a cached thumbnail, or starts LoadImageTask when there is none. For a received
	 * message, if the list holds a view tagged with this message id and it is not iv, the cached
	 * bitmap is not drawn and the task runs instead. A tap on a drawn thumbnail opens ShowBigImage
	 * with the local file if it exists, and otherwise with the remote path, the body's secret and
	 * the sender. The return value is true on every path.
	 */
	private boolean showImageView(final String thumbernailPath, final ImageView iv,
			final ProgressBar bar, final String localFullSizePath,
			final String remoteDir, final EMMessage message) {
		SMTLog.d("###", "local = "+localFullSizePath +" remote: "+remoteDir);
		// 缩略图存在直接显示
		boolean getOk = true;
		
		if (message.direct == Direct.RECEIVE && listView != null && message != null){
			if(listView.findViewWithTag(message.getMsgId()) != null){
				if(iv == listView.findViewWithTag(message.getMsgId())){
					getOk = true;
				}else{
					getOk = false;
				}
				
			}
		}
		
		Bitmap bitmap = ImageCache.getInstance().get(thumbernailPath);
		if (bitmap != null && getOk) {
			if (bar != null)
				bar.setVisibility(View.GONE);
			// The cached bitmap is converted to 70 dp on each side, turned into pixels for this
			// context, before it is shown.
			iv.setImageBitmap(CommonUtils.convertBitmap(bitmap,
					CommonUtils.convertDipOrPx(context, 70), CommonUtils
							.convertDipOrPx(context, 70)));
			iv.setClickable(true);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					System.err.println("image view on click");
					stopVoicePlayer();
					Intent intent = new Intent(activity, ShowBigImage.class);
					File file = new File(localFullSizePath);
					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						SMTLog.e("###", "file path:"+localFullSizePath);
						intent.putExtra("uri", uri);
						System.err.println("here need to check why download everytime");
					} else {
						SMTLog.e("###", "remote:"+remoteDir);
						// The local full size pic does not exist yet.
						intent.putExtra("secret", ((ImageMessageBody) message
								.getBody()).getSecret());
						intent.putExtra("remotepath", remoteDir);
						intent.putExtra("encrypt", true);
						intent.putExtra("fromUser", message.getFrom());
					}

					// A burn-after-read image in chat type 1 also gets delete=true.
					if(chatType == 1){
					    if (message != null
                                && message.getBooleanAttribute(
                                        "isReadedDestoryMsg", false))
                            intent.putExtra("delete", true);
					}
					
                // 接收消息查看大图时发送已读回执，回执出错暂不处理
                if (message != null
                        && message.direct == Direct.RECEIVE
                        && !message.getBooleanAttribute(
                                "isReadedDestoryMsg", false)
                        && !message.isAcked) {
                    // isAcked is set before the call. If ackMessageRead throws, only the stack
                    // trace is printed and later taps do not send the receipt again.
                    message.isAcked = true;
                    try {
                                EMChatManager.getInstance().ackMessageRead(
                                        message.getFrom(), message.getMsgId());
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                }
					activity.startActivity(intent);
				}
			});
		} else {
			// Reached when no thumbnail is cached or the tag check failed. The task receives the
			// paths, the image view, the activity, the message and the ListView.
			new LoadImageTask().execute(thumbernailPath, localFullSizePath,
					remoteDir, message.getChatType(), iv, activity, message,listView);
		}

		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A position past the end is clamped to the last message, so a stale index still binds a
		// row. Example: with 10 messages, position 12 binds message 9.
		if (position > conversation.getAllMessages().size() - 1) {
			Log.e("msg", "--getView--position is large conversation.size --position--:"
					+ position);
			position = conversation.getAllMessages().size() - 1;

		}
		// Copy of the clamped position, captured by the resend listener further down.
		final int mposition = position;
		final EMMessage message = getItem(position);
		
		if (message == null) {
			Log.e("msg", "--getView--message is null");
		} else {
			ViewHolder holder;
			// The ListView already hands back rows of the same getItemViewType. This check also
			// rebuilds the row when the holder was made for another message type or direction.
			// When the row is rebuilt, the holder records both so the next bind can compare.
			if (convertView == null
					|| ((ViewHolder) convertView.getTag()).type != message
							.getType()
					|| ((ViewHolder) convertView.getTag()).direct != message.direct) {
				holder = new ViewHolder();
				convertView = createViewByMessage(message, position);
				holder.type = message.getType();
				holder.direct = message.direct;

				// Each branch looks up only the ids its layouts contain. findViewById returns null
				// for missing ids, so holder fields for other kinds stay null, and handlers such
				// as handleImageMessage and handleVoiceMessage test them before use.
				if (message.getType() == Type.IMAGE) {
					try {
						holder.iv = ((ImageView) convertView
								.findViewById(R.id.iv_sendPicture));
						holder.head_iv = (ImageView) convertView
								.findViewById(R.id.iv_userhead);
						holder.header_border = (ImageView) convertView
								.findViewById(R.id.header_border);
						holder.tv = (TextView) convertView
								.findViewById(R.id.percentage);
						holder.pb = (ProgressBar) convertView
								.findViewById(R.id.progressBar); // 进度条加载中消息
						holder.staus_iv = (ImageView) convertView
								.findViewById(R.id.msg_status);
						holder.tv_userId = (TextView) convertView
								.findViewById(R.id.tv_userid);

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (message.getType() == Type.TXT) {
					String userJson = null;
					try {
						userJson = message.getStringAttribute("usercard");
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					try {
						holder.pb = (ProgressBar) convertView
								.findViewById(R.id.pb_sending);
						holder.staus_iv = (ImageView) convertView
								.findViewById(R.id.msg_status);
						holder.head_iv = (ImageView) convertView
								.findViewById(R.id.iv_userhead);
						holder.header_border = (ImageView) convertView
								.findViewById(R.id.header_border);
						// A plain text row gets the content, user id and sensitive-word views. A
						// card row gets only the card views, and its tv stays null.
						if(userJson == null){
							holder.tv = (TextView) convertView
									.findViewById(R.id.tv_chatcontent);
							holder.tv_userId = (TextView) convertView
									.findViewById(R.id.tv_userid);
							holder.tip_sensitive = (TextView) convertView
									.findViewById(R.id.tip_sensitive);
						}else{
							// 名片消息
							holder.iv_card_avator = (ImageView) convertView.findViewById(R.id.iv_card_avator);
							holder.tv_card_mobile = (TextView) convertView.findViewById(R.id.tv_card_mobile);
							holder.tv_card_nick = (TextView) convertView.findViewById(R.id.tv_card_nick);
							holder.ll_card = (LinearLayout) convertView.findViewById(R.id.ll_card);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (message.getType() == Type.VOICE) {
					try {
						holder.iv = ((ImageView) convertView
								.findViewById(R.id.iv_voice));
						holder.head_iv = (ImageView) convertView
								.findViewById(R.id.iv_userhead);
						holder.header_border = (ImageView) convertView
								.findViewById(R.id.header_border);
						holder.tv = (TextView) convertView
								.findViewById(R.id.tv_length);
						holder.pb = (ProgressBar) convertView
								.findViewById(R.id.pb_sending);
						holder.staus_iv = (ImageView) convertView
								.findViewById(R.id.msg_status);
						holder.tv_userId = (TextView) convertView
								.findViewById(R.id.tv_userid);

						holder.iv_read_status = (ImageView) convertView
								.findViewById(R.id.iv_unread_voice);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (message.getType() == Type.LOCATION) {
					try {
						holder.head_iv = (ImageView) convertView
								.findViewById(R.id.iv_userhead);
						holder.header_border = (ImageView) convertView
								.findViewById(R.id.header_border);
						holder.tv = (TextView) convertView
								.findViewById(R.id.tv_location);
						holder.pb = (ProgressBar) convertView
								.findViewById(R.id.pb_sending);
						holder.staus_iv = (ImageView) convertView
								.findViewById(R.id.msg_status);
						holder.tv_userId = (TextView) convertView
								.findViewById(R.id.tv_userid);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} 
				// Looked up for every row and null in layouts that lack them. The burn-after-read
				// handlers use row_container, rl_readedDestoryLayout and seekBar from the burn
				// layouts.
				try {
					holder.row_container = (LinearLayout) convertView.findViewById(R.id.row_contanier);
					holder.rl_readedDestoryLayout = (RelativeLayout) convertView.findViewById(R.id.rl_chatcontent);
					holder.iv_readed_destory_tag = (ImageView) convertView.findViewById(R.id.iv_readed_destory_tag);
					holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekbar);
				} catch (Exception e) {
					e.printStackTrace();
				}
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A burn-after-read countdown touches the row only while the row shows its message.
			if(holder.seekBar != null)
				holder.seekBar.setTag(message.getMsgId());
			// Only received rows tag their image view with the message id. showImageView compares
			// against this tag to tell whether the view still shows the message being loaded.
			if(holder.iv != null && message.direct == Direct.RECEIVE){
				holder.iv.setTag(message.getMsgId());
			}
			
			if(message.direct == Direct.SEND){
				holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
			}

			Boolean isReadedDestory = message.getBooleanAttribute("isReadedDestoryMsg",
					false);
			
			// A sent row shows tv_ack once the peer's read receipt has set isAcked. INVISIBLE
			// keeps the space reserved, so the bubble does not move when the mark appears.
			if(message.direct == Direct.SEND){
				if(holder.tv_ack != null){
					Log.e("###", "message.isAcked:"+message.isAcked+" messageid "+message.getMsgId());
					if(message.isAcked)
						holder.tv_ack.setVisibility(View.VISIBLE);
					else
						holder.tv_ack.setVisibility(View.INVISIBLE);
				}
			} else{
				// Showing a received plain text message counts as reading it. The receipt is sent
				// once, because isAcked is set before the call. Burn-after-read messages, cards,
				// images and locations send their receipts from their own handlers instead.
				if(!message.isAcked){
					try {
						// Starts as "" so that an exception reads as "no card". TextUtils.isEmpty
						// also treats a null result as no card.
						String userCard = "";
						try {
							userCard = message.getStringAttribute("usercard");
						} catch (EaseMobException e) {}
						if(!isReadedDestory && message.getType() == Type.TXT && TextUtils.isEmpty(userCard)){
							Log.d(TAG, "show msg. send ack back for msg id:"+message.getMsgId());
							message.isAcked = true;
							EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Writes "send" or "receive" into header_border's tag. onTouchHead acts only on a view
			// tagged "receive".
			setUserHeadIcon(message, holder);

			switch (message.getType()) {
			// 根据消息type显示item
			case LOCATION: // 位置消息
				handleLocationMessage(message, holder, position, convertView);
				break;
			case IMAGE: // 图片消息
				if(!isReadedDestory)
					handleImageMessage(message, holder, position, convertView);
				else
					handleReadedDestoryImageMsg(message, holder, position, convertView);
				break;
			case VOICE: // 语音消息
				if(!isReadedDestory)
					handleVoiceMessage(message, holder, position, convertView);
				else
					handleReadedDestoryVoiceMessage(message, holder, position, convertView);
				
				break;
			// Video and file rows get no body binding. They still receive the avatar, the resend
			// listener and the timestamp below.
			case VIDEO:
				System.err.println("error!!!! need to support video");
				break;
			case TXT: // 文本消息
				if(!isReadedDestory){
					String userJson = null;
					try {
						userJson = message.getStringAttribute("usercard");
					} catch (EaseMobException e) {}
					if(userJson != null)
						handleCardMessage(message, userJson, holder, position);
					else
						handleTextMessage(message, holder, position);
				}
				else
					handleReadedDestoryTextMsg(message, holder, position);
				break;
			case FILE: // 文件消息
				System.err.println("error!!!! need to support file");
				break;
			default:
				break;
			}

			// A tap on the failure icon asks for confirmation through AlertDialog for a result.
			// The request code tells ChatActivity what to resend: 5 text, 6 voice, 7 image, 8
			// location, 10 file, 14 video. The extra carries the clamped position.
			if (message.direct == Direct.SEND) {
				View statusView = convertView.findViewById(R.id.msg_status);
				// 重发消息
				statusView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						stopVoicePlayer();
						Intent intent = new Intent(activity, AlertDialog.class);
						intent.putExtra("msg", activity
								.getString(R.string.confirm_resend));
						intent.putExtra("title", activity
								.getString(R.string.resend));
						intent.putExtra("cancel", true);
						intent.putExtra("position", mposition);
						if (message.getType() == EMMessage.Type.TXT)
							activity.startActivityForResult(intent, 5);
						else if (message.getType() == EMMessage.Type.VOICE)
							activity.startActivityForResult(intent, 6);
						else if (message.getType() == EMMessage.Type.IMAGE)
							activity.startActivityForResult(intent, 7);
						else if (message.getType() == EMMessage.Type.LOCATION)
							activity.startActivityForResult(intent, 8);
						else if (message.getType() == EMMessage.Type.FILE)
							activity.startActivityForResult(intent, 10);
						else if (message.getType() == EMMessage.Type.VIDEO)
							activity.startActivityForResult(intent, 14);

					}
				});
			}
			// The first row always shows its time. Later rows show it only when
			// DateUtils.isCloseEnough finds that this message and the one before are not close in
			// time.
			TextView timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);
			if (position == 0) {
				timestamp.setText(DateUtils.getTimestampString(new Date(
						message.getMsgTime())));
				timestamp.setVisibility(View.VISIBLE);
			} else {
				// 两条消息时间离得如果稍长，显示时间
				if (DateUtils.isCloseEnough(message.getMsgTime(), conversation
						.getMessage(position - 1).getMsgTime())) {
					timestamp.setVisibility(View.GONE);
				} else {
					timestamp.setText(DateUtils.getTimestampString(new Date(
							message.getMsgTime())));
					timestamp.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}
	
    /**
     * Touch头像，启动详情( 主界面或新增联系人 )
     * 
     */
    public void onTouchHead(View view){
        // A view tagged "receive" opens the peer: ContactDetailsActivity by username when the peer
        // has a mobile number, otherwise NewContactActivity with the username as "telphone". Any
        // other tag does nothing.
        String tag = (String) view.getTag();
        if("receive".equalsIgnoreCase(tag)){
            
            stopVoicePlayer();
            
            if(user.getMobile() != null){
                activity.startActivity(new Intent(activity, ContactDetailsActivity.class).putExtra("userId", user.getUsername()));
            }else{
                //新增联系人
                activity.startActivity(new Intent(activity, NewContactActivity.class).putExtra("telphone", user.getUsername()));
            }
        }
    }
	
	/**
	 * Rereads the avatar cache on every bind, so a bitmap cached by an earlier
	 * AvatarImageLoadAsyncTask is used without starting a new task. On a miss it starts the task
	 * when the matching user exists, and otherwise shows the default avatar.
	 */
	private void setUserHeadIcon(final EMMessage message,
			final ViewHolder holder) {
		if (message.direct == Direct.SEND) {
			headBp = AvatorUtils.getAvatorCache().get("th" + headimagename);
			holder.header_border.setTag("send");
			if (headBp == null) {
				if(currentUser != null){
                    new AvatarImageLoadAsyncTask(holder.head_iv, currentUser
                            .getUsername(), currentUser.getAvatorUrl(), headimagename).execute();
				}else{
				    holder.head_iv.setImageResource(R.drawable.default_avatar);
				}
			}else{
			    holder.head_iv.setImageBitmap(headBp);
			}
		} else {
			otherHead = AvatorUtils.getAvatorCache().get(
					"th" + otherheadimagename);
			holder.header_border.setTag("receive");
			if (otherHead == null) {
				if(user != null){
                    new AvatarImageLoadAsyncTask(holder.head_iv, user
                            .getUsername(), user.getAvatorUrl(), otherheadimagename).execute();
				}else{
				    holder.head_iv.setImageResource(R.drawable.default_avatar);
				}
			}else{
                holder.head_iv.setImageBitmap(otherHead);
            }
			
		}
		// Applies the same choice as onTouchHead, but keyed on the message direction instead of a
		// tag. Heads on sent rows do nothing when tapped.
		holder.head_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (message.direct == Direct.RECEIVE) {
					if (user.getMobile() != null) {
						activity.startActivity(new Intent(activity,
								ContactDetailsActivity.class).putExtra(
								"userId", user.getUsername()));
					} else {
						// start activity to add contact
						activity.startActivity(new Intent(activity,
								NewContactActivity.class).putExtra("telphone",
								user.getUsername()));
					}
				}

			}
		});
	}

	
	/**
	 * Requires both iv and tv, and otherwise only logs. Received images show a placeholder while
	 * downloading. Once downloaded, they show either a failure toast on tap (when either URL is
	 * empty) or the thumbnail. Sent images show their local file, then set the status views from
	 * message.status.
	 */
	private void handleImageMessage(EMMessage message, ViewHolder holder,
			int position, View convertView) {
		if (holder.iv != null && holder.tv != null) {
			holder.pb.setTag(position);
			holder.tv.setVisibility(View.GONE);
			// The long click stops voice playback and opens ContextMenu for a result, with the row
			// position and the IMAGE ordinal. ChatActivity handles the choice under
			// REQUEST_CODE_CONTEXT_MENU.
			holder.iv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying) {
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					}
					activity.startActivityForResult(
							(new Intent(activity, ContextMenu.class)).putExtra(
									"position", position).putExtra("type",
									EMMessage.Type.IMAGE.ordinal()),
							ChatActivity.REQUEST_CODE_CONTEXT_MENU);
					return true;
				}
			});

			if (message.direct == Direct.RECEIVE) {
				System.err.println("it is receive msg");
				// INPROGRESS on a received image means the download is running. The callback set
				// in showDownloadImageProgress refreshes the list when it ends, and that rebind
				// takes the else branch.
				if (message.status == EMMessage.Status.INPROGRESS) {
				    System.err.println("!!!! back receive");
					holder.iv.setImageResource(R.drawable.default_image);
					holder.pb.setVisibility(View.VISIBLE);
					holder.pb.setEnabled(false);
					showDownloadImageProgress(message, holder);
				} else {
				    System.err.println("!!!! not back receive, show image directly");
					holder.pb.setVisibility(View.GONE);
					holder.tv.setVisibility(View.GONE);
					holder.iv.setImageResource(R.drawable.default_image);
					ImageMessageBody imgBody = (ImageMessageBody) message
							.getBody();
					if (TextUtils.isEmpty(imgBody.getRemoteUrl())
							|| TextUtils.isEmpty(imgBody.getThumbnailUrl())) {
						holder.iv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								stopVoicePlayer();
								Toast.makeText(
										activity,
										activity.getString(R.string.receiver_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}else {
						// 消息已经加载完毕
						String remotePath = imgBody.getRemoteUrl();
						// Local paths are derived from the URLs by DownloadImageTask, so an image
						// fetched earlier is found again on the next bind.
						String filePath = DownloadImageTask
								.getImagePath(remotePath);
						String thumbRemoteUrl = imgBody.getThumbnailUrl();
						String thumbnailPath = DownloadImageTask
								.getThumbnailImagePath(thumbRemoteUrl);
						showImageView(thumbnailPath, holder.iv, holder.pb,
								filePath, imgBody.getRemoteUrl(), message);
					}
				}
				return;
			}
			
			System.err.println("!!!! it is send msg");
			//for send msg
			ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
			String filePath = imgBody.getLocalUrl();
			// A sent image uses its local file as both the thumbnail path and the full-size path.
			// The remote path is null because the file has just been checked to exist.
			if (filePath != null && new File(filePath).exists()) {
				showImageView(filePath, holder.iv, holder.pb, filePath, null,
						message);
			} 

			switch (message.status) {
			case SUCCESS:
					holder.pb.setVisibility(View.GONE);
					holder.tv.setVisibility(View.GONE);
					holder.staus_iv.setVisibility(View.GONE);
					break;
				case FAIL:
					holder.pb.setVisibility(View.GONE);
					holder.tv.setVisibility(View.GONE);
					if(!message.isAcked)
						holder.staus_iv.setVisibility(View.VISIBLE);
					else
						holder.staus_iv.setVisibility(View.GONE);
					break;
				case INPROGRESS:
					// Polls every 300 ms on a java.util.Timer thread and posts each check to the
					// UI thread. The timer cancels itself once the status becomes SUCCESS or FAIL.
					// Every bind of an in-progress row starts another timer, and each one updates
					// the holder it captured.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									holder.pb.setVisibility(View.VISIBLE);
									holder.tv.setVisibility(View.GONE);
									if (message.status == EMMessage.Status.SUCCESS) {
										holder.pb.setVisibility(View.GONE);
										holder.tv.setVisibility(View.GONE);
										timer.cancel();
									} else if (message.status == EMMessage.Status.FAIL) {
										holder.pb.setVisibility(View.GONE);
										holder.tv.setVisibility(View.GONE);
										holder.staus_iv.setVisibility(View.VISIBLE);
										Toast.makeText(
												activity,
												activity.getString(R.string.send_fail)
														+ activity.getString(R.string.login_failuer_toast),
												Toast.LENGTH_SHORT).show();
										timer.cancel();
									}
								}
							});
						}
					}, 0, 300);
					break;
				default:
					// Any status other than SUCCESS, FAIL and INPROGRESS starts the send from
					// here.
					sendPictureMessage(message, holder);
				}
		} else {
			EMLog.e(TAG,
					"holder.iv or holder.tv is null.--holder.iv-:" + holder.iv
							+ "--holder.tv--:" + holder.tv);
		}
	}
	
	/**
	 * Handles burn-after-read images. A tap opens ShowBigImage for REQUEST_CODE_SHOW_BIG_IMAGE.
	 * For a received message the tap also passes the position, the message id and the remaining
	 * time, and it stops the countdown while the image is viewed. Sent messages also get status
	 * views.
	 */
	private void handleReadedDestoryImageMsg(final EMMessage message, final ViewHolder holder, final int position, View convertView) {

		final ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
		final String filePath = imgBody.getLocalUrl();
		
		// Zero means no countdown is running: it was never started, or onFinish has already stored
		// 0.
		int progress = message.getIntAttribute("destoryInTime", 0);
		// 先取消已有的，然后开始新的计时
		cancleReadedDestoryTimer(message.getMsgId());
		
		// Only received messages count down. Example: a message saved with destoryInTime 9000
		// restarts a 9 s countdown on a bar whose maximum is 15000, so the bar starts part-way.
		if(progress != 0 && message.direct == Direct.RECEIVE){
			startReadedDestoryTimer(message, holder, progress);
		}else{
			holder.row_container.setAnimation(null);
			if(holder.seekBar != null){
				holder.seekBar.setVisibility(View.GONE);
				holder.seekBar .setProgress(0);
			}
		}
		
		holder.rl_readedDestoryLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying) {
					VoicePlayClickListener.currentPlayListener.stopPlayVoice();
				}
				
				Intent intent = new Intent(activity, ShowBigImage.class);
				File file = new File(filePath);
				if (file.exists()) {
					Uri uri = Uri.fromFile(file);
					intent.putExtra("uri", uri);
				} else { // The local full size pic does not exist yet.
					intent.putExtra("remotepath", imgBody.getRemoteUrl());
					intent.putExtra("encrypt", true);
					intent.putExtra("fromUser", message.getFrom());
					intent.putExtra("destroy", true);
				}
				
				if(chatType == 1)
					intent.putExtra("delete", true);
				if(message.direct == Direct.RECEIVE){
					intent.putExtra("isReadedDestory", true);
					intent.putExtra("position", position);
					// A message opened before any countdown has no attribute, so the viewer starts
					// from the full 15 s.
					intent.putExtra("currentProgress", message.getIntAttribute("destoryInTime", MAX_DESDROY_TIME));
					intent.putExtra("msgId", message.getMsgId());
					// 取消计时
					cancleReadedDestoryTimer(message.getMsgId());
				}
				activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_SHOW_BIG_IMAGE);
				
			}
		});

		// Received burn-after-read images bind nothing further. Only sent ones track send progress
		// below.
		if (message.direct == Direct.RECEIVE) {
			System.err.println("it is receive msg");
		}else{
			//for send msg
			holder.pb.setTag(position);
			System.err.println("!!!! it is send msg");
			switch (message.status) {
				case SUCCESS:
					holder.pb.setVisibility(View.GONE);
					if(holder.tv != null)
						holder.tv.setVisibility(View.GONE);
					holder.staus_iv.setVisibility(View.GONE);
					break;
				case FAIL:
					holder.pb.setVisibility(View.GONE);
					if(holder.tv != null)
						holder.tv.setVisibility(View.GONE);
					if(!message.isAcked)
						holder.staus_iv.setVisibility(View.VISIBLE);
					else
						holder.staus_iv.setVisibility(View.GONE);
					break;
				case INPROGRESS:
					// Same polling as for the plain sent image, but every 500 ms, and it also
					// reads message.progress before deciding on the final status.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
	
						@Override
						public void run() {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// The bar stays up until progress reaches 100 or the send
									// fails; only then is the final status checked.
									if(message.progress != 100 && message.status != EMMessage.Status.FAIL){
										holder.pb.setVisibility(View.VISIBLE);
										if(holder.tv != null)
											holder.tv.setVisibility(View.GONE);
									}else{
										if (message.status == EMMessage.Status.SUCCESS) {
											holder.pb.setVisibility(View.GONE);
											if(holder.tv != null)
												holder.tv.setVisibility(View.GONE);
											timer.cancel();
										} else if (message.status == EMMessage.Status.FAIL) {
											holder.pb.setVisibility(View.GONE);
											if(holder.tv != null)
												holder.tv.setVisibility(View.GONE);
											holder.staus_iv.setVisibility(View.VISIBLE);
											Toast.makeText(
													activity,
													activity.getString(R.string.send_fail)
															+ activity.getString(R.string.login_failuer_toast),
													Toast.LENGTH_SHORT).show();
											timer.cancel();
										}
									}
								}
							});
						}
					}, 0, 500);
					break;
				default:
					sendPictureMessage(message, holder);
					break;
				}
		}
	}

	/**
	 * Requires iv and tv. Shows the length, then a static icon or an animated one depending on the
	 * "voiceplaying" attribute. The bubble width grows with the length, and the row reuses one
	 * VoicePlayClickListener per message id. Received rows show an unread dot until the receipt is
	 * sent, while sent rows get status views or a send.
	 */
	private void handleVoiceMessage(EMMessage message, ViewHolder holder,
			final int position, View convertView) {
		if (holder.iv != null && holder.tv != null) {
			VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			int voiceLength = voiceBody.getLength();
			// Example: a length of 7 is shown as 7".
			holder.tv.setText(voiceLength + "\"");
			Boolean isReadedDestory = message.getBooleanAttribute("isReadedDestoryMsg", false);
			Boolean isPlaying = message.getBooleanAttribute("voiceplaying", false);
			
			if(!isPlaying){
				if (message.direct == Direct.RECEIVE) {
					if(!isReadedDestory){
						holder.iv
								.setImageResource(R.drawable.chatfrom_voice_playing);
					}else{
						holder.iv
						.setImageResource(R.drawable.chat_readed_destory_voice);
					}
				} else {
					if(!isReadedDestory){
						holder.iv.setImageResource(R.drawable.chatto_voice_playing);
					}else{
						holder.iv.setImageResource(R.drawable.chatto_readed_destory_voice);
					}
				}
			}else{
				if (message.direct == Direct.RECEIVE) {
					if(!isReadedDestory){
						holder.iv
							.setImageResource(R.anim.voice_from_icon);
					}else{
						holder.iv
						.setImageResource(R.anim.voice_readed_destory_from_icon);
					}
				} else {
					if(!isReadedDestory){
						holder.iv.setImageResource(R.anim.voice_to_icon);
					}else{
						holder.iv.setImageResource(R.anim.voice_readed_destory_to_icon);
					}
				}
				// The cast requires the R.anim resources set above to be animation-list drawables.
				// start() runs the frames while the message is marked as playing.
				AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv.getDrawable();
				voiceAnimation.start();
			}
			
			// Width is 60 dp plus one dp per unit of length, capped at 160 dp. Example: length 7
			// gives 67 dp; 99 gives 159 dp; 120 gives 160 dp.
			if(!isReadedDestory){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iv.getLayoutParams();
				if (voiceLength < 100){
					params.width =  CommonUtils.convertDipOrPx(context, 60 + voiceLength);
				}else{
					params.width =  CommonUtils.convertDipOrPx(context, 160);
				}
				System.out.println("params.width:"+params.width);
				holder.iv.setLayoutParams(params);
			}
			
			// One listener per message id. On a rebind, the stored listener is pointed at this
			// row's icon and unread dot, so its updates reach the views that now show its message.
			if(listeners.get(message.getMsgId()) != null){
				VoicePlayClickListener listener = listeners.get(message.getMsgId());
				listener.setVoiceIconView(holder.iv);
				listener.setIv_read_status(holder.iv_read_status);
				holder.iv.setOnClickListener(listener);
			}else{
				// Plain voice rows need no start or stop hooks, so both callbacks are empty. Only
				// burn-after-read voice uses them to pause and resume the countdown.
				VoicePlayClickListener listener = new VoicePlayClickListener(
						message, holder.iv,
						holder.iv_read_status, this, activity, user, new VoicePlayClickListener.OnVoiceStopListener(){

							@Override
							public void onStart(ViewHolder vh) {
								
							}

							@Override
							public void onStop(ViewHolder vh) {
								
							}
							
						});
				listeners.put(message.getMsgId(), listener);
				holder.iv.setOnClickListener(listener);
			}

			holder.iv.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					activity.startActivityForResult(
							(new Intent(activity, ContextMenu.class)).putExtra(
									"position", position).putExtra("type",
									EMMessage.Type.VOICE.ordinal()),
							ChatActivity.REQUEST_CODE_CONTEXT_MENU);
					return true;
				}
			});
			
			// 语音消息的发送和接收状态
			if (message.direct == Direct.RECEIVE) {
				// The unread dot stays visible until isAcked is set.
				if(message.isAcked)
					holder.iv_read_status.setVisibility(View.INVISIBLE);
				else
					holder.iv_read_status.setVisibility(View.VISIBLE);
				// The download callback hides the spinner on both success and error, posting to
				// the UI thread. It updates the holder captured at this bind.
				if (message.status == EMMessage.Status.INPROGRESS) {
					holder.pb.setVisibility(View.VISIBLE);
					System.err.println("!!!! back receive");
					((FileMessageBody) message.getBody())
							.setDownloadCallback(new EMCallBack() {

								@Override
								public void onSuccess() {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											holder.pb
													.setVisibility(View.INVISIBLE);
										}
									});

								}

								@Override
								public void onProgress(int progress,
										String status) {

								}

								@Override
								public void onError(int code, String message) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											holder.pb
													.setVisibility(View.INVISIBLE);
										}
									});
								}

							});
				} else {
					holder.pb.setVisibility(View.INVISIBLE);
				}
				
				return;
			} else {
				holder.pb.setVisibility(View.GONE);
				// until here, deal with send voice msg
				switch (message.status) {
				case SUCCESS:
						holder.pb.setVisibility(View.GONE);
						holder.staus_iv.setVisibility(View.GONE);
						break;
					case FAIL:
						holder.pb.setVisibility(View.GONE);
						if(!message.isAcked)
							holder.staus_iv.setVisibility(View.VISIBLE);
						else
							holder.staus_iv.setVisibility(View.GONE);
						break;
					case INPROGRESS:
						break;
					default:
						sendMsgInBackground(message, holder);
					}
			}
		} else {
			EMLog.e(TAG,
					"holder.iv or holder.tv is null.--holder.iv-:" + holder.iv
							+ "--holder.tv--:" + holder.tv);
		}

	}
	
	/**
	 * Draws a burn-after-read voice row on iv_readed_destory_tag. Received messages resume the
	 * countdown or hide the bar, and they reuse the listener stored for their id. Sent messages
	 * get a new listener with no hooks on every bind, followed by status views or a send.
	 */
	private void handleReadedDestoryVoiceMessage(final EMMessage message, final ViewHolder holder,
			final int position, View convertView) {
		Boolean isReadedDestory = message.getBooleanAttribute("isReadedDestoryMsg", false);
		Boolean isPlaying = message.getBooleanAttribute("voiceplaying", false);
		
		if(!isPlaying){
			if (message.direct == Direct.RECEIVE) {
				if(!isReadedDestory){
					holder.iv_readed_destory_tag
							.setImageResource(R.drawable.chatfrom_voice_playing);
				}else{
					holder.iv_readed_destory_tag.setImageResource(R.drawable.chat_readed_destory_voice);
				}
			} else {
				if(!isReadedDestory){
					holder.iv_readed_destory_tag.setImageResource(R.drawable.chatto_voice_playing);
				}else{
					holder.iv_readed_destory_tag.setImageResource(R.drawable.chatto_readed_destory_voice);
				}
			}
		}else{
			if (message.direct == Direct.RECEIVE) {
				if(!isReadedDestory){
					holder.iv_readed_destory_tag
						.setImageResource(R.anim.voice_from_icon);
				}else{
					holder.iv_readed_destory_tag
					.setImageResource(R.anim.voice_readed_destory_from_icon);
				}
			} else {
				if(!isReadedDestory){
					holder.iv_readed_destory_tag.setImageResource(R.anim.voice_to_icon);
				}else{
					holder.iv_readed_destory_tag.setImageResource(R.anim.voice_readed_destory_to_icon);
				}
			}
			AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv_readed_destory_tag.getDrawable();
			voiceAnimation.start();
		}
		
		cancleReadedDestoryTimer(message.getMsgId()); //after current play stop, this map will save again
		
		int progress = message.getIntAttribute("destoryInTime", 0);
		if(message.direct == Direct.RECEIVE){
			if(progress != 0){
				startReadedDestoryTimer(message, holder, progress);
			}else{
				holder.seekBar.setVisibility(View.GONE);
				holder.seekBar.setProgress(0);
				holder.row_container.setAnimation(null);
			}
			
			if(listeners.get(message.getMsgId()) != null){
				VoicePlayClickListener listener = listeners.get(message.getMsgId());
				listener.setVoiceIconView(holder.iv_readed_destory_tag);
				listener.setIv_read_status(holder.iv_read_status);
				// setHolder points the stored listener at the holder of the row that now shows
				// this message.
				listener.setHolder(holder);
				holder.rl_readedDestoryLayout.setOnClickListener(listener);
			}else{
				VoicePlayClickListener listener = new VoicePlayClickListener(
						message, holder.iv_readed_destory_tag,
						holder.iv_read_status, this,
						activity, user, new VoicePlayClickListener.OnVoiceStopListener(){

							@Override
							public void onStart(ViewHolder vh) {
								// Playback pauses the destruction: the bar is hidden and the
								// countdown cancelled, so time cannot run out while the clip
								// plays.
								vh.seekBar.setVisibility(View.GONE);
								cancleReadedDestoryTimer(message.getMsgId());
							}

							@Override
							public void onStop(ViewHolder vh) {
								// When playback stops, the countdown restarts from the saved
								// remaining time, or from the full 15 s if none was saved. Any
								// exception is only logged.
								try {
									cancleReadedDestoryTimer(message.getMsgId());
									startReadedDestoryTimer(message,vh,message.getIntAttribute("destoryInTime", MAX_DESDROY_TIME));
								} catch (Exception e) {
									if(e != null && e.getMessage() != null)
									SMTLog.e("MessageAdapter", e.getMessage());
								}
							}
					
				});
				listener.setHolder(holder);
				listeners.put(message.getMsgId(), listener);
				holder.rl_readedDestoryLayout.setOnClickListener(listener);
			}
			
			return;
		}else{
			// This listener is not stored in the map, so each bind of a sent row creates a new
			// one.
			holder.rl_readedDestoryLayout.setOnClickListener(new VoicePlayClickListener(
					message, holder.iv_readed_destory_tag,
					holder.iv_read_status, this,
					activity, user, null));
		}
		
		// Unlike the other sent rows, FAIL here shows the resend icon whatever isAcked says.
		switch (message.status) {
		case SUCCESS:
			holder.pb.setVisibility(View.GONE);
			holder.staus_iv.setVisibility(View.GONE);
			break;
		case FAIL:
			holder.pb.setVisibility(View.GONE);
			holder.staus_iv.setVisibility(View.VISIBLE);
			break;
		case INPROGRESS:
			break;
		default:
			sendMsgInBackground(message, holder);
			break;

		}
	}

	/**
	 * Shows the address. A tap goes through MapClickListener, which sends the read receipt for a
	 * received message and opens the map. A long click opens ContextMenu with the LOCATION
	 * ordinal. Sent messages get the usual status views or a send.
	 */
	private void handleLocationMessage(final EMMessage message,
			final ViewHolder holder, final int position, View convertView) {
		TextView locationView = ((TextView) convertView
				.findViewById(R.id.tv_location));
		LocationMessageBody locBody = (LocationMessageBody) message.getBody();
		locationView.setText(locBody.getAddress());
		LatLng loc = new LatLng(locBody.getLatitude(), locBody.getLongitude());
		locationView.setOnClickListener(new MapClickListener(loc, locBody
				.getAddress(),message));
		locationView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				stopVoicePlayer();
				activity.startActivityForResult(
						(new Intent(activity, ContextMenu.class)).putExtra(
								"position", position).putExtra("type",
								EMMessage.Type.LOCATION.ordinal()),
						ChatActivity.REQUEST_CODE_CONTEXT_MENU);
				return true;
			}
		});
		if (message.direct != Direct.RECEIVE) {
			switch (message.status) {
			case SUCCESS:
					holder.pb.setVisibility(View.GONE);
					holder.staus_iv.setVisibility(View.GONE);
					break;
				case FAIL:
					holder.pb.setVisibility(View.GONE);
					if(!message.isAcked)
						holder.staus_iv.setVisibility(View.VISIBLE);
					else
						holder.staus_iv.setVisibility(View.GONE);
					break;
				case INPROGRESS:
					break;
				default:
					sendMsgInBackground(message, holder);
				}
		}
	}

	/**
	 * Requires tv, and otherwise only logs. The text is rendered with smiley spans, using the
	 * static ChatActivity.activityInstance as the context.
	 */
	private void handleTextMessage(final EMMessage message,
			final ViewHolder holder, final int position) {
		if (holder.tv == null) {
			EMLog.e(TAG, "holder.tv is null.");
		} else {
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			Spannable span = SmileUtils.getSmiledText(
					ChatActivity.activityInstance, (txtBody.getMessage()));
			// 设置内容
			holder.tv.setText(span, TextView.BufferType.SPANNABLE);
			holder.tv.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					stopVoicePlayer();
					activity.startActivityForResult(
							(new Intent(activity, ContextMenu.class)).putExtra(
									"position", position).putExtra("type",
									EMMessage.Type.TXT.ordinal()),
							ChatActivity.REQUEST_CODE_CONTEXT_MENU);
					return true;
				}
			});
			
			// Received text is compared with each string in R.array.sensitive. The first substring
			// match shows tip_sensitive, and matching is case-sensitive. Any exception is only
			// logged and leaves the tip as it was.
			if(message.direct == Direct.RECEIVE){
				try {
					String[] sensitiveWords = context.getResources().getStringArray(R.array.sensitive);
					boolean hasSensitiveWord = false;
					for(String word : sensitiveWords){
						if(txtBody.getMessage().contains(word)){
							hasSensitiveWord = true;
							break;
						}
					}
					
					if(hasSensitiveWord)
						holder.tip_sensitive.setVisibility(View.VISIBLE);
					else
						holder.tip_sensitive.setVisibility(View.GONE);
					
				} catch (Exception e) {
					if(e != null && e.getMessage() != null)
						SMTLog.e("msg", e.getMessage());
				}
			}
			
			if (message.direct == Direct.SEND) {
				// SUCCESS hides the spinner and the resend icon. FAIL shows the resend icon only
				// while isAcked is false. INPROGRESS leaves the views to the running send. Any
				// other status starts sendMsgInBackground.
				switch (message.status) {
				case SUCCESS:
						holder.pb.setVisibility(View.GONE);
						holder.staus_iv.setVisibility(View.GONE);
						break;
					case FAIL:
						holder.pb.setVisibility(View.GONE);
						if(!message.isAcked)
							holder.staus_iv.setVisibility(View.VISIBLE);
						else
							holder.staus_iv.setVisibility(View.GONE);
						break;
					case INPROGRESS:
						break;
					default:
						sendMsgInBackground(message, holder);
					}
			} 
		}
	}
	
	private void handleReadedDestoryTextMsg(final EMMessage message,
			final ViewHolder holder, final int position) {
		// The burn-after-read text is never drawn in the row itself. A tap shows it in a dialog,
		// and only that dialog's OK removes a received message.
		final TextMessageBody txtBody = (TextMessageBody) message.getBody();
		final Spannable span = SmileUtils.getSmiledText(activity, (txtBody.getMessage()));
		holder.rl_readedDestoryLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopVoicePlayer();
				showReadedDestoryTextDialog(span, message);
			}
		});
		
		// 文字阅后即焚，如果消息是发的，收到回执，删除
		if (message.direct == Direct.SEND) {
			if(message.isAcked){
				// notifyDataSetChanged also runs checkDestroyAckMsg, which drops every other
				// acknowledged burn-after-read message in the same refresh.
				conversation.removeMessage(message.getMsgId());
				EMChatDB.getInstance().deleteMessage(message.getMsgId());
				notifyDataSetChanged();
			}else{
				switch (message.status) {
					case SUCCESS:
							holder.pb.setVisibility(View.GONE);
							holder.staus_iv.setVisibility(View.GONE);
							break;
						case FAIL:
							holder.pb.setVisibility(View.GONE);
							if(!message.isAcked)
								holder.staus_iv.setVisibility(View.VISIBLE);
							else
								holder.staus_iv.setVisibility(View.GONE);
							break;
						case INPROGRESS:
							break;
						default:
							sendMsgInBackground(message, holder);
						}
			}
		} 
	}
	
	/**
	 * Builds a user from card JSON. "mobile" is required and becomes both the username and the
	 * mobile number, so invalid JSON or a missing "mobile" returns null. A failure on a later
	 * optional field returns the user with the fields set so far. Example:
	 * {"mobile":"m","nick":"n"} gives username m and nick n.
	 */
	private EMUser JSONTOEMUser(String json){
		EMUser user = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			String username = jsonObj.getString("mobile");
			user = new EMUser(username);
			user.setMobile(username);
			
			if(jsonObj.has("nick"))
				user.setNick(jsonObj.getString("nick"));
			if(jsonObj.has("picture"))
				user.setAvatorUrl(jsonObj.getString("picture"));
			if(jsonObj.has("birthday"))
				user.setProperty("CONTACT_BIRTHDAY", jsonObj.getLong("birthday"));
			if(jsonObj.has("company"))
				user.setProperty("CONTACT_COMPANY_NAME", jsonObj.getString("company"));
			if(jsonObj.has("note"))
				user.setProperty("CONTACT_NOTE", jsonObj.getString("note"));
			if(jsonObj.has("address"))
				user.setProperty("CONTACT_ADDRESS", jsonObj.get("address"));
			if(jsonObj.has("email"))
				user.setEmail(jsonObj.getString("email"));
			if(jsonObj.has("signature"))
				user.setSignature(jsonObj.getString("signature"));
		} catch (Exception e) {
			
		}
		return user;
	}

	// 处理名片消息
	private void handleCardMessage(final EMMessage message,final String usercard,
			final ViewHolder holder, final int position) {
		
		EMUser user = JSONTOEMUser(usercard);
		// A card that cannot be read shows empty and opens no details.
		final boolean readable = user != null;
		if (user == null)
			user = new EMUser();
		// Display name priority: the CONTACT_NOTE property first, then the nick, then the mobile
		// number. Any exception from the property lookup leaves customerName null.
		String customerName = null;
		
		try {
			customerName = user.getStringProperty("CONTACT_NOTE");
		} catch (Exception e1) {}
		
		// Card views are bound only when tv_card_nick exists, which is the case only in the card
		// layouts.
		if (holder.tv_card_nick != null) {
			if(!TextUtils.isEmpty(customerName)){
				holder.tv_card_nick.setText(customerName);
			}else{
				if(!TextUtils.isEmpty(user.getNick()))
					holder.tv_card_nick.setText(user.getNick());
				else
					holder.tv_card_nick.setText(user.getMobile());
			}
						
			if (user.getAvatorUrl() != null) {
				try {
					// Same cache key scheme as the row heads: "th" plus the file name after the
					// last '/'. On a miss, the task shows the default avatar until it loads.
					String imagename = user.getAvatorUrl().substring(
							user.getAvatorUrl().lastIndexOf("/") + 1,
							user.getAvatorUrl().length());
					Bitmap bitmap = AvatorUtils.getAvatorCache().get(
							"th" + imagename);
					if (bitmap != null){
						holder.iv_card_avator.setImageBitmap(bitmap);
					}else{
						new AvatarImageLoadAsyncTask(holder.iv_card_avator,
								user.getUsername(), user.getAvatorUrl(),
								imagename).execute();
					}
				} catch (Exception e) {
				}
			}
			
			holder.tv_card_mobile.setText(user.getMobile());

			holder.ll_card.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying) {
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					}
					// Tapping a received card sends the read receipt and opens the details for
					// result 22. A sent card opens the details only; a card that cannot be read opens none.
					if(message.direct == Direct.RECEIVE){
						try {
							// isAcked is set before the call, so a failing receipt is printed and
							// not retried by later taps.
							message.isAcked = true;
							EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						
						if (readable)
							activity.startActivityForResult(new Intent(activity,
								ContactDetailsActivity.class).putExtra(
								"usercard",usercard).putExtra("receive", true),ChatActivity.REQUEST_CODE_CARD_DETAILS);
					}else if (readable){
						activity.startActivity(new Intent(activity,
								ContactDetailsActivity.class).putExtra(
								"usercard",usercard));
					}
				}
			});

			// Both directions pass MESSAGE_TYPE_SEND_CARD_CONTEXT as the type instead of a Type
			// ordinal, so ContextMenu can tell card rows from plain text rows.
			holder.ll_card.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying) {
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					}
					EMLog.i(TAG, message.toString());
					activity.startActivityForResult(
							(new Intent(activity, ContextMenu.class)).putExtra(
									"position", position).putExtra("type",
									MESSAGE_TYPE_SEND_CARD_CONTEXT),
							ChatActivity.REQUEST_CODE_CONTEXT_MENU);
					return true;
				}
			});
		
			if (message.direct == Direct.SEND) {
				switch (message.status) {
				case SUCCESS:
						holder.pb.setVisibility(View.GONE);
						holder.staus_iv.setVisibility(View.GONE);
						break;
					case FAIL:
						holder.pb.setVisibility(View.GONE);
						if(!message.isAcked)
							holder.staus_iv.setVisibility(View.VISIBLE);
						else
							holder.staus_iv.setVisibility(View.GONE);
						break;
					case INPROGRESS:
						break;
					default:
						sendMsgInBackground(message, holder);
					}
			}
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so OK is the only way to close it. For a received message,
	 * OK removes the message from the conversation and the database and refreshes the list before
	 * it sends the read receipt. A sent message's dialog just closes.
	 */
	private void showReadedDestoryTextDialog(Spannable span, final EMMessage message){
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
		builder.setMessage(span);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// 已读的阅后即焚消息删除后发送已读回执
					if(message.direct == EMMessage.Direct.RECEIVE){
						conversation.removeMessage(message.getMsgId());
						EMChatDB.getInstance().deleteMessage(message.getMsgId());
						notifyDataSetChanged();
						// If the receipt throws, the message is already gone and the exception is
						// only printed.
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());	
					}
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * Shows the spinner and hands the message to EMChatManager. Both success and error go to
	 * updateSendedView, which chooses the views from the final message.status rather than from the
	 * callback that fired.
	 */
	public void sendMsgInBackground(final EMMessage message,
			final ViewHolder holder) {
		holder.staus_iv.setVisibility(View.GONE);
		holder.pb.setVisibility(View.VISIBLE);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				updateSendedView(message, holder);
			}

			@Override
			public void onError(int code, String error) {
				updateSendedView(message, holder);
			}

			@Override
			public void onProgress(int progress, String status) {

			}

		});
	}

	/**
	 * Replaces the body's download callback. On success it refreshes the whole list, so the row
	 * rebinds from the completed message. On error it hides the spinner and enables it again.
	 * Progress reports are ignored.
	 */
	private void showDownloadImageProgress(final EMMessage message,
			final ViewHolder holder) {
		System.err.println("!!! show download image progress");
		final ImageMessageBody msgbody = (ImageMessageBody) message.getBody();
		msgbody.setDownloadCallback(new EMCallBack() {

			@Override
			public void onSuccess() {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.pb.setVisibility(View.GONE);
						holder.tv.setVisibility(View.GONE);
						holder.pb.setEnabled(false);
						notifyDataSetChanged();
					
					}
				});
			}

			@Override
			public void onError(int code, String message) {
				SMTLog.e(TAG, "downloaded image error:"+message);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.pb.setVisibility(View.GONE);
						holder.pb.setEnabled(true);
					}
				});
			}

			@Override
			public void onProgress(final int progress, String status) {

			}

		});
	}

	/**
	 * Starts an image send with the spinner visible. The callbacks update this holder directly on
	 * the UI thread, and the error path shows the resend icon and a failure toast. An exception
	 * while starting is only printed.
	 */
	private void sendPictureMessage(final EMMessage message,
			final ViewHolder holder) {
		try {
			message.getTo();
			holder.staus_iv.setVisibility(View.GONE);
			holder.pb.setVisibility(View.VISIBLE);
			if (holder.tv != null)
				holder.tv.setVisibility(View.GONE);

			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onSuccess() {
					Log.d(TAG, "send image message successfully");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.pb.setVisibility(View.GONE);
							if (holder.tv != null)
								holder.tv.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onError(int code, String error) {
					SMTLog.e(TAG, "error sending image message. error code:" + code
							+ " msg:" + error);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.pb.setVisibility(View.GONE);
							if (holder.tv != null)
								holder.tv.setVisibility(View.GONE);
							holder.staus_iv.setVisibility(View.VISIBLE);
							Toast.makeText(
									activity,
									activity.getString(R.string.send_fail)
											+ activity
													.getString(R.string.login_failuer_toast),
									Toast.LENGTH_SHORT).show();

						}
					});

				}

				@Override
				public void onProgress(int progress, String status) {

				}
			});
			SMTLog.d(TAG, "senting image msg:" + message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread. Any status other than SUCCESS or FAIL only hides the spinner.
	 */
	private void updateSendedView(final EMMessage message,
			final ViewHolder holder) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				holder.pb.setVisibility(View.GONE);
				if (message.status == EMMessage.Status.SUCCESS) {
					holder.pb.setVisibility(View.GONE);
					holder.staus_iv.setVisibility(View.GONE);
				} else if (message.status == EMMessage.Status.FAIL) {
					holder.pb.setVisibility(View.GONE);
					holder.staus_iv.setVisibility(View.VISIBLE);
					Toast.makeText(
							activity,
							activity.getString(R.string.send_fail)
									+ activity
											.getString(R.string.login_failuer_toast),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Row views cached in convertView's tag, so findViewById runs only when a row is built. type
	 * and direction record what the row was built for, and getView compares them before reuse.
	 * Fields that the row's layout lacks stay null.
	 */
	public static class ViewHolder {
		ImageView iv;
		ImageView head_iv;
		TextView tv;
		ProgressBar pb;
		ImageView staus_iv;
		TextView size;
		EMMessage.Type type;
		TextView tv_userId;
		ImageView playBtn;
		TextView timeLength;
		LinearLayout container_status_btn;
		EMMessage.Direct direct;
		ImageView iv_read_status;
		ImageView header_border;
		ImageView iv_card_avator;
		TextView tv_card_nick;
		TextView tv_card_mobile;
		LinearLayout ll_card;
		TextView tip_sensitive;
		TextView tv_ack;
		LinearLayout row_container;
		RelativeLayout rl_readedDestoryLayout;
		ImageView iv_readed_destory_tag;
		SeekBar seekBar;
	}

	/**
	 * At most one running countdown per message id. startReadedDestoryTimer adds entries, and
	 * cancleReadedDestoryTimer and removeDestroyMsg remove them.
	 */
	Map<String, ReadedDestoryTimer> readedDestoryMap = new HashMap<String, ReadedDestoryTimer>();
	/**
	 * One VoicePlayClickListener per received voice message, reused on rebind so the listener
	 * follows its message across recycled rows. removeDestroyMsg removes the entry.
	 */
	Map<String, VoicePlayClickListener> listeners = new HashMap<String, VoicePlayClickListener>();
	
	/**
	 * Order: send the read receipt, slide the row out when one is given, drop the message from the
	 * conversation and refresh, forget its timer and voice listener, then delete it from the
	 * database on a separate thread.
	 */
	public void removeDestroyMsg(final EMMessage message, LinearLayout rowContainer){
		//发消息已读回执
		try {
			EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
		} catch (EaseMobException e) {
			e.printStackTrace();
		}
		
		//动画
		if (rowContainer != null) {
			// The slide-out plays on the row while the refresh below already rebinds the list.
			Animation animation = AnimationUtils.loadAnimation(rowContainer.getContext(), R.anim.slide_out_to_left_long_duration);
			rowContainer.startAnimation(animation);
		}
		
		//删除消息
		conversation.removeMessage(message.getMsgId());
		notifyDataSetChanged();
		readedDestoryMap.remove(message.getMsgId());
		listeners.remove(message.getMsgId());
		// The database delete runs on a new thread. The conversation has already dropped the
		// message, so the list does not wait for it.
		new Thread(new Runnable() {
			public void run() {
				EMChatDB.getInstance().deleteMessage(message.getMsgId());
			}
		}).start();
	}
	
	/**
	 * Does nothing for an id with no timer. Otherwise it cancels the CountDownTimer, so no further
	 * ticks or onFinish arrive, and removes it from the map.
	 */
	public void cancleReadedDestoryTimer(String msgId){
		if(readedDestoryMap.get(msgId) != null){
			readedDestoryMap.get(msgId).cancel();
			readedDestoryMap.remove(msgId);
		}
	}
	
	/**
	 * put replaces any earlier entry without cancelling it, so each caller here cancels first. The
	 * countdown ticks every 200 ms for progress ms and needs a non-null seekBar in the holder.
	 */
	public void startReadedDestoryTimer(EMMessage message, ViewHolder holder, int progress){
		holder.seekBar.setVisibility(View.VISIBLE);
		
		ReadedDestoryTimer destoryTimer = new ReadedDestoryTimer(holder.row_container, holder.seekBar, message, progress, 200);
		readedDestoryMap.put(message.getMsgId(), destoryTimer);
		destoryTimer.start();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The purge runs before super, so the list observes the shortened conversation in this
		// same refresh.
		checkDestroyAckMsg();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Collects the messages first and removes them after the loop, because removing from
	 * getAllMessages() inside a for-each would throw ConcurrentModificationException. Each
	 * database delete happens during the scan.
	 */
	public void checkDestroyAckMsg(){
		List<EMMessage> delList = new ArrayList<EMMessage>();
		for(EMMessage msg : conversation.getAllMessages()){
			if(msg.getBooleanAttribute("isReadedDestoryMsg", false)){
				if(msg.isAcked){
					delList.add(msg);
					EMChatManager.getInstance().deleteMsgFromDb(msg);
				}
			}
		}
		
		conversation.getAllMessages().removeAll(delList);
		delList.clear();
	}

	/**
	 * Counts down from the remaining milliseconds. Each tick stores the time left in
	 * "destoryInTime", so a rebind or the image viewer can resume from it. It moves the bar only
	 * while the bar's tag still equals this message id. Example: started at 9000 ms with a 200 ms
	 * interval, the progress steps down from about 9000 on a maximum of 15000.
	 */
	class ReadedDestoryTimer extends CountDownTimer {
		private SeekBar seekBar;
		private EMMessage message;
		private LinearLayout rowContainer;

		public ReadedDestoryTimer(LinearLayout rowContainer, SeekBar seekBar, EMMessage message, long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.seekBar = seekBar;
			this.message = message;
			this.rowContainer = rowContainer;
			// The maximum is always the full 15 s, so a resumed countdown shows a bar that is
			// already partly drained.
			if(this.seekBar != null)
				seekBar.setMax(MAX_DESDROY_TIME);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(seekBar != null){
				if(message.getMsgId().equals(seekBar.getTag()))
					seekBar.setProgress((int)millisUntilFinished);
				// The remaining time is stored only when a SeekBar exists.
				message.setAttribute("destoryInTime", (int)millisUntilFinished);
			}
		
		}

		@Override
		public void onFinish() {
			// Zero marks the countdown as done. With no SeekBar, neither the reset nor the removal
			// happens. A row that shows another message by now keeps its bar and is not animated.
			if(seekBar != null){
				boolean shown = message.getMsgId().equals(seekBar.getTag());
				if(shown)
					seekBar.setVisibility(View.INVISIBLE);
				message.setAttribute("destoryInTime", 0);
				removeDestroyMsg(message, shown ? rowContainer : null);
			}
		}

	}

	/**
	 * Sends the read receipt for a received location on the first tap. If the call throws, isAcked
	 * is set back to false, so a later tap tries again. Then it opens the map activity with
	 * latitude, longitude and address.
	 */
	class MapClickListener implements OnClickListener {

		LatLng location;
		String address;
		EMMessage message;

		public MapClickListener(LatLng loc, String address, EMMessage message) {
			location = loc;
			this.address = address;
			this.message = message;
		}

		@Override
		public void onClick(View v) {
			if ( VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying) {
				// 停止语音播放
				VoicePlayClickListener.currentPlayListener.stopPlayVoice();
			}
			if(message.direct == EMMessage.Direct.RECEIVE){
				try {
					if(!message.isAcked){
						message.isAcked = true;
						SMTLog.e("###", "location is ack message");
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
					}
				} catch (Exception e) {
					message.isAcked = false;
				}
			}
			
			// The Intent is built with the static ChatActivity.activityInstance but started
			// through the adapter's activity.
			Intent intent = new Intent(ChatActivity.activityInstance,
					BaiduMapActivity.class);

			intent.putExtra("latitude", location.latitude);
			intent.putExtra("longitude", location.longitude);
			intent.putExtra("address", address);
			activity.startActivity(intent);
		}

	}

	/**
	 * Loads an avatar off the UI thread. It tries the thumbnail file for imageName first, then the
	 * downloaded file for the user and URL, and returns null when neither exists. onPreExecute
	 * shows the default avatar first so the view never keeps a stale image while loading.
	 */
	public class AvatarImageLoadAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		ImageView avatar;
		String userName;
		String remotePath;
		String imageName;

		AvatarImageLoadAsyncTask(ImageView avatar, String userName,
				String remotePath, String imageName) {
			this.avatar = avatar;
			this.userName = userName;
			this.remotePath = remotePath;
			this.imageName = imageName;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			avatar.setImageResource(R.drawable.default_avatar);
		};

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bp = null;
			try {
				File file = UserUtil.getThumbAvatorPath(imageName);
				if (!file.exists()) {
					String localFilePath = BusinesslinkApplication
							.getInstance().getDownloadedImagePath(userName,
									remotePath);

					file = new File(localFilePath);
					if (file.exists()) {

					} else {
						return null;
					}
				}
				// Decoded with 80 by 80 as the target size, then turned into a rounded-corner
				// copy.
				bp = ImageUtils.decodeScaleImage(file.getAbsolutePath(), 80, 80);
				if (bp != null) {
					Bitmap tempBp = ImageUtils.getRoundedCornerBitmap(bp);
					// The decoded bitmap is recycled and replaced by the result of
					// getRoundedCornerBitmap.
					bp.recycle();
					bp = tempBp;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				avatar.setImageBitmap(result);
				// Caching under "th" plus imageName lets setUserHeadIcon and card rows skip this
				// task on later binds.
				AvatorUtils.getAvatorCache().put("th" + imageName, result);
			} else {
				avatar.setImageResource(R.drawable.default_avatar);
			}

		}
	}
	
	// stop play voice 
	private void stopVoicePlayer(){
		// Same check that several listeners repeat inline: playback is stopped only when a current
		// listener exists and ChatActivity reports that a clip is playing.
		if(VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying){
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
	}
	
}
