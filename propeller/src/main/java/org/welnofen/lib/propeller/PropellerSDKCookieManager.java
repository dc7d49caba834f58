/*
 * Wraps Android's two cookie managers: initialize creates the legacy sync manager that startSync
 * and stopSync drive, while sync and the three removal methods go straight to the CookieManager
 * singleton. startSync and stopSync do nothing until initialize has run; the other methods do not
 * depend on it.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Keeps the web view's cookies in step with the persistent store through Android's cookie
 * managers.
 */
@SuppressWarnings("deprecation")
final class PropellerSDKCookieManager {
    /**
     * Set only by initialize; while it is null, startSync and stopSync are no-ops.
     */
    private static CookieSyncManager sCookieSyncManager;

    private PropellerSDKCookieManager() {
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    public static void initialize(final Context context) {
        sCookieSyncManager = CookieSyncManager.createInstance(context);
    }

    public static void startSync() {
        if (sCookieSyncManager != null) sCookieSyncManager.startSync();
    }

    public static void stopSync() {
        if (sCookieSyncManager != null) sCookieSyncManager.stopSync();
    }

    public static void sync() {
        CookieManager.getInstance().flush();
    }

    public static void removeAllCookies() {
        // Passing null means no callback reports when the asynchronous removal finishes.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void removeExpiredCookies() {
        CookieManager.getInstance().removeExpiredCookie();
    }

    public static void removeSessionCookies() {
        CookieManager.getInstance().removeSessionCookies(null);
    }
}
