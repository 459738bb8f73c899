/*
 * Runs the screen for an outgoing voice call. onCreate reads the mode ("voip_talk" or
 * "direct_talk") and the target from the intent extras, fills in the name, number and avatar, and
 * writes a pending call record on a background thread. It then places the call through the device
 * helper and keeps the returned id. The inherited call callbacks change the status text and the
 * chronometer only when their id equals mCurrentCallId, and they update the same record, keyed by
 * uniqueID. A failure is matched by reason to a message, a PlayRawMedia tone and either a delayed
 * finish or a finish when the tone ends. Hang-up, onDestroy and shutDown release the call, stop
 * tones and the countdown, and reset mute and speaker.
 */
package com.almefen.voip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.fragment.RecentCallsFragment;
import com.easemob.businesslink.manager.BussinessLinekManager;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.UserUtil;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.util.Log4Util;
import com.hisun.phone.core.voice.util.VoiceUtil;
import com.ixsarex.util.ImageUtils;

import java.io.File;

/**
 * @Description: 拨打电话界面
 */
public class CallOutForSDCardActivity extends AudioVideoCallActivity implements View.OnClickListener {
    /**
     * Shows the contact's note, nick or account. It is made visible only when the VoIP account
     * matches a known user.
     */
    private TextView mVtalkName;
    private TextView mVtalkNumber;
    /**
     * Status line for the connect, wait, refuse and failure texts. onCallAnswered empties it.
     */
    private TextView mCallStateTips;
    private Button mVHangUp;

    /**
     * Started from zero when the call is answered and hidden again when the call ends.
     */
    private Chronometer mChronometer;

    /** 区别是 Direct Dial 拔打还是VoIP呼叫 Type: direct_talk, voip_talk */
    private String mType = "";
    /** VoIP 帐号 */
    private String mVoipAccount;
    /** 直拨号码 */
    private String mPhoneNumber;
    /** 当前呼叫CallID */
    private String mCurrentCallId;

    /** 是否关闭界面 */
    private boolean isShutDown = false;

    private ProgressDialog dialog;

    ImageView imgView;
    /**
     * Key of this call's record. initResourceRefs creates it before the insert thread starts, and
     * callAnswer and callHandup reuse it, so all three touch the same row.
     */
    private String uniqueID = "";
    /**
     * Wall-clock milliseconds, set in onCreate just before the insert thread reads it. It is the
     * start time of the record and the base for the duration in callHandup.
     */
    private long startCallTime = 0;

    AudioManager am;
    /**
     * Tone player for the failure branches. Hang-up and onDestroy release it and set it to null.
     */
    PlayRawMedia playRawMedia = null;

    /**
     * Set in setCallPhoto to the VoIP account, or to the direct number when the account is empty.
     * It is also the number the auto-switch fallback dials.
     */
    private String account;
    /** 是否已接听 */
    private boolean isOnCallAnswer;

    /**
     * The five-second countdown before the fallback dial. Hang-up and onDestroy cancel it, so its
     * onFinish never runs once the screen is closed that way.
     */
    CountDownTimer timer;
    /**
     * Writes the first version of the record: status 0, type 1, duration "0", and start and stop
     * both equal to startCallTime. A direct dial leaves mVoipAccount null, so no row is written
     * for it.
     */
    Runnable insertCall = new Runnable() {
        @Override
        public void run() {
            try {
                CallRecordEntity entity = new CallRecordEntity();
                entity.ID = uniqueID;
                entity.USER_ID = EMUserManager.getInstance().getCurrentUserName();
                entity.OTHER_USER_NAME = mVoipAccount;
                entity.OTHER_PHONE = mVoipAccount;
                entity.ACTIVE = true;
                entity.CALL_STATUS = 0;
                // 拨打电话
                entity.CALL_TYPE = 1;
                entity.DURATION = "0"; // 通话时长
                entity.START_TIME = String.valueOf(startCallTime);
                entity.STOP_TIME = String.valueOf(startCallTime);

                if (!TextUtils.isEmpty(mVoipAccount)) {
                    BusinessLinkDB.insertCallRecord(CallOutForSDCardActivity.this, entity);
                }
            } catch (Exception e) {
                Log.e(CallOutForSDCardActivity.class.getSimpleName(), e.getMessage());
            }
        }
    };
    /** 是否激活来电 */
    boolean isCallPause = false;
    /**
     * Held in one field so the failure branches can cancel the 3 s delayed finish with
     * removeCallbacks and close on tone completion instead.
     */
    final Runnable finish = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Layout with the mute, speaker and reject controls, the chronometer and the avatar view bound
     * in initResourceRefs.
     */
    @Override
    protected int getContentViewID() {
        return R.layout.call_out_sd;
    }

