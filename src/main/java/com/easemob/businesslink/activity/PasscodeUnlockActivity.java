/*
 * Lock screen that checks a six-digit passcode against DefaultAppLock and, when it matches,
 * finishes with RESULT_OK. While open it sets BusinesslinkApplication.IS_SHOW and stops
 * verification; onDestroy clears the flag and restarts verification. Entry is refused for 30
 * minutes after the stored passcode time. On device type 2 a swipe-card check is offered as
 * another way to unlock, and it also clears that time. Starting this screen requires a "mode"
 * extra.
 */
package com.easemob.businesslink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.PreferenceUtils;

import java.util.Calendar;
import java.util.Date;

public class PasscodeUnlockActivity extends AbstractPasscodeKeyboardActivity {
    public static final String INTENT_MODE = "mode";
    public static final int GESTURE_MODE_SET = 1;
    public static final int GESTURE_MODE_CLOSE = 4;
    public static final int GESTURE_MODE_VERIFY = 3;
    /**
     * Mode taken from the "mode" extra and passed on to showPasswordError when a passcode is
     * wrong.
     */
    int MODE;
    public static int REQUEST_CODE_SWIPE_CARD = 5;
    private boolean isBack = false;
    int verify_count = 0;

    @Override
    protected void getIntentInfo() {
        super.getIntentInfo();
        MODE = getIntent().getIntExtra(INTENT_MODE, -1);
        // The "back" extra decides whether the Back key simply closes this screen or sends the
        // user to the home screen.
        isBack = getIntent().getBooleanExtra("back", false);
        // With no mode extra, the default of -1 makes the launch fail with a RuntimeException.
        if (MODE == -1) {
            throw new RuntimeException("请输入跳转模式");
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Paired with onDestroy, which resets this flag and calls startVerify.
        BusinesslinkApplication.IS_SHOW = true;
        setVerify(false);
        BusinesslinkApplication.stopVerify();
    }

    @Override
    protected void setUpView() {
        // The swipe-card link appears only when the stored device type is 2.
        if(PreferenceUtils.getInstance(CTX).getDeviceType()==2){
            tvSwipe.setVisibility(View.VISIBLE);
        }else{
            tvSwipe.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onClickEvent(View v) {
        switch (v.getId()) {
        case R.id.tv_swipe:
            Intent nfcIntent = new Intent(this, SwipeCardCheckActivity.class);
            startActivityForResult(nfcIntent, REQUEST_CODE_SWIPE_CARD);
            break;

        default:
            break;
        }
    }

    @Override
    protected void loadAndShowData() {
    }

    @Override
    protected void onDestroy() {
        BusinesslinkApplication.IS_SHOW = false;
        mApplication.startVerify();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The method returns true for every key, so each key press counts as handled whatever
        // super returned.
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isBack) {
                // The lock is forced and the home screen is launched. This activity is not
                // finished, so the lock stays in place when the app is opened again.
                DefaultAppLock.getInstance(mApplication).forcePasswordLock();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                finish();
            }
        }
        return true;
    }

    @Override
    protected void onPinLockInserted() {
        // The stored time is compared with now in milliseconds. Example: stored 10:00:00, now
        // 10:20:00, gives 1,200,000 < 1,800,000, so only the "locked" toast is shown. A stored 0,
        // as written after a card swipe, always lets the check go ahead.
        long longTime = PreferenceUtils.getInstance(this).getPassCodeTime();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (cal.getTimeInMillis() - longTime < 1800 * 1000) {
            Toast.makeText(this, R.string.you_device_locked, Toast.LENGTH_SHORT).show();
        } else {
            // The six single-digit fields are joined in order to make the passcode.
            String passLock = pinCodeField1.getText().toString() + pinCodeField2.getText().toString() + pinCodeField3.getText().toString()
                    + pinCodeField4.getText().toString() + pinCodeField5.getText().toString() + pinCodeField6.getText().toString();

            if (DefaultAppLock.getInstance(mApplication).verifyPassword(passLock)) {
                setResult(RESULT_OK);
                // A correct passcode sets the stored error count back to MAX_ERROR_COUNT.
                PreferenceUtils.getInstance(CTX).setPassCodeError(MAX_ERROR_COUNT);
                finish();

            } else {
                // The Thread is never started; it is only passed to runOnUiThread as a Runnable,
                // so run executes on the UI thread.
                Thread shake = new Thread() {
                    @Override
                    public void run() {
                        Animation shake = AnimationUtils.loadAnimation(PasscodeUnlockActivity.this, R.anim.shake);
                        findViewById(R.id.AppUnlockLinearLayout1).startAnimation(shake);
                        showPasswordError(MODE);
                        pinCodeField1.setText("");
                        pinCodeField2.setText("");
                        pinCodeField3.setText("");
                        pinCodeField4.setText("");
                        pinCodeField5.setText("");
                        pinCodeField6.setText("");
                        // The fields are cleared and focus returns to the first one, so the next
                        // attempt starts from a blank entry.
                        pinCodeField1.requestFocus();
                    }

                };
                runOnUiThread(shake);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful card check clears the stored lock time and resets the error count, then
        // finishes with the same RESULT_OK as a correct passcode.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SWIPE_CARD) {
            PreferenceUtils.getInstance(this).setPassCodeTime(0L);
            PreferenceUtils.getInstance(CTX).setPassCodeError(MAX_ERROR_COUNT);
            setResult(RESULT_OK);
            finish();
        }
    }
}
