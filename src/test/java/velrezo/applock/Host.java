/*
 * Fakes, through Robolectric's shadow package manager, a HOME launcher and installed apps whose
 * labelled package has a main activity matching MAIN/LAUNCHER, so code under test can resolve the
 * home screen and list launchable apps.
 */
package velrezo.applock;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

/** The host's part in app-lock tests: a launcher (HOME) and installed apps with a launcher activity. */
public final class Host {
    static final String HOME = "com.example.home";

    private Host() {
    }

    /**
     * Makes resolving MAIN with CATEGORY_HOME yield the HOME package, with activity
     * com.example.home.Launcher.
     */
    static void home(Context context) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = HOME;
        info.activityInfo.name = HOME + ".Launcher";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), info);
    }

    public static void install(Context context, String pkg, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // loadLabel falls back to nonLocalizedLabel when no label resource is set, so this becomes
        // the app's display name.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        // For example, pkg com.example.mail gives activity com.example.mail.Main, which is added
        // before its filter so the filter has a component to attach to.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
