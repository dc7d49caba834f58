package org.welnofen.lib.propeller.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKUtil;

public final class PropellerSDKGCM {
    private static String sSenderId;
    private static boolean sInitialized;


    /**
     * Static utility class; never instantiated.
     */
    private PropellerSDKGCM() {
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Called on application initialization (e.g., within an {@link android.app.Activity#onCreate(android.os.Bundle)}
     * implementation. This will check & create an associated GCM registration id & post the unique registration id to
     * Propeller for delivering targeted push notifications to the device.
     *
     * @param applicationContext the application context invoking this call
     * @param senderId the GCM-enabled account id
     * @return <code>true</code> if initialization was successful; <code>false</code> otherwise
     */
    public static boolean onCreate(final Context applicationContext, final String senderId) {
        // Initialization is one-shot: sInitialized is never reset in this class, so a second call
        // always fails, even after unregister.
        if (sInitialized) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to re-initialize the Propeller SDK GCM library");
            return false;
        }

        // check context is non-null
        if (applicationContext == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined context");
            return false;
        }

        // check that the sender id is non-null
        if (senderId == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined sender ID");
            return false;
        }

        // ensure that the sender id is valid (non empty)
        final String gcmSenderId = senderId.trim();
        // A sender id of only whitespace trims to empty and is rejected; the trimmed value is what
        // gets stored and passed on.
        if (TextUtils.isEmpty(gcmSenderId)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid sender ID");
            return false;
        }

        // store the sender id
        sSenderId = gcmSenderId;

        // initialize the intent service
        PropellerSDKGCMIntentService.initialize(applicationContext, gcmSenderId);

        // check device is properly configured
        try {
            // If this check or the manifest check throws, sSenderId and the service's sender id
            // stay set but sInitialized stays false, so register and unregister still refuse to
            // run.
            GCMRegistrar.checkDevice(applicationContext);
        } catch (final UnsupportedOperationException unsupportedOperationException) {
            PropellerSDKUtil.log(
                PropellerSDKUtil.LogLevel.WARN,
                unsupportedOperationException,
                "Device does not support GCM"
            );
            return false;
        }

        // check package manifest is properly configured
        try {
            GCMRegistrar.checkManifest(applicationContext);
        } catch (final IllegalStateException illegalStateException) {
            PropellerSDKUtil.log(
                PropellerSDKUtil.LogLevel.ERROR,
                illegalStateException,
                "Manifest is not properly configured for GCM"
            );
            return false;
        }

        // mark the library as successfully initialized
        sInitialized = true;

        // get the registration id, and register if necessary
        register(applicationContext);

        return true;
    }

    /**
     * Called on Activity's {@link android.app.Activity#onResume()} implementations to ensure this device's instance is
     * registered with Propeller which is required for notification targeting.
     *
     * @param applicationContext the calling context
     * @return <code>true</code> if registration was successful; <code>false</code> otherwise
     */
    public static boolean register(final Context applicationContext) {
        if (applicationContext == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined calling context");
            return false;
        }

        // ensure library has been properly initialized before attempting to register for GCM
        if (!sInitialized) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Propeller SDK GCM library has not been initialized");
            return false;
        }

        // check if device is already registered
        final String registrationId = GCMRegistrar.getRegistrationId(applicationContext);
        // An empty id means no stored registration, so a new one is requested; the token then
        // arrives through the intent service's onRegistered.
        if (TextUtils.isEmpty(registrationId)) {
            // attempt a registration
            GCMRegistrar.register(applicationContext, sSenderId);
        } else {
            // if device is already registered, ensure Propeller knows about it
            PropellerSDK.setNotificationToken(registrationId);
        }

        return true;
    }

    /**
     * Call the unregister if GCM has been configured and new registration ids are no longer necessary.
     *
     * @param applicationContext the calling context
     * @return <code>true</code> if unregistration was successful; <code>false</code> otherwise
     */
    public static boolean unregister(final Context applicationContext) {
        if (applicationContext == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined calling context");
            return false;
        }

        if (!sInitialized) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Propeller SDK GCM library has not been initialized");
            return false;
        }

        // unregister for GCM & clear the stored registration id on Propeller's backend
        GCMRegistrar.unregister(applicationContext);
        // The token is cleared right away, without waiting for onUnregistered, which clears it
        // again.
        PropellerSDK.setNotificationToken(null);

        return true;
    }
}
