/*
 * Shows an incoming VoIP call whose media is decrypted through a key card API, and logs the call
 * in the local call history. On create it reads the caller and call id from the intent extras,
 * registers a decrypting data callback for that call and binds the views. A background thread then
 * inserts a call record keyed by a generated id. The base class delivers answer and release
 * events, and only events for the current call id are acted on: answer starts the timer, and
 * release shows a finished state and closes after three seconds. Hanging up rejects an unanswered
 * call or releases a connected one. Every end path updates the same record with a stop time and
 * duration, and the isConnect flag picks the path.
 */
package com.almefen.voip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.Splash;
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.fragment.RecentCallsFragment;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.util.Log4Util;
import com.hisun.phone.core.voice.util.VoiceUtil;
import com.quatetix.smt.exception.SMTException;
import com.ixsarex.util.ImageUtils;

import java.io.File;

public class CallInActivity extends AudioVideoCallActivity implements View.OnClickListener
{
	
	private boolean isSwingCarded;
	private String mVoipAccount;
	private String mCurrentCallId;
	private String mPhoneNumber;
	private TextView mVtalkName;
	private TextView mVtalkNumber;
	private TextView mCallStateTips;
	private TextView mVideoTopTips;
	private Button mVHangUp;
	private TextView mCallStatus;
	ImageView imgView;
	private AnimationDrawable _animaition;
	private Chronometer mChronometer;
	private String mNickName;
	private static final String KEY_NAME = "nickname";
	private static final String KEY_TEL = "tel";
	private int status = 0;
	Intent currIntent;
	/**
	 * Generated once in onCreate; the insert and every later update of the call record use it as
	 * the record key.
	 */
	private  String uniqueID ="";
	private long startCallTime = 0;
	/**
	 * Static, so it is shared across instances; callHandup reads it to decide whether to post a
	 * missed-call notification, and the insert thread resets it to false.
	 */
	public static boolean playboolean =false;
	
