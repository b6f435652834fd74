/*
 * Routes a picked photo either to a circular clip screen, for an avatar, or to a background resize
 * and upload, for a cover. The choice depends on which picker dialog was opened last. The two
 * dialog overrides record the mode in getPictureType before delegating, and onGetPicture reads it
 * when the base class hands back a path. Cover work runs on a worker thread, and its toasts and
 * hook calls are posted through the shared handler and gated on isDestory(). onDestroy clears
 * pending posts, and subclasses supply the success and failure hooks.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.UploadUserCoverBean;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;

import java.io.File;
import java.io.FileOutputStream;

public abstract class ChageAvatarCoverActivity extends BaseActivity {
    protected static final int GET_PICTURE_HEAD = 0;
    protected static final int GET_PICTURE_COVER = 1;
    /**
     * Set by the dialog overrides before the picker opens, so onGetPicture must only run after one
     * of them.
     */
    protected int getPictureType;
    /**
     * Path of the cover being resized and uploaded; uploadCover skips the request when it is
     * empty, and it is set to null once the server answers either way.
     */
    private String coverImagePath = "";

    /**
     * Created while the activity is built on the main thread, so posted runnables run there and
     * may show toasts and touch the UI.
     */
    private Handler handler = new Handler();

    @Override
    public void showGetUserPhotoDialog(String defalutName, boolean deleteMode) {
        getPictureType = GET_PICTURE_HEAD;
        super.showGetUserPhotoDialog(defalutName, deleteMode);
    }

    @Override
    public void showGetUserCoverPicDialog(String defalutName, boolean deleteMode) {
        getPictureType = GET_PICTURE_COVER;
        super.showGetUserCoverPicDialog(defalutName, deleteMode);
    }

    /**
     * 拿到图片后 切割或回调
     */
    @Override
    protected void onGetPicture(String path) {
        if (getPictureType == GET_PICTURE_HEAD) {
            Intent intent = new Intent(ChageAvatarCoverActivity.this, ClipPhotoActivity.class);
            intent.putExtra("clip_photo_in_path", path);
            // The clip screen writes its result to tempClipPath, which onActivityResult then
            // reports as the new avatar.
            intent.putExtra("clip_photo_out_path", tempClipPath);
            startActivityForResult(intent, ClipPhotoActivity.REQUEST_CODE_CLIP_PHOTO);
        } else if (getPictureType == GET_PICTURE_COVER) {
            RecipeCommon.showProgress(activityContext, false);
            // The cover is read from tempClipPath, not from path; the progress shown just above is
            // dismissed by the success or failure runnables.
            coverImagePath = tempClipPath;
            resizeAndUpload();
        }
    }

    private void resizeAndUpload() {
        // Runs off the main thread so that decoding, re-encoding and starting the upload do not
        // block the UI.
        new Thread() {
            @Override
            public void run() {
                try {

                    File temp = new File(coverImagePath);
                    // re-encode covers larger than 1 MB at a reduced size before uploading
                    if (temp.length() > 1048576) {
                        // Requests a 640 by 640 decode and overwrites the same file at JPEG
                        // quality 100; files at or under the limit are uploaded unchanged.
                        Bitmap b = BitmapTools.getBitmap(coverImagePath, 640, 640);

                        b.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(coverImagePath));
                    }
                    uploadCover();
                } catch (Exception e) {
                    Logger.w(e);
                    postResizeFailed();
                } catch (OutOfMemoryError e) {
                    Logger.w(e);
                    postResizeFailed();
                }
            }

        }.start();
    }

    private void postResizeFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the activity was destroyed before this runs, the hook and toast are skipped.
                if (!isDestory()) {
                    onChangeCoverFailed();
                    try {
                        RecipeCommon.dismissProgress();
                        Toast.makeText(applicationContext, "修改封面失败", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }
            }
        });
    }

    /**
     * With an empty path no request starts, so neither cover hook is called.
     */
    private void uploadCover() {
        if (!TextUtils.isEmpty(coverImagePath)) {
            Protocol protocol = WebAPI.editUserCover(applicationContext, coverImagePath);
            protocol.startTrans(new Protocol.OnJsonProtocolResult(UploadUserCoverBean.class) {
                @Override
                public void onException(Exception e) {
                    Logger.w(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestory()) {
                                onChangeCoverFailed();
                                // The local cover file is deleted and the path cleared on failure
                                // as well as on success.
                                RecipeCommon.deleteFile(coverImagePath);
                                coverImagePath = null;
                                try {
                                    RecipeCommon.dismissProgress();
                                    Toast.makeText(applicationContext, "修改封面失败", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onResult(Bean bean) {
                    UploadUserCoverBean ueb = (UploadUserCoverBean) bean;
                    // The new cover is stored and saved in UserInfo before the destroyed check, so
                    // it persists even if the activity is already gone.
                    UserInfo.getInstance(applicationContext).userCover = ueb.user_cover;
                    UserInfo.getInstance(applicationContext).save();
                    if (!isDestory()) {
                        RecipeCommon.deleteFile(coverImagePath);
                        coverImagePath = null;
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    onChangeCoverSuccess();
                                    RecipeCommon.dismissProgress();
                                    Toast.makeText(applicationContext, "封面设置成功", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                }

            }, true);
        }
    }

    protected abstract void onChangeCoverSuccess();

    protected abstract void onChangeCoverFailed();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful clip counts; a cancelled clip screen, including one whose save failed,
        // produces no avatar callback.
        if (resultCode == RESULT_OK && requestCode == ClipPhotoActivity.REQUEST_CODE_CLIP_PHOTO) {
            onChangeAvatarSuccess(tempClipPath);
        }
    }

    protected abstract void onChangeAvatarSuccess(String localImagePath);

    protected abstract void onChangeAvatarFailed();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping queued runnables keeps cover success or failure work from running after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
