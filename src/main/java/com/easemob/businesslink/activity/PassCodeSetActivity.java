/*
 * Settings screen that switches the app's passcode lock on or off and starts a passcode change.
 * Both actions open PasscodeManagePasswordActivity, passing one of the constants below as the
 * "type" extra and also as the request code. When that screen returns, onActivityResult shows a
 * toast for a successful set or change and then redraws the labels from DefaultAppLock's current
 * locked state. The modify row is shown only while a lock is set.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.DefaultAppLock;
import com.easemob.businesslink.R;

public class PassCodeSetActivity extends BaseActivity {
    private RelativeLayout rl_close_pwd, rl_modify_pwd;
    private Button btn_back_setting;
    private TextView tv_pwd_status;

    /**
     * Each constant serves as both the "type" extra and the request code, so onActivityResult can
     * tell which flow returned.
     */
    public static final int CHANGE_PASSWORD = 0x02;
    public static final int DISABLE_PASSLOCK = 0x01;
    public static final int ENABLE_PASSLOCK = 0x00;

    @Override
    protected int getContentViewID() {
        return R.layout.passcode_set_activity;
    }

    @Override
    protected void findViewById() {
        rl_close_pwd = (RelativeLayout) findViewById(R.id.rl_close_pwd);
        rl_modify_pwd = (RelativeLayout) findViewById(R.id.rl_modify_pwd);
        btn_back_setting = (Button) findViewById(R.id.btn_back_setting);
        tv_pwd_status = (TextView) findViewById(R.id.tv_pwd_status);
        // While locked, the status row offers to turn the lock off; otherwise it offers to turn it
        // on, and the modify row is hidden because there is no passcode to change.
        if (DefaultAppLock.getInstance(mApplication).isPasswordLocked()) {
            tv_pwd_status.setText(R.string.passcode_turn_off);
        } else {
            tv_pwd_status.setText(R.string.passcode_turn_on);
            rl_modify_pwd.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setUpView() {
        rl_close_pwd.setOnClickListener(this);
        rl_modify_pwd.setOnClickListener(this);
        btn_back_setting.setOnClickListener(this);
    }

    @Override
    protected void onClickEvent(View v) {
        // The same intent is built for every click, including the back button, which ignores it.
        Intent intent = new Intent(CTX, PasscodeManagePasswordActivity.class);
        switch (v.getId()) {
        case R.id.rl_close_pwd:
            // The lock state picks the flow: locked gives DISABLE_PASSLOCK (1), unlocked gives
            // ENABLE_PASSLOCK (0).
            int type = DefaultAppLock.getInstance(mApplication).isPasswordLocked() ? DISABLE_PASSLOCK : ENABLE_PASSLOCK;
            intent.putExtra("type", type);
            if (type == ENABLE_PASSLOCK) {
                // Only the enable flow sends a "message" prompt, wrapped in a Bundle; the disable
                // flow sends no message.
                Bundle bundle = new Bundle();
                bundle.putString("message", getString(R.string.set_passcode_lock_pwd));
                intent.putExtras(bundle);
            }
            startActivityForResult(intent, type);
            break;
        case R.id.rl_modify_pwd:
            intent.putExtra("type", CHANGE_PASSWORD);
            // A change starts by asking for the old passcode.
            intent.putExtra("message", getString(R.string.passcode_enter_old_passcode));
            startActivityForResult(intent, CHANGE_PASSWORD);
            break;
        case R.id.btn_back_setting:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void loadAndShowData() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case ENABLE_PASSLOCK:
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(CTX, R.string.password_set_sucess, Toast.LENGTH_SHORT).show();
            }
            break;
        case CHANGE_PASSWORD:
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(CTX, getString(R.string.passcode_modify_success), Toast.LENGTH_SHORT).show();
            }
            break;
        }
        // This runs for every request code and result, cancellations included. DISABLE_PASSLOCK
        // gets no toast and only this refresh.
        updateUI();

    }

    /**
     * Repeats the check made at startup, but also shows the modify row again once a lock exists,
     * which the startup code never does.
     */
    private void updateUI() {
        if (DefaultAppLock.getInstance(mApplication).isPasswordLocked()) {
            rl_modify_pwd.setVisibility(View.VISIBLE);
            tv_pwd_status.setText(R.string.passcode_turn_off);
        } else {
            tv_pwd_status.setText(R.string.passcode_turn_on);
            rl_modify_pwd.setVisibility(View.GONE);
            rl_modify_pwd.invalidate();
        }
    }
}
