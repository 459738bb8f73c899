/*
 * Shows an incoming VoIP call that can only be answered after an NFC card tap yields a key for the
 * caller. setUpView reads the caller and call id from the launching intent, shows the contact's
 * note or nick, starts the ringtone and writes a call record on a background thread. Card taps
 * arrive through onNewIntent, which fetches the key on a worker thread and reports to
 * getKeyHandler on the UI thread, where success accepts the call and failure rejects it. The call
 * SDK's answered and released callbacks drive the timer, the record updates and the closing of the
 * screen. The record id uniqueID, startCallTime and the static playboolean flag are shared by
 * these paths; playboolean is true while the call is still ringing and decides whether a
 * missed-call notification is sent.
 */
package com.almefen.voip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.activity.Splash;
import com.easemob.businesslink.db.BusinessLinkDB;
import com.easemob.businesslink.entity.CallRecordEntity;
import com.easemob.businesslink.manager.BussinessLinekManager;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.PreferenceUtils;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.hisun.phone.core.voice.listener.OnVoIPListener;
import com.hisun.phone.core.voice.util.Log4Util;
import com.hisun.phone.core.voice.util.VoiceUtil;
import com.quatetix.smt.SMTFactory;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.nfc.NfcManager;
import com.ixsarex.exceptions.EMResourceNotExistException;

/**
 * 来电界面，刷 NFC 卡解密后接听
 */
public class CallInForNFCActivity extends AudioVideoCallActivity {
    /**
     * Prefixes matched against entries of the optional remote array in initialize; each value is
     * extracted with VoiceUtil.getLastwords.
     */
    private static final String KEY_NAME = "nickname";
    private static final String KEY_TEL = "tel";
    private RelativeLayout swipeCardLayout;// 刷卡界面
    private ImageView imgView;
    private NfcManager nfc;
    private AnimationDrawable _animaition;
    private RelativeLayout callinlayout;// 通话界面
    private Button btnCancel;//取消按钮

    private TextView mCallStateTips;//通话界面正在通话字样
    private Button mVHangUp;//挂断按钮
    private TextView mVtalkName;//姓名
    private TextView mVtalkNumber;//手机号
    private View controll_layout;//静音和扬声器按钮布局
    private TextView mCallStatus;//通话状态
    private Chronometer mChronometer;//通话计时

    private TextView nick;// 用户昵称
    private TextView number;// 用户帐号



    private String mNickName;
    //voip账号名称
    private String mVoipAccount;
    //呼叫ID
    private String mCurrentCallId;
    //电话号码
    private String mPhoneNumber;

    Intent currIntent;
    private Intent intent = null;
    private PlayUtils playUtil;// 播放铃声
    /**
     * Static, so it outlives the instance; it is set true when the ringtone starts and cleared
     * when the key is accepted, when the user hangs up, in the finish runnable and in onDestroy.
     * callHandup sends a missed-call notification only while it is still true.
     */
    public static boolean playboolean = false;// flag判定是否停止播放铃声

    /**
     * Set when ringing starts and reset in onCallAnswered, so the duration written by callHandup
     * counts from pickup for answered calls and from the first ring otherwise.
     */
    private long startCallTime = 0;// 通话开始时间
    /**
     * Row id of this call's record; created once in setUpView and reused by insertCallIn,
     * callAnswer and callHandup so they all write the same row.
     */
    private String uniqueID = "";



    /**
     * Created from the card-tap intent in onNewIntent and also published on
     * BusinesslinkApplication.nfcApi.
     */
    private SMTApi nfcApi = null;// NFC 加密中间件API
    /**
     * Set by the worker thread once SMT_GetKey succeeds, and cleared when getKeyHandler receives a
     * failure.
     */
    private boolean isAccept;
    private ProgressDialog progressDialog;


    AudioManager am;

    @Override
    protected int getContentViewID() {
        return R.layout.callin_nfc_activity;
    }


    /**
     * Only the animated card image is looked up here; the remaining views are bound in
     * initResourceRefs, which setUpView calls.
     */
    @Override
    protected void findViewById() {
        this.imgView = ((ImageView) findViewById(R.id.swing_card));
    }


