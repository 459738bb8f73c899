/*
 * Loads user avatar bitmaps for display by checking a shared in-memory LruCache first, then a
 * local file, and finally downloading that file on a background thread. Full avatars are cached
 * under the user name and rounded thumbnails under "th" plus the user name, both in the one cache.
 * The set methods drive the flow: they show a default image at once, and after a download succeeds
 * they decode the file through the matching get method and post the result to the UI thread of the
 * given Activity. A file that fails to decode is deleted, so a later set call downloads it again.
 */
package com.easemob.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.example.smtusersdk.R;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.util.EMLog;
import com.ixsarex.util.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AvatorUtils {

    /**
     * Created lazily by getAvatorCache; code here reaches it through that getter rather than the
     * field.
     */
    private static LruCache<String,Bitmap> avatarCache = null;
    
    public static LruCache<String,Bitmap> getAvatorCache(){
        if(avatarCache == null){
            // The budget is one sixteenth of the VM heap limit, so a 64 MB limit gives a 4 MB
            // cache.
            avatarCache = new LruCache<String, Bitmap>(
                    (int) (Runtime.getRuntime().maxMemory() / 16)) {
                // Charging each entry its pixel bytes makes eviction follow memory use; a bitmap
                // 100 rows tall with 400 bytes per row costs 40,000 of the budget.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than
                    // number of items.

                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        
        return avatarCache;
    }
  
    /**
     * Returns the cached full avatar, or decodes the local avatar file scaled by 120 and caches
     * it; returns null when there is no file or the decode fails.
     */
    public static Bitmap getAvatorBitmap(String userName){
        Bitmap bitmap = getAvatorCache().get(userName);
        if(bitmap == null){
            File file = UserUtil.getAvatorPath(userName);
            if(file.exists()){
                int picSize = 120;
                bitmap = ImageUtils.decodeScaleImage(file.getAbsolutePath(), picSize, picSize);
                // A file that can't be decoded is removed along with any cache entry, so the next
                // setAvatorBitmap call sees no file and downloads it again.
                if(bitmap == null){
                    getAvatorCache().remove(userName);
                    file.delete();
                }else{
                    getAvatorCache().put(userName, bitmap);
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * Thumbnail counterpart of getAvatorBitmap: decodes the thumbnail file at full size, rounds
     * its corners and caches the rounded copy under "th" plus the user name.
     */
    public static Bitmap getThumbAvatorBitmap(String userName){
        System.err.println("get avator bitmap for user:" + userName);
        Bitmap bitmap = getAvatorCache().get("th" + userName);
        if(bitmap == null){
            File file = UserUtil.getThumbAvatorPath(userName);
            if(file.exists()){
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if(bitmap == null){
                    getAvatorCache().remove("th" + userName);
                    file.delete();
                } else {
                	// Only the rounded copy is kept; the decoded source is recycled at once, so
                	// nothing else may hold a reference to it.
                	Bitmap newBitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
                	bitmap.recycle();
                	bitmap = newBitmap;
                    getAvatorCache().put("th" + userName, bitmap);
                    EMLog.d("img", " loaded thumbavator file:" + file.getAbsolutePath());
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * Shows a user's full avatar in imageView: the default image when hexStringId is null, the
     * cached bitmap when present, the decoded local file when it exists, and otherwise the default
     * while the file downloads in the background.
     */
    public static void setAvatorBitmap(final String userName, final String hexStringId, final ImageView imageView, final Context context){
        
    	Bitmap cacheBitmap = getAvatorCache().get(userName);
        // A null id means there is nothing to download, so the default is shown even if a bitmap
        // for the user is cached.
        if(hexStringId == null){
        	imageView.setImageResource(R.drawable.default_avatar);
        }else if(cacheBitmap == null){
            final File file = UserUtil.getAvatorPath(userName);
            if(file.exists()){
                Bitmap bitmap = getAvatorBitmap(userName);
                if(bitmap != null){
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageResource(R.drawable.default_avatar);
                }
            } else {
                // The default stays visible until the download finishes; if it fails, onError only
                // logs and the default remains.
                imageView.setImageResource(R.drawable.default_avatar);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> headers = new HashMap<String, String>();
                        // The download request carries the chat access token as a bearer
                        // credential and asks for raw bytes.
                        headers.put("Authorization", "Bearer "+EMChatConfig.getInstance().AccessToken);
                        headers.put("Accept", "application/octet-stream");                                                     
                        HttpFileManager httpFileMgr = new HttpFileManager(EaseMobUserConfig.getInstance().applicationContext, EMChatConfig.getInstance().getStorageUrl());
                        httpFileMgr.downloadFile(hexStringId, 
                                                file.getAbsolutePath(), 
                                                EMChatConfig.getInstance().APPKEY, headers, new CloudOperationCallback() {
                            
                            @Override
                            public void onSuccess(String data) {
                                EMLog.d("ease", "download complete");
                                
                                // Decoding runs on the download thread, and only the view update
                                // is posted to the UI thread, which is why context must be an
                                // Activity.
                                final Bitmap bm = getAvatorBitmap(userName);
                                
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(bm != null){
                                            imageView.setImageBitmap(bm);
                                            getAvatorCache().put(userName, bm);
                                        }else{
                                            imageView.setImageResource(R.drawable.default_avatar);
                                        }
                                    }
                                });
                            }
                            
                            @Override
                            public void onProgress(int progress) {
                                EMLog.d("ease", "download progress: " + progress);
                            }
                            
                            @Override
                            public void onError(String error) {
                                EMLog.d("ease", "download error: " + error);
                            }
                        });
                    }
                }).start();
            }
        }else{
        	imageView.setImageBitmap(cacheBitmap);
        }
    }
    
    /**
     * Same flow as setAvatorBitmap for the rounded thumbnail, using the "th" cache key and the
     * thumbnail download call.
     */
    public static void setThumbAvatorBitmap(final String userName, final String hexStringId, final ImageView imageView, final Context context){
        Bitmap cacheBitmap = getAvatorCache().get("th" + userName);
        if(hexStringId == null){ 
            imageView.setImageResource(R.drawable.default_avatar);
        }else if(cacheBitmap == null){
            final File file = UserUtil.getThumbAvatorPath(userName);
            if(file.exists()){
                Bitmap bitmap = getThumbAvatorBitmap(userName);
                // A file that fails to decode yields null here, which clears the view instead of
                // showing the default image.
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.default_avatar);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer "+EMChatConfig.getInstance().AccessToken);
                        headers.put("Accept", "application/octet-stream");                                                     
                        HttpFileManager httpFileMgr = new HttpFileManager(EaseMobUserConfig.getInstance().applicationContext, EMChatConfig.getInstance().getStorageUrl());
                        // hexStringId names the file on the storage server, and the downloaded
                        // thumbnail is written to the local thumbnail path that
                        // getThumbAvatorBitmap later reads.
                        httpFileMgr.downloadThumbnailFile(hexStringId, 
                                                file.getAbsolutePath(), 
                                                EMChatConfig.getInstance().APPKEY, 
                                                null,
                                                60,
                                                true,
                                                headers, new CloudOperationCallback() {
                            
                            @Override
                            public void onSuccess(String data) {
                                EMLog.d("ease", "download complete");
                                                                
                                // getThumbAvatorBitmap already caches the bitmap it decodes; the
                                // put on the UI thread stores the same bitmap again.
                                final Bitmap bm = getThumbAvatorBitmap(userName);
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {
                                    	imageView.setImageBitmap(bm);
                                    	// LruCache rejects null values
                                    	if(bm != null){
                                    		getAvatorCache().put("th" + userName, bm);
                                    	}
                                    }
                                });
                            }
                            
                            @Override
                            public void onProgress(int progress) {
                                EMLog.d("ease", "download progress: " + progress);
                            }
                            
                            @Override
                            public void onError(String error) {
                                EMLog.d("ease", "download error: " + error);
                            }
                        });
                    }
                }).start();
            }
        }else{
        	imageView.setImageBitmap(cacheBitmap);
        }
    }
}
