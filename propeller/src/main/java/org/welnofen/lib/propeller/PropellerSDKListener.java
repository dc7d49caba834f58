package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * PropellerSDKListener
 * <p/>
 * Abstract main class listener which needs to be implemented for the SDK to function.
 */
public abstract class PropellerSDKListener {

    public abstract void sdkCompletedWithExit();

    public abstract void sdkCompletedWithMatch(final Map<String, Object> data);

    public abstract void sdkFailed(final String message, final Map<String, Object> details);

    /**
     * Return true only if the app handles the social action itself; the default false leaves it
     * unhandled.
     */
    public boolean sdkSocialLogin(final boolean allowCache) {
        return false;
    }

    public boolean sdkSocialInvite(final Map<String, Object> inviteDetail) {
        return false;
    }

    public boolean sdkSocialShare(final Map<String, Object> shareDetail) {
        return false;
    }

    /**
     * Lifecycle hooks are optional and empty by default; override only those the app needs.
     */
    public void sdkOnCreate(final Context context, final Bundle savedInstanceState) {
        // do nothing
    }

    public void sdkOnRestart(final Context context) {
        // do nothing
    }

    public void sdkOnStart(final Context context) {
        // do nothing
    }

    public void sdkOnRestoreInstanceState(final Context context, final Bundle savedInstanceState) {
        // do nothing
    }

    public void sdkOnActivityResult(final Context context, final int requestCode, final int resultCode, final Intent data) {
        // do nothing
    }

    public void sdkOnResume(final Context context) {
        // do nothing
    }

    public void sdkOnPause(final Context context) {
        // do nothing
    }

    public void sdkOnSaveInstanceState(final Context context, final Bundle outState) {
        // do nothing
    }

    public void sdkOnStop(final Context context) {
        // do nothing
    }

    public void sdkOnDestroy(final Context context) {
        // do nothing
    }
}
