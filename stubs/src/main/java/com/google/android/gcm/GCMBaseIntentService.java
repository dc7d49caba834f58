/*
 * Stand-in for GCMBaseIntentService of Google's GCM client library: turns a REGISTRATION intent
 * into onRegistered, onUnregistered or onError/onRecoverableError, and a RECEIVE intent into
 * onMessage; the registration id is kept where GCMRegistrar.getRegistrationId reads it.
 */

package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    /**
     * @return true to retry the registration later
     */
    public boolean onRecoverableError(final Context context, final String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        final Context context = getApplicationContext();
        if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
            // Every RECEIVE intent goes to onMessage here, while Google's GCM library sends
            // deleted-messages notices to onDeletedMessages instead.
            onMessage(context, intent);
        } else if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
            final String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            final String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                final String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldRegistrationId);
            } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // The library retries registration with backoff when onRecoverableError returns
                // true; this stub ignores the result and never retries.
                onRecoverableError(context, error);
            } else {
                onError(context, error);
            }
        }
    }
}