    /**
     * Runs the ringing phase. Order matters: initResourceRefs must bind the views before
     * initialize and setDisplayNameNumber fill them, and initialize must set mVoipAccount before
     * the contact lookup and the record insert use it.
     */
    @Override
    protected void setUpView() {
        imgView.setBackgroundResource(R.anim.anim_swipe_card);
        _animaition = (AnimationDrawable) imgView.getBackground();
        // Loops the swipe-card animation instead of playing it once.
        _animaition.setOneShot(false);
        _animaition.start();

        // Hardware volume keys then control the music stream, the same stream onKeyDown adjusts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        isIncomingCall = true;

        uniqueID = CommonUtils.getUniqueID();
        currIntent = getIntent();
        nfc = new NfcManager(this);
        intent = getIntent();// 通过getIntent获取Intent对像;
        this.initResourceRefs();
        this.initialize(currIntent);
        setDisplayNameNumber();
        EMUser user = EMUserManager.getInstance().getUserByName(mVoipAccount);
        String songUri = null;
        // Display priority for the nick view: contact note, then nickname; with neither, or with
        // no such contact, the view is hidden instead of being left blank.
        if (user != null) {
            String userNote = user.getStringProperty("CONTACT_NOTE", null);
            if (!TextUtils.isEmpty(userNote)) {
                nick.setText(userNote);
            } else if (!TextUtils.isEmpty(user.getNick())) {
                nick.setText(user.getNick());
            } else {
                nick.setVisibility(View.INVISIBLE);
            }
        } else {
            nick.setVisibility(View.INVISIBLE);// 昵称不显示
        }

        number.setText(mVoipAccount);
        // A missing CONTACT_RINGTONE property throws EMResourceNotExistException; it is ignored
        // and the ringtone from the preferences is used instead.
        if (user != null) {
            try {
                songUri = user.getStringProperty("CONTACT_RINGTONE");
            } catch (EMResourceNotExistException e) {
            }
        }
        if (TextUtils.isEmpty(songUri)) {
            songUri = PreferenceUtils.getInstance(CTX).getAllRingUri();
        }

        // initialize calls finish when the extras lack a caller or a call id; checking isFinishing
        // keeps the ringtone from starting in that case.
        if (!isFinishing()) {
            if (playUtil == null) {
                // The player is built once per instance; it is stopped and released in
                // onCallReleased, in onDestroy and in the finish runnable.
                playUtil = new PlayUtils(CallInForNFCActivity.this, songUri);
            }
            playUtil.openSpeaker(this.am);
            playUtil.playMedia();
            // 响铃中：此时挂断算未接来电
            playboolean = true;
        }

        // 显示刷卡布局
        swipeCardLayout.setVisibility(View.VISIBLE);
        callinlayout.setVisibility(View.GONE);

        // Must be set before the insert thread starts, because insertCallIn writes this value as
        // both the start time and the stop time.
        startCallTime = System.currentTimeMillis();
        // 向本地数据库插入通话记录
        new Thread(insertCallIn).start();

    }