    /**
     * Left empty: views are bound in initResourceRefs, and clicks arrive through onClick.
     */
    @Override
    protected void findViewById() {
    }

    @Override
    protected void setUpView() {

    }

    /**
     * Unused; the buttons register this activity as their OnClickListener.
     */
    @Override
    protected void onClickEvent(View view) {
    }

    /**
     * The order matters. Views are bound before initialize writes into them, setCallPhoto needs
     * mVoipAccount or mPhoneNumber from initialize, and startCallTime is set before the insert
     * thread reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registReceiver();
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Clears the inherited incoming-call flag, because this screen only places calls.
        isIncomingCall = false;
        initResourceRefs();
        initialize();
        setCallPhoto();
        // 启动线程 保存通话记录
        startCallTime = System.currentTimeMillis();
        // Runs the insert off the UI thread while initCall dials, so the row may land after the
        // call has started.
        new Thread(insertCall).start();
        initCall();
    }

    /**
     * initialize Resource Refs
     */
    private void initResourceRefs() {
    	 mCallMute = (ImageView)findViewById(R.id.layout_callin_mute);
         mCallHandFree = (ImageView)findViewById(R.id.layout_callin_handfree);
         mVHangUp = (Button)findViewById(R.id.layout_call_reject);
         mCallStateTips = (TextView)findViewById(R.id.layout_callin_duration);
         mVtalkName = (TextView)findViewById(R.id.layout_callin_name);
         mChronometer = (Chronometer)findViewById(R.id.chronometer);
         mVtalkNumber = (TextView)findViewById(R.id.layout_callin_number);

        imgView = (ImageView) findViewById(R.id.swing_card);

        mCallMute.setOnClickListener(this);
        mCallHandFree.setOnClickListener(this);
        mVHangUp.setOnClickListener(this);
        // A new record key is created for each screen instance, so each call gets its own row.
        uniqueID = CommonUtils.getUniqueID();
        // onCallAnswered(callid)方法里面设置可用
        mCallHandFree.setEnabled(false);
        mCallMute.setEnabled(false);
    }

