/*
 * Shows and edits the signed-in user's profile: avatar, nickname, signature and sex. setUpView
 * reads the current user from the user manager and fills the text views. It then loads the avatar
 * from the in-memory avatar cache, falling back to a local thumbnail file and then to a network
 * download. Taps open other screens for a result, and onActivityResult sends each edit to the
 * server with updateRemoteUser, putting back the last confirmed value if the server rejects it. An
 * avatar change goes through pick, crop, local JPEG save and upload, then a profile update driven
 * by messages to headerHander.
 */
package com.easemob.businesslink.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.businesslink.BusinesslinkApplication;
import com.easemob.businesslink.R;
import com.easemob.businesslink.utils.CommonUtils;
import com.easemob.businesslink.utils.ImageCache;
import com.easemob.businesslink.utils.SMTLog;
import com.easemob.businesslink.utils.ToastUtil;
import com.easemob.businesslink.utils.UploadUtils;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.easemob.user.callbacks.UpdateAccountCallBack;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Profile screen whose edits change the shared currentUser object first and are confirmed or
 * undone by the remote-update callbacks; those callbacks return to the UI thread through
 * runOnUiThread or headerHander before touching views.
 */
public class MyProfileActivity extends BaseActivity {
    private RelativeLayout change_avator, rl_nickName, rl_individualitySignature, rl_sex;
    private ImageView show_image;
    private TextView nickName, signature, sex;
    /**
     * Cropped avatar taken from the application object after the crop screen returns; it is kept
     * here so the handler can cache and show it once the profile update succeeds.
     */
    private Bitmap headBitmap;
    private EMUser currentUser;
    /**
     * Sex code: "M", "F" or "U". It stays "U" when the user has no stored sex property, because
     * the lookup in setUpView throws and the catch leaves the default.
     */
    private String strSex = "U";
    /**
     * Last sex value the server accepted; on a failed update both strSex and the user property are
     * reset to it.
     */
    private String oldStrSex = "";
    /**
     * Last nickname the server accepted, restored to the user and the text view when a nickname
     * update fails.
     */
    private String oldNick = "";
    private ProgressDialog saveinfoPD;
    /**
     * Base avatar folder URL built by getBaseUrlByAppKey; the upload callback appends the returned
     * uuid to it to form the new avatar URL.
     */
    private String remoteFilePath = "";
    public static final String TAG = MyProfileActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult, matched in onActivityResult: 0 is the pick step, 1
     * the crop, 2 the nickname, 3 is unused here, 4 the signature.
     */
    private static final int REQUEST_CODE_BEFORE_CROP = 0;
    private static final int REQUEST_CODE_CROP = 1;
    private static final int REQUEST_CODE_NICK_NAME = 2;
    private static final int REQUEST_CODE_SEX = 3;
    private static final int REQUEST_CODE_SIGNATURE = 4;
    /**
     * Target file of the thumbnail download, set in downLoadThumnailImage; its callbacks read this
     * field when they run instead of a captured copy, so the value seen is the latest one set.
     */
    private String localFilePath;

    @Override
    protected void findViewById() {
        // Binds every view used later, so it must run before setUpView attaches listeners and
        // fills text.
        change_avator = (RelativeLayout) findViewById(R.id.rl_change_avator);
        rl_nickName = (RelativeLayout) findViewById(R.id.rl_nick_name);
        rl_individualitySignature = (RelativeLayout) findViewById(R.id.rl_individuality_signature);
        rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
        show_image = (ImageView) findViewById(R.id.iv_show_image);
        nickName = (TextView) findViewById(R.id.tv_nickname);
        signature = (TextView) findViewById(R.id.tv_signature);
        sex = (TextView) findViewById(R.id.tv_sex);
        setVerify(false);
    }

    @Override
    protected void onClickEvent(View v) {

    }

    @Override
    protected void loadAndShowData() {

    }

    @Override
    protected int getContentViewID() {
        return R.layout.activity_my_profile;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs at error level under the "###" tag so the lifecycle call stands out in the log.
        SMTLog.e("###", "onstart myprofile");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SMTLog.e("###", "onrestart myprofile");
    }