    /**
     * Reacts only to the call this screen shows. Answering resets startCallTime so the later
     * duration counts from pickup, marks the record as answered through callAnswer and starts the
     * timer.
     */
    @Override
    protected void onCallAnswered(String callid) {
        super.onCallAnswered(callid);
        Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] voip on call answered!!");
        if (callid != null && callid.equals(mCurrentCallId)) {
            // 初始化view（通过intent）
            initialize(currIntent);
            // 通话开始状态变化时调用
            initCallHold();
            startCallTime = System.currentTimeMillis();
            //通话开始将 通话记录更新
            callAnswer();
            //开始计时
            mChronometer = (Chronometer) findViewById(R.id.chronometer);
            // The base is set to now so the chronometer shows talk time from zero.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.setVisibility(View.VISIBLE);
            mChronometer.start();
        }
    }

    /**
     * The ringtone is stopped for any released call, but the screen only closes when the released
     * id matches mCurrentCallId.
     */
    @Override
    protected void onCallReleased(String callid) {
        super.onCallReleased(callid);
        if (playUtil != null) {
            playUtil.stop();
        }
        if (playUtil != null) {
            playUtil.release();
            playUtil = null;
        }
        Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] voip on call released!!");
        if (callid != null) {
            try {
                if (callid.equals(mCurrentCallId)) {
                    // 通话结束,进行相应的动作
                    finishCalling();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新通话记录，未接听时发送未接来电通知
     */
    private void callHandup() {
        new Thread() {
            public void run() {
                super.run();
                try {
                    // Times are in milliseconds: with startCallTime 1000 and stopTime 6000 the
                    // record gets stop time "6000" and duration "5000".
                    long stopTime = System.currentTimeMillis();
                    BusinessLinkDB.updateCallRecord(CallInForNFCActivity.this, uniqueID, String.valueOf(stopTime),
                            String.valueOf(stopTime - startCallTime));
                    // Only a ringing call that the user did not turn down counts as missed; the
                    // notification shows the name unless the name view holds the unknown-user
                    // text, in which case it shows the number.
                    if (playboolean) {
                        // 未接来电通知
                        String tempName = mVtalkName.getText().toString().trim();
                        String displayNumber = mVtalkNumber.getText().toString().trim();
                        CCPNotificationManager.sendMissedCallNotification(getInstance(), getInstance().getString(R.string.status_missed_call),
                                !getInstance().getString(R.string.voip_unknown_user).equals(tempName) ? tempName : displayNumber, Splash.class);
                    }
                } catch (Exception e) {
                    Log.e(CallOutActivity.class.getSimpleName(), e.getMessage());
                }
            }

            ;
        }.start();
    }

    /**
     * Stops the ringtone and updates the record, then ends the call. A connected call is released,
     * or rejected with code 1987 after a key failure. A ringing call is rejected with code 6, or
     * with 1987 after a key failure. The screen then finishes unless an exception is thrown first.
     */
    protected void doHandUpReleaseCall() {
        super.doHandUpReleaseCall();
        if (playUtil != null) {
            playUtil.stop();
        }

        callHandup();

        try {

            if (isConnect) {
                //通话状态的挂断
                if (checkeDeviceHelper()
                        && mCurrentCallId !=null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (sdkey) {
                        getDeviceHelper().releaseCall(mCurrentCallId);
                    } else {
                        getDeviceHelper().rejectCall(mCurrentCallId, 1987);
                    }
                }
            } else {
                //待接听的挂断
                if (sdkey) {
                    if (checkeDeviceHelper() && mCurrentCallId != null) {
                        getDeviceHelper().rejectCall(mCurrentCallId, 6);
                    }
                } else {
                    if (checkeDeviceHelper() && mCurrentCallId != null) {
                        getDeviceHelper().rejectCall(mCurrentCallId, 1987);
                    }
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            finish(); //关闭页面
            Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] call stop isConnect: " + isConnect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Cleared so that the static flag does not carry a ringing state into a later instance.
        playboolean = false;
        if (playUtil != null) {
            playUtil.stop();
        }
        if (playUtil != null) {
            playUtil.release();
        }
        // With true, the call handler and the views are also cleared. onNewIntent passes false so
        // they survive reinitialization. Mute and loudspeaker are switched back off if they were on.
        releaseCurrCall(true);
    }

    private void releaseCurrCall(boolean releaseAll) {
        currIntent = null;
        if (getCallHandler() != null && releaseAll) {
            setCallHandler(null);
        }
        if (releaseAll) {
            mCallMute =null;
            mCallHandFree =null;
            mVHangUp = null;
            mCallStateTips = null;
            mVtalkName = null;
            mVtalkNumber = null;
        }
        // Passing the negated flag switches mute or the speaker off; when both are already off no
        // SDK call is made.
        if (checkeDeviceHelper()) {
            if (isMute) {
                getDeviceHelper().setMute(!isMute);
            }
            if (isHandsfree) {
                getDeviceHelper().enableLoudsSpeaker(!isHandsfree);
            }
        }
        mPhoneNumber = null;
    }

    /**
     * Writes the ringing-state record: status 0, duration "0", and start and stop both equal to
     * startCallTime. callAnswer later rewrites it with status 1, and callHandup fills in the stop
     * time and duration.
     */
    Runnable insertCallIn = new Runnable() {
        @Override
        public void run() {
            try {
                CallRecordEntity entity = new CallRecordEntity();
                entity.ID = uniqueID;
                entity.USER_ID = EMUserManager.getInstance().getCurrentUserName();
                entity.OTHER_USER_NAME = mVoipAccount ;
                entity.OTHER_PHONE = mVoipAccount;
                entity.ACTIVE = true;
                entity.CALL_STATUS = 0;// 通话状态
                entity.CALL_TYPE = 2;// 呼入
                entity.DURATION = "0";
                entity.START_TIME = String.valueOf(startCallTime);
                entity.STOP_TIME = String.valueOf(startCallTime);
                BusinessLinkDB.insertCallRecord(CallInForNFCActivity.this, entity);

            } catch (Exception e) {
                Log.e(CallOutActivity.class.getSimpleName(), e.getMessage());
            }
        }
    };

    /**
     * A connected call shows the finished text with speaker and mute disabled for 3000 ms before
     * the finish runnable closes the screen; an unconnected call closes at once.
     */
    private void finishCalling() {
        //更新通话记录
        callHandup();
        try {

            if (isConnect) {
                mChronometer.stop();
                mCallStateTips.setVisibility(View.VISIBLE);
                // Cleared so that a repeated release takes the else branch and finishes at once.
                isConnect = false;
                mChronometer.setVisibility(View.GONE);
                mCallStateTips.setText(R.string.voip_calling_finish);
                mCallHandFree.setClickable(false);
                mCallMute.setClickable(false);
                // Hang-up stays clickable so the user can close the screen before the delay ends;
                // with isConnect now false, that path rejects and finishes.
                mVHangUp.setClickable(true);
                mCallHandFree.setImageResource(R.drawable.icon_speaker_normal);
                mCallMute.setImageResource(R.drawable.icon_mute_normal);
                getCallHandler().postDelayed(finish, 3000);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field and the finish() call inside it are unrelated, since Java keeps fields and methods
     * apart, so the call closes the activity. It repeats the onDestroy cleanup first. onNewIntent
     * removes it from the call handler when a new call arrives during the delay.
     */
    final Runnable finish = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            playboolean = false;
            if (playUtil != null) {
                playUtil.stop();
            }
            if (playUtil != null) {
                playUtil.release();
            }
            finish();
        }
    };

    /**
     * Volume keys always return true, so only the music stream changes, with the volume panel
     * shown and a feedback sound played.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_UP: {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
            break;
            default:
                // the first press of the back key is consumed; other keys go to the default handling
                if (!((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))) {
                    handled = super.onKeyDown(keyCode, event);
                }
        }

        return handled;
    }

    /**
     * 设置来电号码和用户昵称
     */
    private void setDisplayNameNumber() {
        // Name priority is contact note, then nick, then the account itself. An account with no
        // contact leaves the name view unchanged, and an empty account changes nothing.
        if (!TextUtils.isEmpty(mVoipAccount)) {
            mVtalkNumber.setText(mVoipAccount);
            EMUser user  = EMUserManager.getInstance().getUserByName(mVoipAccount);
            if (user != null) {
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
    }

    /**
     * 通话开始将 通话记录更新
     */
    private void callAnswer() {
        // Rewrites the same record through BussinessLinekManager with status 1; start and stop are
        // the answer time, and duration stays "0" until callHandup sets it.
        new Thread() {
            public void run() {
                super.run();
                try {
                    CallRecordEntity entity = new CallRecordEntity();
                    entity.ID = uniqueID;
                    entity.USER_ID = EMUserManager.getInstance().getCurrentUserName();
                    entity.OTHER_USER_NAME = mVoipAccount ;
                    entity.OTHER_PHONE = mVoipAccount;
                    entity.ACTIVE = true;
                    entity.CALL_STATUS = 1;// 通话状态
                    entity.CALL_TYPE = 2;// 呼入
                    entity.DURATION = "0";
                    entity.START_TIME = String.valueOf(startCallTime);
                    entity.STOP_TIME = String.valueOf(startCallTime);
                    BussinessLinekManager.updateCallRecode(CallInForNFCActivity.this, entity);
                } catch (Exception e) {
                    Log.e(CallOutForSDCardActivity.class.getSimpleName(), e.getMessage());
                }
            }

        }.start();
    }

    /**
     * Keeps the NfcManager in step with the activity's lifecycle; card taps are delivered to
     * onNewIntent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        nfc.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfc.onPause();
    }

    /**
     * 刷卡解密回调
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The first card tap starts decryption. Once a key has been obtained (isAccept), a further
        // intent before the call connects only reinitializes the screen with the new call's
        // extras, which its views then show.
        super.onNewIntent(intent);
        this.intent = intent;
        if (!isAccept) {
            try {
                // Host and port of the key service come from string resources. Integer.valueOf
                // throws on a non-numeric port, which lands in the same catch and shows the retry
                // toast while the call keeps ringing.
                nfcApi = SMTFactory.getInstance(this, intent, getString(R.string.Encrypt_Host), Integer.valueOf(
                        getString(R.string.Encrypt_Port)).intValue());
            } catch (Exception e) {
                isAccept = false;
                Toast.makeText(CTX, "刷卡失败，请重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            BusinesslinkApplication.nfcApi = nfcApi;
            // The dialog ignores touches outside it and is dismissed by getKeyHandler, whichever
            // message arrives.
            progressDialog = new ProgressDialog(CTX);
            progressDialog.setMessage("正在解密请稍后...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // SMT_GetKey blocks, so it runs off the UI thread. The outcome goes to getKeyHandler
            // as message 0 on success, or as message 1 carrying the exception text on failure.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        nfcApi.SMT_GetKey(2, mVoipAccount, EMUserManager.getInstance().getCurrentUserName());
                        isAccept = true;
                    } catch (SMTException e) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = e.getMessage();
                        getKeyHandler.sendMessage(msg);
                        return;
                    }
                    getKeyHandler.sendEmptyMessage(0);
                }
            }).start();
        } else if (!isConnect) {
            //未接通时用新的来电信息重新初始化
            if (getCallHandler() != null) {
                // Cancels a pending 3000 ms close from finishCalling so that the screen for the
                // new call is not closed.
                getCallHandler().removeCallbacks(finish);
            }
            // false keeps the call handler and the views, which the reinitialized call reuses.
            releaseCurrCall(false);
            currIntent = intent;
            this.initialize(currIntent);
            setDisplayNameNumber();
        }
    }

    /**
     * Values of msg.what that the key thread sends to getKeyHandler.
     */
    private static final int CALL_START = 0;// 解密成功状态
    private static final int CALL_STOP = 1;// 解密失败状态
    /**
     * Starts true and becomes false only when the key request fails; doHandUpReleaseCall chooses
     * its release or reject code from it.
     */
    boolean sdkey = true;// 判断呼叫方的解密状态


    /**
     * Created on the UI thread with the default constructor, so handleMessage runs there and can
     * touch the views that the key thread must not.
     */
    Handler getKeyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (msg.what) {
                case CALL_START:
                    // Swaps the swipe screen for the call screen, silences the ringtone and
                    // accepts the call. initCallHold marks the call connected, so a later hang-up
                    // releases the call instead of rejecting it.
                    callinlayout.setVisibility(View.VISIBLE);
                    swipeCardLayout.setVisibility(View.GONE);
                    playboolean = false;// 停止播放铃声
                    if (playUtil != null) {
                        playUtil.stop();
                    }
                    controll_layout.setVisibility(View.VISIBLE);
                    mVHangUp.setVisibility(View.VISIBLE);
                    //接听电话
                    try {
                        if (checkeDeviceHelper() && mCurrentCallId != null) {
                            getDeviceHelper().acceptCall(mCurrentCallId);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    initCallHold();
                    Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] acceptCall...");
                    break;
                case CALL_STOP:
                    SMTLog.e("callinfornfc",String.valueOf(msg.obj));
                    isAccept = false;
                    sdkey = false;
                    // With sdkey false, either branch of doHandUpReleaseCall uses code 1987, and
                    // the screen closes.
                    doHandUpReleaseCall();
                    break;
            }
        }
    };

    /**
     * Binds the call views and their click handlers. Hang-up, the mute and speaker controls and
     * the duration text start hidden: getKeyHandler shows the first two once the key is obtained,
     * and finishCalling shows the duration text.
     */
    private void initResourceRefs() {
        isConnect = false;
        nick = (TextView) findViewById(R.id.nick);// 用户昵称
        number = (TextView) findViewById(R.id.phonenum);// 用户帐号
        swipeCardLayout = (RelativeLayout) findViewById(R.id.swipeCardLayout);// 刷卡布局
        callinlayout = (RelativeLayout) findViewById(R.id.callinlayout);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        mCallStateTips = (TextView) findViewById(R.id.layout_callin_duration);
        mCallMute = (ImageView) findViewById(R.id.layout_callin_mute);
        mCallHandFree = (ImageView) findViewById(R.id.layout_callin_handfree);
        mVHangUp = (Button) findViewById(R.id.layout_call_reject);
        mVtalkName = (TextView) findViewById(R.id.layout_callin_name);
        mVtalkName.setVisibility(View.VISIBLE);
        mVtalkNumber = (TextView) findViewById(R.id.layout_callin_number);
        controll_layout = findViewById(R.id.controll_layout);
        mCallStatus = (TextView) findViewById(R.id.call_status);

        mCallMute.setOnClickListener(this);
        mCallHandFree.setOnClickListener(this);
        mVHangUp.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        mVHangUp.setVisibility(View.GONE);
        controll_layout.setVisibility(View.GONE);
        mCallStateTips.setVisibility(View.GONE);
    }

    /**
     * Without extras, caller or call id the screen closes. Otherwise it loads them and registers a
     * data hook for this call that passes each buffer and its direction to eny and returns eny's
     * result to the SDK.
     */
    private void initialize(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
        } else {
            mVoipAccount = bundle.getString("com.ccp.phone.caller");
            mCurrentCallId = bundle.getString("com.ccp.phone.callid");
            if (mVoipAccount == null || mCurrentCallId == null) {
                finish();
                return;
            }
            //下面额可选信息
            String[] remote = bundle.getStringArray("com.ccp.phone.remote");
            if (remote != null && remote.length > 0) {
                for (String keyValue : remote) {
                    if (keyValue.startsWith(KEY_TEL)) {
                        mPhoneNumber = VoiceUtil.getLastwords(keyValue, "=");
                    } else if (keyValue.startsWith(KEY_NAME)) {
                        mNickName = VoiceUtil.getLastwords(keyValue, "=");
                    }
                }
            }
            if (checkeDeviceHelper()) {
                getDeviceHelper().setProcessDataEnabled(this.mCurrentCallId, true, new OnVoIPListener.OnCallProcessDataListener() {
                    @Override
                    public byte[] onCallProcessData(byte[] data, int transDirection) {
                        return eny(data, transDirection);
                    }
                });
            }
        }
    }

    /**
     * Marks the call connected, which switches doHandUpReleaseCall to its release path and makes
     * finishCalling wait before closing, then sets up the call tools.
     */
    public void initCallHold() {
        Log4Util.d(CCPHelper.DEMO_TAG, "[CallInActivity] initCallHold.收到呼叫连接，初始化通话界面.");
        isConnect = true;
        this.initCallTools();
    }

    @Override
    protected void loadAndShowData() {
    }

    /**
     * Cancel on the swipe screen and hang-up on the call screen share one path. Clearing
     * playboolean first keeps callHandup from reporting a call the user turned down as missed.
     */
    @Override
    protected void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
            case R.id.layout_call_reject:
                CallInForNFCActivity.this.shutdown = true;
                playboolean = false;// 停止播放语音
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

    /**
     * Releases the current call in the SDK, when there is one, before the parent's shutdown.
     */
    @Override
    public void shutDown() {
        //释放当前通话
        if (checkeDeviceHelper() && mCurrentCallId != null) {
            getDeviceHelper().releaseCall(this.mCurrentCallId);
        }
        super.shutDown();
    }



}
