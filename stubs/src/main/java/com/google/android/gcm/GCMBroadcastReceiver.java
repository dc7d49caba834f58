/*
 * Stand-in for GCMBroadcastReceiver of Google's GCM client library: hands each GCM intent it
 * receives to the app's GCM intent service.
 */

package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // No wake lock is held, unlike the GCM library's receiver.
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    protected String getGCMIntentServiceClassName(final Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