    /**
     * @Method: initialize
     * @Description: 初始化数据
     */
    private void initialize() {
        // Both modes read the target from the same "VoIPInput" extra. Only voip_talk looks up a
        // contact for the name label.
        Intent intent = getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle == null){
                finish();
            }else{
                //获取VoIP帐号或者直拨号码
                mType = bundle.getString("mode");
                // Any mode other than voip_talk is handled here as a phone number. initCall then
                // closes the screen for modes other than direct_talk.
                if(mType.equals("voip_talk")){
                    //VoIP通话
                    mVoipAccount = bundle.getString("VoIPInput");
                    if(mVoipAccount == null){
                        finish();
                    } else {
                        mVtalkNumber.setText(mVoipAccount);

                        //获取备注,有就替换通讯录的名字
                        EMUser user = EMUserManager.getInstance().getUserByName(mVoipAccount);
                        if (user != null) {

                            mVtalkName.setVisibility(View.VISIBLE);

                            // A missing or unreadable CONTACT_NOTE is treated as no note, so the
                            // label falls back to the nick and then to the account.
                            String userNote = null;
                            try {
                                userNote = user.getStringProperty("CONTACT_NOTE");

                            } catch (Exception e) {
                            }

                            if (!TextUtils.isEmpty(userNote)) {

                                mVtalkName.setText(userNote);

                            } else if (!TextUtils.isEmpty(user.getNick())) {

                                mVtalkName.setText(user.getNick());

                            } else {
                                mVtalkName.setText(mVoipAccount);
                            }

                        }
                    }
                }else {
                    // A direct number leaves mVoipAccount null and does not change the name label.
                    mPhoneNumber = bundle.getString("VoIPInput");
                    mVtalkNumber.setText(mPhoneNumber);
                }
            }
        }
    }

    /**
     * Takes the file name after the last '/' of the avatar URL and looks for a cached bitmap under
     * that name prefixed with "th". For example, ".../img/a1.png" gives the key "tha1.png". On a
     * cache miss, the thumbnail file is decoded on a background task.
     */
    private void setCallPhoto() {
        if (!TextUtils.isEmpty(mVoipAccount)) {
            account = mVoipAccount;
        } else {
            account = mPhoneNumber;
        }
        final EMUser user = EMUserManager.getInstance().getUserByName(account);
        if (user != null && !TextUtils.isEmpty(user.getAvatorUrl())) {
            final String imagename = user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/") + 1,
                    user.getAvatorUrl().length());
            Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
            if (bitmap == null) {
                AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The default avatar is shown until decoding finishes, and it stays if the
                        // file is missing or unreadable.
                        imgView.setImageResource(R.drawable.default_avatar);
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        File file = UserUtil.getThumbAvatorPath(imagename);
                        Bitmap bp;
                        if (!file.exists()) {
                            bp = null;
                        } else {
                            bp = BitmapFactory.decodeFile(file.getAbsolutePath());
                            // The rounded copy replaces the decoded bitmap, which is recycled at
                            // once to free its pixels. Only the rounded bitmap is returned and
                            // cached.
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
                            imgView.setImageBitmap(result);
                            AvatorUtils.getAvatorCache().put("th" + imagename, result);
                        } else {
                            imgView.setImageResource(R.drawable.default_avatar);
                        }
                    }
                };

                // From API 11 on, execute() runs tasks one after another on a single background
                // thread, so the thread pool executor is chosen. On older versions, execute()
                // already runs tasks in parallel.
                if (Build.VERSION.SDK_INT > 10) {
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    asyncTask.execute();
                }
            } else {
                imgView.setImageBitmap(bitmap);
            }
        } else {
            imgView.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * @Method: initCall
     * @Description: 拔号,初始化电话
     */
    private void initCall() {

        // Dials only when the device helper is available. The returned id becomes mCurrentCallId,
        // which every callback compares against.
        if(checkeDeviceHelper()){
            try {
                if(mType.equals("voip_talk")){
                    //VoIP呼叫
                    if(mVoipAccount != null && !TextUtils.isEmpty(mVoipAccount)){
                        //拔打电话
                        mCurrentCallId = getDeviceHelper().makeCall(Device.CallType.VOICE, mVoipAccount);
                        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] VoIP calll, mVoipAccount "+mVoipAccount+" currentCallId "+mCurrentCallId);
                    }
                }else if(mType.equals("direct_talk")){
                    //直拨电话
                    mCurrentCallId = getDeviceHelper().makeCall(Device.CallType.VOICE, VoiceUtil.getStandardMDN(mPhoneNumber));
                    Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] Direct dial, mPhoneNumber "+mPhoneNumber+" currentCallId "+mCurrentCallId);
                }else{
                    finish();
                    return;
                }
                // A null or empty id means no call was started. For example, voip_talk with an
                // empty account never dials and lands here. The user sees the no-support toast and
                // the screen closes.
                if(mCurrentCallId == null || mCurrentCallId.length()<1){
                    BusinesslinkApplication.getInstance().showToast(R.string.no_support_voip);
                    Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] Sorry, "+getString(R.string.no_support_voip)+" , Call failed. ");
                    finish();
                }
            }catch(Exception e){
                // Any error while dialling closes the screen, then logs the failure.
                finish();
                Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] Sorry, call failure leads to an unknown exception, please try again. ");
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sets both the inherited shutdown flag and isShutDown, so a later UNKNOWN failure is
            // ignored in onMakeCallFailed. It then stops any tone and the pending countdown and
            // turns the speakerphone off before releasing the call.
            case R.id.layout_call_reject:
                // 在异常情况下 用户需要关闭界面
                shutdown = true;
                isShutDown = true;
                // 停止循环播放音频
                if (playRawMedia != null) {
                    playRawMedia.release();
                    playRawMedia = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if(am.isSpeakerphoneOn()){
                    am.setSpeakerphoneOn(false);
                }
                doHandUpReleaseCall();
                break;
            case R.id.layout_callin_mute: //Mute
                //静音
                setMuteUI();
                break;
            case R.id.layout_callin_handfree: //免提
                //设置免提
                sethandfreeUI();
                break;
        }
    }

    /**
     * @Method: doHandUpReleaseCall
     * @Description: 主动释放电话
     */
    protected void doHandUpReleaseCall(){
        // Releases by id only when an id exists. It then finishes one second later through a
        // Handler on the calling thread, and errors are only printed.
        super.doHandUpReleaseCall();
        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] Voip talk hand up, CurrentCallId "+mCurrentCallId);
        try{
            if(mCurrentCallId != null && checkeDeviceHelper()){
                getDeviceHelper().releaseCall(mCurrentCallId);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (playRawMedia != null) {
            playRawMedia.release();
            playRawMedia = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(checkeDeviceHelper()){
            if(isMute){//设置静音状态
                getDeviceHelper().setMute(!isMute);
            }
            if(isHandsfree){//设置 免提状态
                getDeviceHelper().enableLoudsSpeaker(!isHandsfree);
            }
        }

        // The static listener is notified so the call list reloads. An error from that call,
        // including an unset listener, is ignored.
        try {
            RecentCallsFragment.callRecordListener.callRecordChanged();
        } catch (Exception e) {
        }

        if(mVHangUp != null){
            mVHangUp = null;
        }
        if(mCallStateTips != null){
            mCallStateTips = null;
        }
        if(mVtalkNumber != null){
            mVtalkNumber = null;
        }
        if(mCallMute != null){
            mCallMute = null;
        }
        if(mCallHandFree != null){
            mCallHandFree = null;
        }
        mPhoneNumber = null;
        mVoipAccount = null;
        mCurrentCallId = null;
        if(getCallHandler() != null){
            setCallHandler(null);
        }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        super.onDestroy();
    }

    /**
     * 屏蔽back返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen is left through hang-up or the end-of-call paths rather
        // than an immediate finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCallAlerting(String callid) {
        System.out.println("onCallAlerting:" + callid);
        super.onCallAlerting(callid);
        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] voip alerting!!");
        // Events for ids other than the current call are ignored.
        if(callid!=null&&callid.equals(mCurrentCallId)){
            mCallStateTips.setText(getString(R.string.voip_calling_wait));
        }
    }

    @Override
    protected void onCallProceeding(String callid) {
        System.out.println("onCallProceeding" + callid);
        super.onCallProceeding(callid);
        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] voip on call proceeding!!");
        if (callid != null && callid.equals(mCurrentCallId)) {
            mCallStateTips.setText(getString(R.string.voip_call_connect));
        }
        // Any queued MSG_CALL_PROCESSING is removed before the new one is sent. Repeated
        // proceeding events therefore restart the DELAY_DURATION delay instead of stacking
        // messages.
        Message msg = mVideoCallHandle.obtainMessage(MSG_CALL_PROCESSING);
        // 添加延时命令
        mVideoCallHandle.removeMessages(MSG_CALL_PROCESSING);
        mVideoCallHandle.sendMessageDelayed(msg, DELAY_DURATION);
        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutForSDCardActivity] voip on call proceeding send message!!");
        if (checkeDeviceHelper()) {
            // Registers a data hook for this call id. Each buffer, with its direction, is passed
            // to the inherited eny, and the hook returns its result.
            getDeviceHelper().setProcessDataEnabled(callid, true, new OnVoIPListener.OnCallProcessDataListener() {
                @Override
                public byte[] onCallProcessData(byte[] data, int transDirection) {
                    return eny(data, transDirection);
                }
            });
        }


    }

    /**
     * The mute and speaker buttons are enabled, and the record is marked answered, for any id. The
     * chronometer and the connected state apply only to the current id.
     */
    @Override
    protected void onCallAnswered(String callid) {
        System.out.println("onCallAnswered" + callid);
        super.onCallAnswered(callid);
        // Read by onMakeCallFailed, which then ignores an UNKNOWN failure after the call was
        // answered.
        isOnCallAnswer = true;
        if (mCallMute != null) {
            mCallMute.setEnabled(true);
        }

        if (mCallHandFree != null) {
            mCallHandFree.setEnabled(true);
        }
        callAnswer();
        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] voip on call answered!!");
        if(callid!=null&&callid.equals(mCurrentCallId)){
            isConnect = true;
            mCallMute.setEnabled(true);
            initCallTools();
            // The base is set to now, so the chronometer counts talk time from the moment of
            // answer.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.setVisibility(View.VISIBLE);
            mChronometer.start();
            mCallStateTips.setText("");
        }

    }

    /**
     * The stop time and duration are written for any released id. Only the current id marks the
     * screen as shut down and runs the no-argument finishCalling.
     */
    @Override
    protected void onCallReleased(String callid) {
        System.out.println("onCallReleased" + callid);
        super.onCallReleased(callid);
        callHandup();
        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] voip on call released!!");
        if(callid!=null&&callid.equals(mCurrentCallId)){
            isShutDown = true;
            shutdown = true;
            finishCalling();

        }
    }

    // 异步执行更新操作

    private void callHandup() {
        // The duration is the stop time minus startCallTime, so it includes dialling and ringing.
        // For example, a start of 1000000 and a stop of 1045000 store "45000" ms.
        new Thread() {
            public void run() {
                super.run();
                try {
                    long stopTime = System.currentTimeMillis();
                    BusinessLinkDB.updateCallRecord(CallOutForSDCardActivity.this,
                            uniqueID, String.valueOf(stopTime),
                            String.valueOf(stopTime - startCallTime)); // 通话时长
                } catch (Exception e) {
                    Log.e(CallOutForSDCardActivity.class.getSimpleName(),
                            e.getMessage());
                }
            };
        }.start();
    }

    @Override
    public void shutDown() {
        if (checkeDeviceHelper() && mCurrentCallId != null) {
            getDeviceHelper().releaseCall(mCurrentCallId);
        }
        super.shutDown();
    }

    private void callAnswer() {
        // 更新通话记录 拨打电话 接通
        new Thread() {
            public void run() {
                super.run();
                try {
                    CallRecordEntity entity = new CallRecordEntity();
                    entity.ID = uniqueID;
                    entity.USER_ID = EMUserManager.getInstance().getCurrentUserName();
                    entity.OTHER_USER_NAME = mVoipAccount;
                    entity.OTHER_PHONE = mVoipAccount;
                    entity.ACTIVE = true;
                    entity.CALL_STATUS = 1;
                    // 拨打电话
                    entity.CALL_TYPE = 1;
                    entity.DURATION = "0"; // 通话时长
                    entity.START_TIME = String.valueOf(startCallTime);
                    entity.STOP_TIME = String.valueOf(startCallTime);
                    // The update goes through BussinessLinekManager.updateCallRecode, not
                    // BusinessLinkDB.
                    BussinessLinekManager.updateCallRecode(CallOutForSDCardActivity.this,
                            entity);
                } catch (Exception e) {
                    Log.e(CallOutForSDCardActivity.class.getSimpleName(),
                            e.getMessage());
                }

            };
        }.start();

    }

    @Override
    protected void onMakeCallFailed(String callid, DeviceListener.Reason reason) {
        System.out.println("onMakeCallFailed:reason" + reason.getStatus());
        super.onMakeCallFailed(callid, reason);
        Log4Util.d(CCPHelper.DEMO_TAG,"[CallOutActivity] voip on call makecall failed!!");
        // For the current call, an UNKNOWN reason is ignored after a hang-up or after an answer.
        // Any other reason goes to finishCalling(reason). For example, a hang-up followed by
        // UNKNOWN returns here, while a hang-up followed by BUSY still shows the refusal text.
        if (callid != null && callid.equals(mCurrentCallId)) {
            // 关闭按钮点击 和 通话已接听 不显示网络 异常
            if (isShutDown && reason == DeviceListener.Reason.UNKNOWN) {
                return;
            }
            if (isOnCallAnswer && reason == DeviceListener.Reason.UNKNOWN) {
                return;
            }
            finishCalling(reason);
        }
    }

    /**
     * Resets the call UI, then posts the 3 s finish. Branches that play a tone remove it and close
     * when the tone completes. DECLINED and BUSY remove it and turn on the loudspeaker, so the
     * screen stays open until hang-up. MAINACCOUNTPAYMENT and any reason not listed keep the 3 s
     * close.
     */
    private void finishCalling(DeviceListener.Reason reason) {
        shutdown = true;
        try {
            isConnect = false;
            mChronometer.stop();

            mChronometer.setVisibility(View.GONE);
            mCallStateTips.setVisibility(View.VISIBLE);

            mCallHandFree.setClickable(true);
            mCallMute.setClickable(true);
            mVHangUp.setClickable(true);

            mCallHandFree.setImageResource(R.drawable.icon_speaker_normal);
            mCallMute.setImageResource(R.drawable.icon_mute_normal);

            getCallHandler().postDelayed(finish, 3_000);
            System.out.println("reason:" + reason.getStatus());
            System.out.println("busy:" + DeviceListener.Reason.BUSY.getStatus());
            System.out.println("Reason:" + DeviceListener.Reason.DECLINED.getStatus());
            System.out.println("Reason.CALLMISSED:" + DeviceListener.Reason.CALLMISSED.getStatus());
            // 是否设置了自动转换普通通话
            boolean isAutoChanged = PreferenceUtils.getInstance(CTX).getAutoChangeCall();
            if (reason == DeviceListener.Reason.DECLINED || reason == DeviceListener.Reason.BUSY) { //对方拒接 或者 正忙
                // 此处提示用户 对方拒绝接通电话
                mCallStateTips.setText(getString(R.string.voip_calling_refuse));
                getDeviceHelper().enableLoudsSpeaker(true);
                getCallHandler().removeCallbacks(finish);
            } else if (reason == DeviceListener.Reason.CALLMISSED) { // 无人接听
                mCallStateTips.setText(getString(R.string.voip_calling_timeout));
                // The 3 s finish is removed, so the screen closes only after the timeout tone
                // ends.
                getCallHandler().removeCallbacks(finish);
                // 播放提示音 无人接听
                playRawMedia = new PlayRawMedia(CTX, R.raw.timeout);
                playRawMedia.openSpeaker(am);
                playRawMedia.playMedia(new PlayRawMedia.PlayStatus() {
                    @Override
                    public void playComplete() {
                        finish();
                    }
                });
            } else if (reason == DeviceListener.Reason.MAINACCOUNTPAYMENT) { // 账户余额不足
                mCallStateTips.setText(getString(R.string.voip_call_fail_no_cash));
            } else if (reason == DeviceListener.Reason.UNKNOWN
                    || reason == DeviceListener.Reason.NOTFOUND
                    || reason == DeviceListener.Reason.TIME_OUT
                    || reason == DeviceListener.Reason.NOTNETWORK
                    || reason == DeviceListener.Reason.MEDIACONSULTFAILED
                    || reason == DeviceListener.Reason.NOTRESPONSE
                    ) { // 其他网络异常
                getCallHandler().removeCallbacks(finish);
                // With the auto-switch preference on, a network failure plays a tone and then
                // waits 5 s. It then closes this screen and dials account (the VoIP account, or the
                // number of a direct dial) through CommonUtils.AutoCallPhone.
                if (isAutoChanged) {
                    mCallStateTips.setText("正在为您转普通通话");
                    // 播放音频，播放完毕后倒计时，自动打开拨打界面
                    playRawMedia = new PlayRawMedia(CTX, R.raw.fivesecond);
                    playRawMedia.openSpeaker(am);
                    playRawMedia.playMedia(new PlayRawMedia.PlayStatus() {
                        @Override
                        public void playComplete() {
                            // 此处跳转到拨打电话的逻辑
                            ToastUtil.showShort(CTX, R.string.change_phone_5second);
                            // 启动倒计时 5秒
                            timer = new CountDownTimer(5000, 1000) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    // Runs on the UI thread and is skipped once the activity is
                                    // finishing, so a closed screen does not start the fallback
                                    // dial.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!CallOutForSDCardActivity.this
                                                    .isFinishing()) {
                                                // The screen is finished first, then the number in
                                                // account is dialled as an ordinary call.
                                                finish();
                                                CommonUtils.AutoCallPhone(CTX, account);
                                            }
                                        }
                                    });
                                }
                            };
                            timer.start();
                        }
                    });
                } else {
                    // 播放音频，播放完毕后关闭界面
                    playRawMedia = new PlayRawMedia(CTX, R.raw.notonline);
                    playRawMedia.openSpeaker(am);
                    playRawMedia.playMedia(new PlayRawMedia.PlayStatus() {
                        @Override
                        public void playComplete() {
                            finish();
                        }
                    });
                }
            } else if (reason == DeviceListener.Reason.IXSAREX_1987) {
                // 1987需要进行单独判断 提示用户暂时无法接通
                mCallStateTips.setText("暂时无法接通");
                // IXSAREX_1987 gets its own text and tone and closes only when the tone completes.
                getCallHandler().removeCallbacks(finish);
                // 播放音频，播放完毕后关闭界面
                playRawMedia = new PlayRawMedia(CTX, R.raw.getkeyfail);
                playRawMedia.openSpeaker(am);
                playRawMedia.playMedia(new PlayRawMedia.PlayStatus() {
                    @Override
                    public void playComplete() {
                        finish();
                    }
                });
            }

            // Updates the record's stop time and duration for every reason. An exception in the UI
            // steps above skips this update.
            callHandup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an answered call (isConnect) shows the finished text and closes after 3 s. A call
     * released before it was answered closes at once. Unlike the variant with a reason, this one
     * makes mute unclickable.
     */
    private void finishCalling() {
        try {
            if (isConnect) {
                isConnect = false;
                mChronometer.stop();

                mChronometer.setVisibility(View.GONE);
                mCallStateTips.setVisibility(View.VISIBLE);

                mCallStateTips.setText(R.string.voip_calling_finish);
                getCallHandler().postDelayed(finish, 3_000);
            } else {
                finish();
            }
            mCallHandFree.setClickable(true);
            mCallMute.setClickable(false);
            mVHangUp.setClickable(true);

            mCallHandFree.setImageResource(R.drawable.icon_speaker_normal);
            mCallMute.setImageResource(R.drawable.icon_mute_normal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCallTimeOut() {
        // Releases the call through shutDown, then shows the timeout toast through runOnUiThread.
        super.onCallTimeOut();
        shutDown();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShort(CTX, R.string.calling_time_out);
            }
        });

    }

    @Override
    protected void fixCallInterface() {
        super.fixCallInterface();
        // Clears the static outgoing-call flag, then closes the screen.
        BusinesslinkApplication.isOutgoingCall = false;
         finish();
    }
}
