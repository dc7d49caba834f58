/*
 * Logs each local notification broadcast, with its extras when present. It then passes the intent
 * to PropellerSDK.handleLocalNotification() along with an intent aimed at
 * PropellerSDKNotificationActivity, which relaunches the app when it starts a new task.
 */
package org.welnofen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * PropellerSDKLocalNotificationReceiver
 * <p/>
 * Receives local notification broadcasts and forwards them to the SDK.
 */
public class PropellerSDKLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle data = intent.getExtras();
        if (data == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "onReceive() called");
        } else {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "onReceive() called with data " + data.toString());
        }

        PropellerSDK.handleLocalNotification(context, intent, new Intent(context, PropellerSDKNotificationActivity.class));
    }
}