    @Override
    @SuppressLint("NewApi")
    protected void setUpView() {
        // 更改用户头像
        change_avator.setOnClickListener(new ClickListener());
        // Each view gets its own ClickListener instance; they all share one switch on the view id,
        // so a new clickable row only needs a new case there.
        show_image.setOnClickListener(new ClickListener());
        rl_nickName.setOnClickListener(new ClickListener());
        rl_individualitySignature.setOnClickListener(new ClickListener());
        rl_sex.setOnClickListener(new ClickListener());
        // Looks up the full user record by the current user name; if none is found, every field
        // keeps its layout default and the avatar is not loaded.
        currentUser = EMUserManager.getInstance().getUserByName(EMUserManager.getInstance().getCurrentUserName());
        if (currentUser != null) {
            if (currentUser.getNick() != null) {
                nickName.setText(currentUser.getNick());
                // Saved so a failed nickname update can restore the previous text.
                oldNick = currentUser.getNick();
            }

            if (currentUser.getSignature() != null) {
                signature.setText(currentUser.getSignature());
            }

            try {
                // A user who never set a sex has no such property, and the lookup throws instead
                // of returning a value.
                strSex = currentUser.getStringProperty("sex");

            } catch (EMResourceNotExistException e) {
                // 注册的时候没有设置，所以默认U没有设置
            }
            // Records the starting value as the confirmed one, so a later failed update can go
            // back to it.
            oldStrSex = strSex;
            setSexText();
            if (!TextUtils.isEmpty(currentUser.getAvatorUrl())) {
                // Takes the part of the URL after the last slash as the image name. For a URL
                // ending in /avator/abc it gives abc; with no slash, lastIndexOf returns -1 and
                // the whole string is used.
                final String imagename = currentUser.getAvatorUrl().substring(currentUser.getAvatorUrl().lastIndexOf("/") + 1, currentUser.getAvatorUrl().length());

                // The avatar cache keys thumbnails as "th" plus the image name; the handler's
                // success case stores the freshly uploaded avatar under the same key, so both
                // paths hit the same entry.
                Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + imagename);
                if (bitmap == null) {
                    // 加载本地缩略图，解码失败时从网络下载
                    AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Shows the default picture while the background load runs, so no
                            // stale image stays on screen.
                            show_image.setImageResource(R.drawable.default_avatar);
                        }

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap bitmap;
                            // A missing thumbnail file returns null, and onPostExecute then shows
                            // the default avatar; no download is started in that case.
                            File file = UserUtil.getThumbAvatorPath(imagename);
                            if (!file.exists()) {
                                bitmap = null;
                            } else {
                                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                if (bitmap != null) {
                                    // Builds a rounded copy and recycles the decoded original, so
                                    // only the rounded bitmap is returned and cached.
                                    Bitmap rounedBitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
                                    bitmap.recycle();
                                    bitmap = rounedBitmap;
                                } else {
                                    // The file exists but can't be decoded, so a fresh download is
                                    // started; this call still returns null, and the download
                                    // callback replaces the default image later if it succeeds.
                                    downLoadThumnailImage(currentUser.getAvatorUrl());
                                }
                            }
                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            if (result != null) {
                                show_image.setImageBitmap(result);
                                // Caches only successfully decoded bitmaps, so a later visit skips
                                // the disk read.
                                AvatorUtils.getAvatorCache().put("th" + imagename, result);
                            } else {
                                show_image.setImageResource(R.drawable.default_avatar);
                            }
                        }
                    };
                    // On API 11 and later, execute() runs tasks one after another;
                    // executeOnExecutor with the thread pool lets this load run alongside other
                    // queued tasks. Older releases use execute().
                    if (Build.VERSION.SDK_INT > 10) {
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        asyncTask.execute();
                    }

                } else {
                    show_image.setImageBitmap(bitmap);
                }
            } else {
                // Avatar url为空
                show_image.setImageResource(R.drawable.default_avatar);
            }
        }

    }

    /***
     * 返回
     */
    public void fallBack(View v) {
        // Back and the back button both report RESULT_OK to the caller, whatever was or wasn't
        // edited.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Routes the hardware back key through fallBack so the caller gets the same result as from
        // the on-screen back control.
        fallBack(null);
    }

    private class ClickListener implements View.OnClickListener {

        /***
         * 自定义点击事件：修改头像、个性签名、性别和昵称。
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 更换自己的头像
                case R.id.rl_change_avator:
                    // Opens the picker screen; its result comes back under
                    // REQUEST_CODE_BEFORE_CROP, which then starts the crop step.
                    startActivityForResult(new Intent(MyProfileActivity.this, ActionSheet.class).putExtra("return-data", true), REQUEST_CODE_BEFORE_CROP);
                    break;
                // 显示大图
                case R.id.iv_show_image:
                    Intent intent = new Intent(MyProfileActivity.this, ShowBigImage.class);
                    // Passes the user name, the fallback drawable, the remote URL and the local
                    // file path, so the viewer can show the avatar from either source.
                    intent.putExtra("username", currentUser.getUsername());
                    intent.putExtra("default_image", R.drawable.default_avatar);
                    intent.putExtra("remotepath", currentUser.getAvatorUrl());
                    intent.putExtra("uri", currentUser.getAvatorPath());
                    intent.putExtra("showAvator", true);
                    startActivity(intent);
                    break;
                /**
                 * 修改用户的昵称
                 */
                case R.id.rl_nick_name:
                    Intent nickIntent = new Intent();
                    nickIntent.setClass(MyProfileActivity.this, ModifyContactItemActivity.class);
                    String nick_contnent = currentUser.getNick();
                    // The requesttype extra marks this as a nickname edit for the editor screen;
                    // the new text comes back in the "content" extra under REQUEST_CODE_NICK_NAME.
                    nickIntent.putExtra("title", getString(R.string.nick_name)).putExtra("content", nick_contnent).putExtra("requesttype", ModifyContactItemActivity.REQUEST_TYPE_NICK_NAME);
                    startActivityForResult(nickIntent, REQUEST_CODE_NICK_NAME);
                    break;
                /**
                 * 修改用户的个性签名
                 */
                case R.id.rl_individuality_signature:
                    Intent signatureIntent = new Intent();
                    signatureIntent.setClass(MyProfileActivity.this, ModifyContactItemActivity.class);
                    String signature_content = currentUser.getSignature();
                    // Same editor screen as the nickname, without a requesttype extra; the result
                    // returns under REQUEST_CODE_SIGNATURE.
                    signatureIntent.putExtra("title", getString(R.string.individuality_signature)).putExtra("content", signature_content);
                    startActivityForResult(signatureIntent, REQUEST_CODE_SIGNATURE);
                    break;
                /**
                 * 修改用户的性别
                 */
                case R.id.rl_sex:
                    // Builds the sex picker from a layout inflated with no parent, since the
                    // dialog supplies its own container.
                    final View dialogView = LayoutInflater.from(CTX).inflate(R.layout.modify_contact_sex_activity, null);
                    android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(CTX);
                    dialog.setCancelable(true);
                    dialog.setView(dialogView);
                    Button button = (Button) dialogView.findViewById(R.id.btn_ok);
                    final Dialog alertDialog = dialog.create();
                    final RadioButton rbMale = (RadioButton) dialogView.findViewById(R.id.rb_male);
                    final RadioButton rbFemale = (RadioButton) dialogView.findViewById(R.id.rb_female);
                    // Pre-checks the button that matches the current code; "U" or any other value
                    // leaves both unchecked.
                    if (strSex.equals("M")) {
                        rbMale.setChecked(true);
                        rbFemale.setChecked(false);
                    } else if (strSex.equals("F")) {
                        rbMale.setChecked(false);
                        rbFemale.setChecked(true);
                    } else {
                        rbMale.setChecked(false);
                        rbFemale.setChecked(false);
                    }

                    // Listeners are attached after the initial setChecked calls, so the
                    // pre-selection above does not pass through onCheckedListener.
                    rbMale.setOnCheckedChangeListener(onCheckedListener);
                    rbFemale.setOnCheckedChangeListener(onCheckedListener);

                    final Button btnEntrue = (Button) dialogView.findViewById(R.id.entrue);
                    btnEntrue.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // strSex already holds the radio choice from onCheckedListener; the
                            // label and the user property are updated at once, before the server
                            // replies.
                            alertDialog.dismiss();
                            setSexText();
                            currentUser.setProperty("sex", strSex);
                            // Sends only the "sex" field, so other profile fields on the server
                            // stay as they are.
                            EMUserManager.getInstance().updateRemoteUser(currentUser, new String[] { "sex" }, new UpdateAccountCallBack() {

                                @Override
                                public void onSuccess(EMUser newuser) {
                                    // Stores the server's copy locally and makes it the current
                                    // user, then records its sex as the new confirmed value.
                                    EMUserManager.getInstance().updateLocalUser(newuser);
                                    currentUser = newuser;
                                    try {
                                        oldStrSex = currentUser.getStringProperty("sex");
                                    } catch (EMResourceNotExistException e) {
                                    }
                                    // The callback may arrive off the UI thread, so the toast is
                                    // posted to it.
                                    CTX.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            ToastUtil.showShort(CTX, R.string.update_gender_success);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(EaseMobException cause) {

                                    SMTLog.d(TAG, cause.getMessage());
                                    // Puts the last confirmed value back on the user object and in
                                    // strSex, then refreshes the label on the UI thread.
                                    currentUser.setProperty("sex", oldStrSex);
                                    strSex = oldStrSex;
                                    CTX.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            setSexText();
                                            ToastUtil.showShort(CTX, R.string.update_gender_failed);
                                        }
                                    });
                                }
                            });
                        }
                    });
                    alertDialog.show();
                    break;
                default:
                    break;

            }

        }
    }

    /**
     * Only a button becoming checked changes strSex; unchecking does nothing, so with two radio
     * buttons the last one checked wins.
     */
    CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.rb_male) {
                if (isChecked) {
                    strSex = "M";
                }
            } else if (buttonView.getId() == R.id.rb_female) {
                if (isChecked) {
                    strSex = "F";

                }
            }

        }

    };

    /**
     * Maps the sex code to a label; "U" and any unknown code, null included, show the not-set
     * text.
     */
    private void setSexText() {
        if ("U".equals(strSex)) {
            sex.setText(R.string.no_set);
        } else if ("F".equals(strSex)) {
            sex.setText(R.string.female);
        } else if ("M".equals(strSex)) {
            sex.setText(R.string.male);
        } else {
            sex.setText(R.string.no_set);
        }
    }

    private String getBaseUrlByAppKey() {
        String BASE_URL = null;
        if (BusinesslinkApplication.USER_SERVER.contains("http://")) {
            BASE_URL = BusinesslinkApplication.USER_SERVER + "/" + BusinesslinkApplication.APPKEY.replaceFirst("#", "/") + "/avator/";
        } else {
            BASE_URL = "http://" + BusinesslinkApplication.USER_SERVER + "/" + BusinesslinkApplication.APPKEY.replaceFirst("#", "/") + "/avator/";
        }
        return BASE_URL;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens are ignored, so nothing changes unless the result is
        // RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_BEFORE_CROP:
                Uri uri;
                // A picked gallery image comes back as the result URI; otherwise the image is read
                // from the fixed tmp.jpg file in the external cache directory.
                if (data.getBooleanExtra("isLocal", false)) {
                    uri = data.getData();
                } else {
                    uri = Uri.fromFile(new File(getExternalCacheDir(), "tmp.jpg"));
                }
                startActivityForResult(new Intent(this, CropImage.class).putExtra("uri", uri), REQUEST_CODE_CROP);
                break;
            case REQUEST_CODE_CROP:
                final BusinesslinkApplication applictaion = (BusinesslinkApplication) getApplication();
                // The crop screen hands its bitmap over through a field on the application object
                // rather than through the result intent.
                headBitmap = applictaion.myHeadBm;
                FileOutputStream fos = null;
                // A fresh unique ID names the local file, so each upload writes a new file instead
                // of overwriting an earlier avatar.
                final String localfileName = CommonUtils.getUniqueID();
                if (UserUtil.sdCardIsExsit()) {
                    try {
                        fos = new FileOutputStream(UserUtil.getAvatorPath(localfileName));
                        // Saves as JPEG at quality 100, the top of the 0–100 scale; the upload
                        // below sends this file.
                        headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } catch (FileNotFoundException e) {
                        SMTLog.e(TAG, e.getMessage());
                    } finally {
                        if (fos != null)
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                } else {
                    ToastUtil.showShort(CTX, R.string.sdcard_no_exits);
                    // Without external storage there is no file to upload, so the method returns
                    // before the progress dialog is created.
                    return;
                }
                saveinfoPD = new ProgressDialog(this);
                saveinfoPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                saveinfoPD.setCanceledOnTouchOutside(false);
                saveinfoPD.setMessage(getString(R.string.upload_pic));
                saveinfoPD.show();
                // The uploader targets the storage URL from the chat config, while the stored
                // avatar address uses remoteFilePath.
                UploadUtils uploadInstance = new UploadUtils(this, EMChatConfig.getInstance().getStorageUrl());
                remoteFilePath = getBaseUrlByAppKey();
                final String localPath = UserUtil.getAvatorPath(localfileName).getAbsolutePath();
                SMTLog.d(TAG, "LocalPath = " + localPath + " remote path = " + remoteFilePath);
                Map<String, String> headers = new HashMap<String, String>();
                // The upload needs a bearer token; with none, the dialog is dismissed and a toast
                // asks the user to check the network.
                if (null != EMChatConfig.getInstance().AccessToken) {
                    headers.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
                    SMTLog.d(TAG, "开始异步上传头像");
                    final String accessToken = EMChatConfig.getInstance().AccessToken;
                    uploadInstance.uploadFileInBackground(localPath, remoteFilePath, accessToken, null, headers, new CloudOperationCallback() {
                        @Override
                        public void onSuccess(String message) {
                            SMTLog.d(TAG, "upload complete");
                            // 从上传结果中解析uuid，拼成头像地址
                            String uuid = "";
                            try {
                                JSONObject jsonResult = new JSONObject(message);
                                // Reads the uuid of the first entity in the upload response. If
                                // parsing fails, uuid stays empty and the avatar URL becomes the
                                // bare base folder.
                                uuid = jsonResult.getJSONArray("entities").getJSONObject(0).getString("uuid");
                            } catch (Exception e) {
                                EMLog.e("sendImageMessage", "json parse exception remotefilepath:" + remoteFilePath);
                            }
                            // The URL and local path are set on the user object here, but only
                            // sent to the server when the handler processes message 0.
                            currentUser.setAvatorUrl(remoteFilePath + uuid);
                            currentUser.setAvatorPath(localPath);
                            // Hands control to the handler, which sends the "picture" field to the
                            // server on the handler's thread.
                            headerHander.sendEmptyMessage(0);
                        }

                        @Override
                        public void onProgress(int progress) {
                            SMTLog.d(TAG, "Progress: " + progress);
                            // Each progress report posts message 3, which sets the upload text on
                            // the dialog and shows it again.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = Message.obtain();
                                    msg.what = 3;
                                    msg.arg1 = progress;
                                    headerHander.sendMessage(msg);
                                }
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            SMTLog.d(TAG, "Error: " + msg);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Upload failures dismiss the dialog and leave the user's
                                    // avatar fields unchanged.
                                    saveinfoPD.dismiss();
                                    Toast.makeText(MyProfileActivity.this, R.string.prompty_uploading_avatar_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });

                } else {
                    saveinfoPD.dismiss();
                    Toast.makeText(CTX, "请检查网络！", Toast.LENGTH_SHORT).show();
                }

                break;
            case REQUEST_CODE_NICK_NAME:
                String strContent = data.getStringExtra("content");
                // An empty nickname is refused with a toast, and no server call is made.
                if (TextUtils.isEmpty(strContent)) {
                    ToastUtil.showShort(CTX, R.string.nick_no_null);
                } else {
                    // Updates the user object and label before the server replies; onFailure puts
                    // both back to oldNick.
                    currentUser.setNick(strContent);
                    nickName.setText(strContent);

                    EMUserManager.getInstance().updateRemoteUser(currentUser, new String[] { "nick" }, new UpdateAccountCallBack() {

                        @Override
                        public void onSuccess(EMUser newuser) {
                            currentUser = newuser;
                            // Only a confirmed change moves oldNick forward, so a later failure
                            // goes back to the server's last accepted name.
                            oldNick = currentUser.getNick();
                            EMUserManager.getInstance().updateLocalUser(newuser);
                            SMTLog.d(TAG, "onSuccess:" + newuser.getUsername());
                            CTX.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ToastUtil.showShort(CTX, R.string.update_nikname_sucess);
                                }
                            });
                        }

                        @Override
                        public void onFailure(EaseMobException cause) {
                            SMTLog.e(TAG, cause.getMessage());
                            currentUser.setNick(oldNick);
                            CTX.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ToastUtil.showShort(CTX, R.string.update_nikname_failed);
                                    nickName.setText(oldNick);
                                }
                            });
                        }

                    });
                }
                break;
            case REQUEST_CODE_SIGNATURE:
                final String signature_content = data.getStringExtra("content");
                // The previous signature is captured before the change so onFailure can restore
                // it. Unlike the nickname, an empty signature is accepted and sent.
                final String oldSignature = currentUser.getSignature();
                currentUser.setSignature(signature_content);
                signature.setText(signature_content);
                EMUserManager.getInstance().updateRemoteUser(currentUser, new String[] { "signature" }, new UpdateAccountCallBack() {

                    @Override
                    public void onSuccess(EMUser newuser) {
                        currentUser = newuser;
                        // 设置成功，在数据库中也修改
                        EMUserManager.getInstance().updateLocalUser(newuser);
                        SMTLog.d(TAG, "onSuccess:" + newuser.getUsername());
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtil.showShort(CTX, R.string.update_signature_sucess);
                            }
                        });
                    }

                    @Override
                    public void onFailure(EaseMobException cause) {
                        SMTLog.e(TAG, cause.getMessage());
                        // Undoes the optimistic change on the user object; the label is reset on
                        // the UI thread below.
                        currentUser.setSignature(oldSignature);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtil.showShort(CTX, R.string.update_signature_failed);
                                signature.setText(oldSignature);
                            }
                        });
                    }
                });
                break;
            default:
                break;
            }

        }
    }

    /**
     * Drives the end of the avatar flow by message code: 0 means upload done, so update the
     * profile; 1 means the profile update failed; 2 means it succeeded; 3 means an upload progress
     * tick. The handler is bound to the looper of the thread that creates the activity, so the
     * view updates in cases 1 to 3 run there.
     */
    Handler headerHander = new Handler() {

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:// 上传成功，更新用户的头像信息
                // Message 0 may arrive after the dialog was cleared by an earlier success, so a
                // new one is made to carry the updating text.
                if (null == saveinfoPD) {
                    saveinfoPD = new ProgressDialog(MyProfileActivity.this);
                }
                saveinfoPD.setMessage(getString(R.string.updating));
                // Sends only the "picture" field built from the upload's uuid; both outcomes
                // report back to this handler, as message 2 or message 1 with the error text in
                // obj.
                EMUserManager.getInstance().updateRemoteUser(currentUser, new String[] { "picture" }, new UpdateAccountCallBack() {

                    @Override
                    public void onSuccess(EMUser newuser) {
                        currentUser = newuser;
                        EMUserManager.getInstance().updateLocalUser(newuser);
                        headerHander.sendEmptyMessage(2);
                    }

                    @Override
                    public void onFailure(EaseMobException cause) {
                        Message message = Message.obtain();
                        message.obj = cause.getMessage();
                        message.what = 1;
                        headerHander.sendMessage(message);
                    }
                });
                break;
            case 1:// 失败
                   // 头像更新失败
                if (null != saveinfoPD) {
                    saveinfoPD.dismiss();
                }
                SMTLog.e(TAG, "更新数据失败，请重试！错误码：:" + msg.obj);
                // On failure the avatar view falls back to the default image rather than the new
                // crop.
                show_image.setImageResource(R.drawable.default_avatar);
                ToastUtil.showShort(CTX, R.string.data_update_failed);
                break;
            // 更新成功
            case 2:
                if (null != saveinfoPD) {
                    saveinfoPD.dismiss();
                    // Clearing the dialog reference here is why case 0 checks for null before
                    // using it.
                    saveinfoPD = null;
                }
                // Uses the same last-segment naming and "th" key as setUpView, so the new bitmap
                // replaces the cached thumbnail that the next screen load reads.
                String imagename = currentUser.getAvatorUrl().substring(currentUser.getAvatorUrl().lastIndexOf("/") + 1, currentUser.getAvatorUrl().length());
                AvatorUtils.getAvatorCache().put("th" + imagename, headBitmap);
                show_image.setImageBitmap(headBitmap);
                break;
            case 3:
                // Re-shows the dialog only while its owner activity exists and is not destroyed;
                // isDestroyed needs API 17, hence the NewApi suppression.
                if (saveinfoPD != null && saveinfoPD.getOwnerActivity() != null && !saveinfoPD.getOwnerActivity().isDestroyed()) {
                    saveinfoPD.setMessage(getString(R.string.upload_pic));
                    saveinfoPD.show();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * 根据URL下载缩略图到本地路径，下载失败的话，用默认头像
     * 
     * @param remoteFilePath
     */
    private void downLoadThumnailImage(final String remoteFilePath) {
        // 异步去下载图片
        final Map<String, String> maps = new HashMap<String, String>();
        // Sends the bearer token and asks for raw bytes; the same map is passed to the download
        // call on the worker thread.
        maps.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
        maps.put("Accept", "application/octet-stream");
        String username = currentUser.getUsername();
        // A user known to the user manager is saved under the avatar path named by the user name;
        // anyone else goes to the image folder, named by the last segment of the remote path.
        if (EMUserManager.getInstance().hasUser(username)) {
            localFilePath = UserUtil.getAvatorPath(username).getAbsolutePath();
        } else {
            // 如果远程地址中含有"/",需要截取后面的字符串，如果不含，则直接用该字符串作为文件名。
            if (remoteFilePath.contains("/")) {
                String tempStrName = remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);
                localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/" + tempStrName;
            } else {
                localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/" + remoteFilePath;
            }
        }
        // Downloads from the chat config's storage URL, the same host the avatar upload uses.
        final HttpFileManager httpFileMgr = new HttpFileManager(this, EMChatConfig.getInstance().getStorageUrl());
        CloudOperationCallback callback = new CloudOperationCallback() {

            @Override
            public void onSuccess(String result) {

                runOnUiThread(new Runnable() {

                    public void run() {
                        // Decodes the file scaled to the screen's pixel size, then swaps in a
                        // rounded copy and recycles the original, as in setUpView.
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;
                        Bitmap bitmap = ImageUtils.decodeScaleImage(localFilePath, width, height);
                        if (bitmap != null) {
                            Bitmap rounedbitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
                            bitmap.recycle();
                            bitmap = rounedbitmap;
                        }
                        if (bitmap == null) {
                            show_image.setImageResource(R.drawable.default_avatar);
                        } else {
                            show_image.setImageBitmap(bitmap);
                            // A good image goes into ImageCache keyed by the local file path, a
                            // different cache and key from the "th" avatar cache.
                            ImageCache.getInstance().put(localFilePath, bitmap);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(String msg) {
                // Removes any partial file so a later load won't try to decode it, then shows the
                // default avatar.
                File file = new File(localFilePath);
                if (file.exists()) {
                    file.delete();
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        show_image.setImageResource(R.drawable.default_avatar);

                    }
                });
            }

        };
        // downloadFile runs on a new plain thread; the callbacks post to the UI thread before
        // touching any view.
        new Thread(new Runnable() {

            @Override
            public void run() {
                httpFileMgr.downloadFile(remoteFilePath, localFilePath, EaseMobUserConfig.getInstance().APPKEY, maps, callback);
            }
        }).start();
    }

}
