/*
 * Routes GCM broadcasts that the base receiver handles to PropellerSDKGCMIntentService by
 * returning that service's class name.
 */
package org.welnofen.lib.propeller.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public final class PropellerSDKGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(final Context context) {
        return PropellerSDKGCMIntentService.class.getName();
    }
}
