/*
 * Stand-in for GCMRegistrar of Google's GCM client library, which no registry serves: the members
 * the SDK calls. The push service behind it is a plain stand-in: register answers at once with a
 * REGISTRATION broadcast to the app carrying a new registration id, unregister with an
 * unregistered one.
 */

package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * The stand-in push service is always present, so every device is supported.
     */
    public static void checkDevice(final Context context) {
    }

    /**
     * Throws IllegalStateException unless the app has a receiver for both GCM intents.
     */
    public static void checkManifest(final Context context) {
        for (String action : new String[] { INTENT_FROM_GCM_REGISTRATION_CALLBACK, INTENT_FROM_GCM_MESSAGE }) {
            final Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(final Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(final Context context, final String... senderIds) {
        // The sender ids are ignored and the answer is sent at once. The GCM library passes them
        // to the push service, which answers later.
        context.sendBroadcast(new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, "gcm-" + UUID.randomUUID()));
    }

    public static void unregister(final Context context) {
        context.sendBroadcast(new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName())
                .putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    static void setRegistrationId(final Context context, final String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
