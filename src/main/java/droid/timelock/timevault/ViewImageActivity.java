package droid.timelock.timevault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import app.config.AppConfig;
import uk.co.senab.photoview.PhotoView;
import velrezo.applock.AppLockUtils;

/**
 * Shows one vault image full screen: the file named by the "name" extra in AppConfig.currentPath.
 */
public class ViewImageActivity extends Activity {

    TelephonyManager telephonyManager;
    PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        File image = new File(AppConfig.currentPath, getIntent().getStringExtra("name"));
        Glide.with(this)
                .load(image)
                .error(R.drawable.error_image)
                .dontAnimate()
                .into((PhotoView) findViewById(R.id.ivImage));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (telephonyManager != null) {
            new Timer().schedule(new LockCheckTask(), 1000);
        }
    }

    /**
     * As on the other vault screens: a call or another app in front closes the vault, and a screen
     * turned off also reopens the first screen.
     */
    class LockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (AppLockUtils.isInCall(telephonyManager)
                        || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    TimeMainActivity.instance.finish();
                    finish();
                }
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
                    TimeMainActivity.instance.finish();
                    finish();
                }
            } catch (Exception e) {
            }
        }
    }
}
