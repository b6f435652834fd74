/*
 * Lets the user crop a photo in a circular frame, rotate and zoom it, and save the crop as a JPEG.
 * The caller passes source and destination paths as extras. initViews decodes the source at screen
 * width into originalBitmap and shows it in the clip view. Save writes the clip view's image to
 * the destination, replacing any existing file, and returns RESULT_OK only when compression
 * succeeded before finishing. originalBitmap is recycled in onDestroy.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.widget.ClipCircleImageView;
import com.cyveren.recipe.widget.TitleBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClipPhotoActivity extends BaseActivity {
    private String inPath;
    private String outPath;

    /**
     * Callers start this screen with this code and match it again in onActivityResult.
     */
    public static final int REQUEST_CODE_CLIP_PHOTO = 9802;

    private ClipCircleImageView imageView;
    /**
     * Kept so onDestroy can recycle the decoded source bitmap.
     */
    private Bitmap originalBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; a null outPath makes Save fail inside the try, and
        // RESULT_CANCELED is returned.
        inPath = getIntent().getStringExtra("clip_photo_in_path");
        outPath = getIntent().getStringExtra("clip_photo_out_path");

        setContentView(R.layout.a_clip_photo);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

        TextView leftText = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        leftText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
            }
        });

        titleBar.addLeftView(leftText);

        View rightView = View.inflate(applicationContext, R.layout.v_title_right_text, null);
        ((TextView) rightView.findViewById(R.id.title_right_btn)).setText("保存");
        titleBar.addRightView(rightView);

        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The saved bitmap comes from the clip view, not from originalBitmap, and is
                // recycled after compressing.
                Bitmap b = imageView.getImage();
                boolean saved = false;
                Logger.e("outPath : " + outPath);
                try {
                    File temp = new File(outPath);
                    File parent = temp.getParentFile();
                    // Missing parent directories are created so createNewFile can succeed on a
                    // fresh path.
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    // Any existing file is removed first so the new JPEG fully replaces it.
                    if (temp.exists()) {
                        temp.delete();
                    }

                    temp.createNewFile();

                    // Quality 80; saved holds compress's return value, and any exception thrown
                    // earlier leaves it false.
                    saved = b.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(temp));
                    b.recycle();
                } catch (FileNotFoundException e) {
                    Logger.w(e);
                } catch (IOException e) {
                    Logger.w(e);
                } catch (Exception e) {
                    Logger.w(e);
                }

                // RESULT_OK is set only when writing succeeded; otherwise RESULT_CANCELED is
                // returned.
                Intent intent = new Intent();
                setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);

                finish();
            }
        });

        // Rotation is delegated entirely to the clip view.
        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                imageView.rotate();
            }
        });
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
    }

    /**
     * The body is empty, so nothing is released here; the decoded bitmap is freed in onDestroy
     * instead.
     */
    @Override
    public void free() {

    }

    private void initViews() {
        // The screen width in pixels is used as both decode dimensions, so the source is sized for
        // a square view as wide as the display.
        int imageWidth = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
        originalBitmap = BitmapTools.getBitmap(inPath, imageWidth, imageWidth);
        imageView = (ClipCircleImageView) findViewById(R.id.photo);
        imageView.setImageBitmap(originalBitmap);

        findViewById(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap steps the scale by ClipCircleImageView's STEP from the current one.
                imageView.setScale(ClipCircleImageView.BIGGER);
            }
        });

        findViewById(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap applies SMALLER to the clip view's current scale.
                imageView.setScale(ClipCircleImageView.SMALLER);
            }
        });
    }

    @Override
    protected boolean isBlockFlingFinish() {
        // Always true for this screen, whatever BaseActivity does with it.
        return true;
    }

}
