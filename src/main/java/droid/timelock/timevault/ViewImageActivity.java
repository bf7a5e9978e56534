/*
 * Loads the file named by the "name" extra from the current vault folder into a zoomable PhotoView
 * through Glide, shows error_image on failure, and on stop schedules the delayed close check with
 * the main screen beneath it.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;

import java.io.File;

import app.config.AppConfig;
import uk.co.senab.photoview.PhotoView;
import velrezo.applock.AppLockUtils;

/**
 * Shows one vault image full screen: the file named by the "name" extra in AppConfig.currentPath.
 */
public class ViewImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The name is resolved against AppConfig.currentPath as it stands when this screen is
        // created.
        File image = new File(AppConfig.currentPath, getIntent().getStringExtra("name"));
        // dontAnimate skips Glide's fade-in, so the image appears at once.
        Glide.with(this)
                .load(image)
                .error(R.drawable.error_image)
                .dontAnimate()
                .into((PhotoView) findViewById(R.id.ivImage));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the main screen is passed as the screen beneath this one.
        AppLockUtils.scheduleCloseCheck(this, TimeMainActivity.instance);
    }
}
