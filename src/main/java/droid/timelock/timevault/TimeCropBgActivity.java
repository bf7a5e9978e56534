/*
 * Lets the user crop an image to a fixed 5:8 frame and saves the crop as lock_bg.jpg in the app's
 * files directory. The source path comes from the "path" intent extra and is decoded off the main
 * thread by LoadImageTask, which only then adds a CropImageView to the container; a null decode
 * shows a toast and finishes. Next hands the cropped bitmap to SaveBitmapTask, which writes the
 * file in the background and then leaves through onBackPressed with a result.
 */
package droid.timelock.timevault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import velrezo.applock.AppLockUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class TimeCropBgActivity extends Activity {

    CropImageView cropView;
    RelativeLayout cropContainer;
    
    class SaveBitmapTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;
        /**
         * True only when compress reported success and no IOException was thrown; read on the main
         * thread in onPostExecute.
         */
        private boolean saved;

        SaveBitmapTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(TimeCropBgActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Replaces any earlier lock_bg.jpg; quality 100 is the highest JPEG setting,
                // keeping the least loss.
                FileOutputStream out = new FileOutputStream(new File(getFilesDir()
                        + "/lock_bg.jpg"));
                // compress returns false when the bitmap could not be written, and that value
                // becomes the result even though close still runs.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set before onBackPressed so it is the result the caller receives; a failed write
            // gives no OK.
            setResult(saved ? RESULT_OK : RESULT_CANCELED);
            // The default onBackPressed finishes the activity, which delivers the result set
            // above.
            onBackPressed();
        }

    }

    /**
     * Called on the main thread; the write itself runs in the task's background step.
     */
    public void saveCroppedImage(Bitmap croppedImage) {
        new SaveBitmapTask(croppedImage).execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_bg);

        cropContainer = (RelativeLayout) findViewById(R.id.rl_crop);
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageButton btnNext = (ImageButton) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cropView exists only after LoadImageTask has finished with a non-null bitmap;
                // until then Next does nothing.
                if (cropView != null) {
                    saveCroppedImage(cropView.getCroppedImage());
                }

            }
        });

        new LoadImageTask().execute();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Built when the task object is created in onCreate, on the main thread, with the activity
         * as its window context.
         */
        ProgressDialog progressDialog = new ProgressDialog(TimeCropBgActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("please wait..");
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The bounds passed are AppLockUtils.screenWidth and screenHeight less 100; a missing
            // "path" extra is passed on as null.
            return AppLockUtils.decodeFileBitmap(getIntent().getStringExtra("path"),AppLockUtils.screenWidth,AppLockUtils.screenHeight-100);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Dismissed before either branch, so the dialog also closes when decoding fails.
            progressDialog.dismiss();
            if (result != null) {
                cropView = new CropImageView(getApplicationContext());
                cropView.setImageBitmap(result);
                cropView.setBackgroundColor(Color.BLACK);
                // With the ratio fixed, a crop box 500 wide is always 800 tall, so every saved
                // crop has that portrait shape.
                cropView.setAspectRatio(5,8);
                cropView.setFixedAspectRatio(true);
                cropContainer.addView(cropView, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            } else {
                Toast.makeText(getApplicationContext(), "could not find image", Toast.LENGTH_SHORT).show();
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
            }
        }
    }
}
