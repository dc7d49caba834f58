package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * PropellerSDKNotificationActivity
 * <p/>
 * Local and remote notification launch target capable of relaunching the application and access
 * to notification data for handling by the SDK.
 */
public final class PropellerSDKNotificationActivity extends Activity {
    private static Class<?> mLaunchActivityClass;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle data = getIntent().getExtras();
        // True when no other activity of the app is in this task, meaning the app was not running
        // in the foreground.
        final boolean newLaunch = isTaskRoot();

        PropellerSDK.handleNotification(data, newLaunch);

        // Relaunches the app only when this activity started a fresh task and its launch activity
        // is known; otherwise finishing returns to the existing screen.
        if (newLaunch && getLaunchActivityClass(this) != null) {
            final Intent launchIntent = new Intent(this, getLaunchActivityClass(this));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }

        finish();
    }

    private static Class<?> getLaunchActivityClass(final Context context) {
        // The resolved class is cached for the process lifetime; a failed lookup is not cached and
        // is retried next time.
        if (mLaunchActivityClass == null) {
            final String launchActivityClassName = PropellerSDKStorage.loadApplicationLaunchActivityData(context);
            if (launchActivityClassName == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "No launch activity class set");
                return null;
            }

            try {
                mLaunchActivityClass = Class.forName(launchActivityClassName);
            } catch (final ClassNotFoundException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "No launch activity class found for " + launchActivityClassName);
                return null;
            }
        }

        return mLaunchActivityClass;
    }
}