	/**
	 * Writes the initial record as an active call of type 2 with status 0, duration "0" and both
	 * times equal to startCallTime; callHandup later overwrites the stop time and duration under
	 * the same uniqueID.
	 */
	Runnable insertCallIn = new Runnable()
	{
		
		@Override
		public void run()
		{
			try
			{
				CallRecordEntity entity = new CallRecordEntity();
				entity.ID=uniqueID;
				entity.USER_ID = EMUserManager.getInstance().getCurrentUserName();
				entity.OTHER_PHONE = mVoipAccount;
				entity.ACTIVE = true;
				entity.CALL_STATUS = 0;
				entity.CALL_TYPE = 2;
				entity.DURATION = "0";
				entity.START_TIME =String.valueOf(startCallTime);
				entity.STOP_TIME = String.valueOf(startCallTime);
				BusinessLinkDB.insertCallRecord(CallInActivity.this, entity);
				CallInActivity.playboolean = false;
			}
			catch (Exception e)
			{
				Log.e(CallOutActivity.class.getSimpleName(), e.getMessage());
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isSwingCarded=false;
		this.isIncomingCall = true;
		 uniqueID= CommonUtils.getUniqueID();
		currIntent = getIntent();
		initialize(currIntent);
		initResourceRefs();
		// Set before the insert thread starts so the record gets the real start time; callHandup
		// also subtracts it to get the duration.
		startCallTime = System.currentTimeMillis();
		new Thread(insertCallIn).start();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A new call intent is handled only while no call is connected; during a live call it is
		// ignored. Otherwise the pending delayed finish is cancelled, the new intent's caller and
		// call id replace the current ones and the views are bound again and show them.
		if (!this.isConnect)
		{
			// Removes the delayed finish posted by finishCalling, so an activity in its
			// three-second closing state is not closed under the new call.
			if (getCallHandler() != null)
				getCallHandler().removeCallbacks(finish);
			releaseCurrCall(false);
			currIntent = intent;
			initialize(currIntent);
			initResourceRefs();
		}
	}
	
	private void initResourceRefs()
	{
		// Starts every bound screen in the ringing state, which makes hang-up take the reject path
		// until initCallHold sets the flag.
		this.isConnect = false;
		setContentView(R.layout.call_swing_card);
		
		this.mCallStateTips = (TextView) findViewById(R.id.layout_callin_duration);
		
		this.mCallMute = (ImageView) findViewById(R.id.layout_callin_mute);
		this.mCallHandFree = (ImageView) findViewById(R.id.layout_callin_handfree);
		this.mVHangUp = (Button) findViewById(R.id.layout_call_reject);
		this.mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
		this.mVtalkName.setVisibility(View.VISIBLE);
		this.mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
		this.mCallStatus = (TextView) findViewById(R.id.call_status);
		this.imgView = (ImageView) findViewById(R.id.swing_card);
		
		this.mCallMute.setOnClickListener(this);
		this.mCallHandFree.setOnClickListener(this);
		this.mVHangUp.setOnClickListener(this);
		// These must follow the findViewById calls, because they write into the views just bound;
		// with an empty caller both leave the views as the layout defines them.
		setDisplayNameNumber();
		setCallPhoto();
		this.mCallStateTips.setText("把密钥卡放入对应的感应区开始接听");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The animation field is started only when non-null, so with no drawable assigned this
		// does nothing.
		if (_animaition != null)
		{
			_animaition.start();
		}
	}
	
	private void setDisplayNameNumber()
	{
		if (!TextUtils.isEmpty(mVoipAccount))
		{
			this.mVtalkNumber.setText(mVoipAccount);
		}
	}
	
	private void setCallPhoto()
	{
		if (!TextUtils.isEmpty(mVoipAccount))
		{
			EMUser user = EMUserManager.getInstance().getUserByName(mVoipAccount);
			if (user!=null&&!TextUtils.isEmpty(user.getAvatorUrl()))
			{
				// Keeps the part after the last slash, e.g. "a/b/face.png" becomes "face.png";
				// with no slash lastIndexOf gives -1, so the whole string is kept. The cache key
				// then becomes "thface.png".
				final String imagename = user.getAvatorUrl().substring(
						user.getAvatorUrl().lastIndexOf("/") + 1,
						user.getAvatorUrl().length());
				Bitmap bitmap = AvatorUtils.getAvatorCache()
						.get("th" + imagename);
				if (bitmap == null)
				{
					// Load the rounded thumbnail from disk and cache it
					AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>()
					{
						
						@Override
						protected void onPreExecute()
						{
							super.onPreExecute();
							imgView.setImageResource(R.drawable.default_avatar);
						}
						
						@Override
						protected Bitmap doInBackground(Void... params)
						{
							Bitmap photo;
							Bitmap bitmap;
							File file = UserUtil.getThumbAvatorPath(imagename);
							// A missing file or an undecodable one both yield null, and
							// onPostExecute then shows the default avatar without caching
							// anything.
							if (!file.exists())
							{
								bitmap = null;
							}
							else
							{
								photo = BitmapFactory.decodeFile(file
										.getAbsolutePath());
								if (photo != null)
								{
									Bitmap roundPhoto = ImageUtils
											.getRoundedCornerBitmap(photo);
									// The source bitmap is recycled once the rounded copy exists,
									// so only the rounded one stays in memory and in the cache.
									photo.recycle();
									bitmap = roundPhoto;
								}
								else
								{
									bitmap = photo;
								}
								
							}
							return bitmap;
						}
						
						@Override
						protected void onPostExecute(Bitmap result)
						{
							if (result != null)
							{
								imgView.setImageBitmap(result);
								AvatorUtils.getAvatorCache()
										.put("th" + imagename, result);
							}
							else
							{
								imgView.setImageResource(R.drawable.default_avatar);
							}
						}
					};
					// executeOnExecutor exists only from API 11, so older systems fall back to
					// plain execute.
					if (Build.VERSION.SDK_INT > 10)
					{
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						asyncTask.execute();
					}
				}
				else
				{
					imgView.setImageBitmap(bitmap);
				}
			}
			else
			{
				imgView.setImageResource(R.drawable.default_avatar);
			}
		}
		
	}
	
	private void initialize(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			// A missing bundle ends the activity, but onCreate still goes on to bind views with no
			// caller, and the guards in setDisplayNameNumber and setCallPhoto cope with that.
			this.finish();
		}
		else
		{
			this.mVoipAccount = bundle.getString("com.ccp.phone.caller");
			this.mCurrentCallId = bundle.getString("com.ccp.phone.callid");
			if (this.mVoipAccount == null || this.mCurrentCallId == null)
			{
				this.finish();
				return;
			}
			String[] exterInfo = bundle
					.getStringArray("com.ccp.phone.remote");
			if (exterInfo != null && exterInfo.length > 0)
			{
				// Entries are matched by prefix, and the value is taken with getLastwords using
				// "=" as separator; a later entry with the same key overwrites an earlier one.
				for (String keyValue : exterInfo)
				{
					if (keyValue.startsWith(KEY_TEL))
					{
						mPhoneNumber = VoiceUtil.getLastwords(keyValue, "=");
					}
					else if (keyValue.startsWith(KEY_NAME))
					{
						mNickName = VoiceUtil.getLastwords(keyValue, "=");
					}
				}
			}
			if (checkeDeviceHelper())
			{
				// Decrypt the call's media data through the key card API
				this.getDeviceHelper().setProcessDataEnabled(mCurrentCallId,
						true, new OnVoIPListener.OnCallProcessDataListener()
						{
							@Override
							public byte[] onCallProcessData(byte[] data,
									int transDirection)
							{
								byte[] decrypted = null;
								try
								{
									decrypted = ((BusinesslinkApplication)getApplication()).getSMTApi().SMT_Decrypt(data);
								}
								catch (SMTException e)
								{
									System.out.println("###:"+ e.getMessage() +"code:"+e.getErrCode()+",msg:"+e.getErrMsg());
									e.printStackTrace();
								}
								// When SMT_Decrypt throws, the exception is printed and null is
								// returned for that data block.
								return decrypted;
							}
						});
			}
		}
	}
	
	public void initCallHold()
	{
		Log4Util.d(
				CCPHelper.DEMO_TAG,
				"[CallInActivity] initCallHold.收到呼叫连接，初始化通话界面.");
		// From here on, hang-up releases rather than rejects, and onNewIntent no longer replaces
		// the call.
		this.isConnect = true;
		
		this.initCallTools();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.layout_call_reject:
				// The status is passed to callHandup along with the hang-up.
				status = 1;
				doHandUpReleaseCall();
				break;
			
			case R.id.layout_callin_mute:
				setMuteUI();
				break;
			case R.id.layout_callin_handfree:
				sethandfreeUI();
				break;
		}
	}
	
