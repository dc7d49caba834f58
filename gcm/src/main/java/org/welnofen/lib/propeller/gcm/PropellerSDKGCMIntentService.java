/*
 * Receives GCM callbacks and forwards them to Propeller. A new registration id becomes the
 * notification token, unregistration clears it, and each incoming message goes to
 * PropellerSDK.handleGCMNotification with an intent aimed at PropellerSDKNotificationActivity.
 * Errors are logged, and for recoverable ones the base class still decides the outcome. The sender
 * id lives in a static one-element array that initialize fills before the base service asks for it
 * through getSenderIds.
 */
package org.welnofen.lib.propeller.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKNotificationActivity;
import org.welnofen.lib.propeller.PropellerSDKUtil;

public final class PropellerSDKGCMIntentService extends GCMBaseIntentService {
    /**
     * Shared by every instance. It has one slot, so getSenderIds returns exactly the id set by
     * initialize, and that slot holds null until initialize runs.
     */
    private static String[] sSenderIds = new String[1];

    @Override
    protected void onRegistered(Context context, String registrationId) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "onRegistered() called with registrationId: " + registrationId);
        PropellerSDK.setNotificationToken(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "onUnregistered() called with registrationId: " + registrationId);
        PropellerSDK.setNotificationToken(null);
    }

    @Override
    protected void onMessage(Context context, Intent handleIntent) {
        final Bundle notificationExtras = handleIntent.getExtras();
        // The extras may be null, so this branch logs without the data instead of calling toString
        // on null.
        if (notificationExtras == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "onMessage() called");
        } else {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "onMessage() called with data" + notificationExtras.toString());
        }
        // post the incoming push notification to Propeller's backend
        final Intent interactionIntent = new Intent(context, PropellerSDKNotificationActivity.class);
        PropellerSDK.handleGCMNotification(context, handleIntent, interactionIntent);
    }

    @Override
    public void onError(final Context context, final String errorId) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "onError() called with errorId: " + errorId);
    }

    @Override
    public boolean onRecoverableError(final Context context, final String errorId) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "onRecoverableError() called with errorId: " + errorId);
        // The base class's answer decides whether the failed operation is retried.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected String[] getSenderIds(final Context context) {
        return sSenderIds;
    }

    static void initialize(final Context context, final String senderId) {
        // A null id is stored as an empty string, so the slot is never null after this call.
        sSenderIds[0] = senderId == null ? "" : senderId;
    }
}
