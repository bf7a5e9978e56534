/*
 * Stand-in for the ad service, an outside service that is not rebuilt here.
 * Every call does nothing and leaves the ad container empty.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;

public class AdManager {

    public AdManager() {
    }

    public void load(Context context, RelativeLayout container, boolean large, AdSize size) {
        // stand-in: no ad
    }

    public void loadBanner(Context context, RelativeLayout container, boolean large, AdSize size) {
        // stand-in: no ad
    }

    public void loadBanner(Context context, RelativeLayout container, boolean large) {
        // stand-in: no ad
    }

    public void loadBanner(Context context, Activity activity, RelativeLayout container) {
        // stand-in: no ad
    }

    public void loadAds(Context context, Activity activity, RelativeLayout container) {
        // stand-in: no ad
    }

    public void init(Activity activity, Context context) {
        // stand-in: nothing to set up
    }

    public void refresh() {
        // stand-in: nothing to refresh
    }
}