	@Override
	protected void doHandUpReleaseCall()
	{
		super.doHandUpReleaseCall();
		callHandup(status);
		try
		{
			// A connected call is only released here, and the screen stays open until
			// onCallReleased runs finishCalling. An unanswered call is rejected with code 6 and
			// the activity closes at once. Any exception is printed and swallowed.
			if (this.isConnect)
			{
				if (checkeDeviceHelper()
						&& mCurrentCallId != null)
				{
					this.getDeviceHelper().releaseCall(mCurrentCallId);
				}
			}
			else
			{
				if (checkeDeviceHelper()
						&& mCurrentCallId != null)
				{
					this.getDeviceHelper().rejectCall(mCurrentCallId, 6);
				}
				this.finish();
			}
			Log4Util.d(CCPHelper.DEMO_TAG,
					"[CallInActivity] call stop isConnect: "
							+ isConnect);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void callHandup(final int status)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				
				try
				{
					// Duration is stored in milliseconds as text, e.g. start 1000 and stop 46000
					// give "45000". Both doHandUpReleaseCall and finishCalling call this, so the
					// last update to run sets the stored values.
					long stopTime = System.currentTimeMillis();
					BusinessLinkDB.updateCallRecord(CallInActivity.this, uniqueID, String.valueOf(stopTime), String
						.valueOf(stopTime - startCallTime));
					if(playboolean){
						// The notification shows the name unless it equals the unknown-user
						// string, in which case it shows the number.
						String tempName = mVtalkName.getText().toString()
								.trim();
						String displayNumber = mVtalkNumber.getText()
								.toString().trim();
						CCPNotificationManager.sendMissedCallNotification(
								getInstance(),
								getInstance().getString(
										R.string.status_missed_call),
								!(getInstance().getString(
										R.string.voip_unknown_user)
										.equals(tempName)) ? tempName : displayNumber,
								Splash.class);
					}
				}
				catch (Exception e)
				{
					Log.e(CallOutActivity.class.getSimpleName(), e.getMessage());
				}
			}
		}.start();
	}
	
	@Override
	protected void onDestroy()
	{
		// The recent-calls listener is told first so the list can reload the record that this
		// activity's threads wrote.
		RecentCallsFragment.callRecordListener.callRecordChanged();
		releaseCurrCall(true);
		super.onDestroy();
	}
	
	private void releaseCurrCall(boolean releaseAll)
	{
		this.currIntent = null;
		
		// Only a full release on destroy drops the call handler; onNewIntent passes false so the
		// handler stays usable for the next call.
		if (getCallHandler() != null && releaseAll)
			setCallHandler(null);
		
		this.mCallMute = null;
		this.mCallHandFree = null;
		this.mVHangUp = null;
		this.mCallStateTips = null;
		
		this.mVtalkName = null;
		this.mVtalkNumber = null;
		
		if (this.checkeDeviceHelper())
		{
			// Mute and loudspeaker are switched off on the device only when they are on; e.g. with
			// isMute true, setMute(false) is called.
			if(isMute ){
				getDeviceHelper().setMute(!isMute);
			}
			if(isHandsfree){
				getDeviceHelper().enableLoudsSpeaker(!isHandsfree);
			}
			if (TextUtils.isEmpty(this.mCurrentCallId))
			{
			}
		}
		this.mPhoneNumber = null;
	}

	private void finishCalling()
	{
		callHandup(status);
		try
		{
			// When connected, the timer stops, the finish text shows, the buttons are disabled
			// with their icons reset, and finish is posted after 3000 ms. Otherwise the activity
			// closes immediately.
			if (isConnect)
			{
				mChronometer.stop();
				mCallStateTips.setVisibility(View.VISIBLE);
				isConnect = false;
				mChronometer.setVisibility(View.GONE);
				this.mCallStateTips.setText(R.string.voip_calling_finish);
				mCallHandFree.setClickable(false);
				mCallMute.setClickable(false);
				mVHangUp.setClickable(false);
				this.mCallHandFree
						.setImageResource(R.drawable.icon_speaker_normal);
				this.mCallMute.setImageResource(R.drawable.icon_mute_normal);
				this.getCallHandler().postDelayed(finish, 3000L);
			}
			else
			{
				this.finish();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first back press is consumed so the call screen cannot be left with back; repeated
		// key events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCallAnswered(String callid)
	{
		super.onCallAnswered(callid);
		Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] voip on call answered!!");
		if (callid != null && callid.equals(this.mCurrentCallId))
		{
			// Re-reads the extras from currIntent, which registers the decrypting callback again,
			// before the connected state and tools are set up.
			initialize(currIntent);
			initCallHold();
			this.mChronometer = (Chronometer) findViewById(R.id.chronometer);
			// Using the current elapsedRealtime as base makes the chronometer count from zero at
			// the moment of answering.
			this.mChronometer.setBase(SystemClock.elapsedRealtime());
			this.mChronometer.setVisibility(View.VISIBLE);
			this.mChronometer.start();
		}
	}
	
	@Override
	protected void onCallReleased(String callid)
	{
		super.onCallReleased(callid);
		Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] voip on call released!!");
		// A release for any other call id is ignored, and exceptions from finishCalling are
		// printed rather than propagated.
		if (callid != null)
		{
			try
			{
				if (callid.equals(this.mCurrentCallId))
				{
					this.finishCalling();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Held as a field so finishCalling can post it and onNewIntent can remove the same instance.
	 */
	final Runnable finish = new Runnable()
	{
		@Override
		public void run()
		{
			CallInActivity.this.finish();
		}
	};
	/**
	 * This and the empty hooks below are not used to build the screen; initResourceRefs sets the
	 * layout and binds the views itself.
	 */
	@Override
	protected int getContentViewID()
	{
		return 0;
	}
	@Override
	protected void findViewById()
	{
		
	}
	@Override
	protected void setUpView()
	{
		
	}
	@Override
	protected void onClickEvent(View view)
	{
		
	}
	@Override
	protected void loadAndShowData()
	{
		
	}
}
