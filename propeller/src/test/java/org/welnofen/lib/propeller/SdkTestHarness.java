package org.welnofen.lib.propeller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welnofen.lib.propeller.stubs.GameService;

/**
 * Plays the game and the device for the tests: the stand-in game service on 127.0.0.1, the SDK
 * pointed at it, a device id, an app icon and the game's activity.
 */
public final class SdkTestHarness {
    /**
     * Replaced on every startGame and null until the first one, so tests must call startGame or
     * initialize first.
     */
    private static GameService sService;

    public static GameService service() {
        return sService;
    }

    /** Points the SDK at the stand-in service and returns the game's activity. */
    public static Activity startGame() throws Exception {
        // A new service each test, so its first player is always g2_1
        if (sService != null) sService.stop();
        // Port 0 takes a free port, and baseUrl reports whichever port was bound.
        sService = new GameService(0);
        final String base = sService.baseUrl();
        // Every endpoint is a path under the one local base, so no request leaves 127.0.0.1.
        PropellerSDK.setDebugEnvironment(base + "/sdk/", base + "/api/v1", base + "/api/v1",
                base + "/challenge/v1", base + "/cdn/v1", base + "/transaction", "debug-analytics");
        final Application application = RuntimeEnvironment.getApplication();
        // A fixed id, so the device looks the same in every test.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        application.getApplicationInfo().icon = android.R.drawable.star_big_on;
        // The SDK's singletons outlive a test; each test starts from no cooldown and no SDK activity
        for (PropellerSDKDynamicData cooldown : new PropellerSDKDynamicData[] {
                PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO,
                PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA }) {
            PropellerSDKCooldownManager.instance().clear(cooldown.key());
        }
        PropellerSDK.setPropellerSDKActivity(null);
        // The setting that points the SDK's analytics at the stand-in until its dynamic data does
        setDynamicData(PropellerSDKDynamicData.ANALYTICS_API_URL, "string", base);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Sets one dynamic data entry as the service's answer would. */
    static void setDynamicData(final PropellerSDKDynamicData entry, final String type, final Object value) {
        // Loads, changes and stores the whole bundle, so the other entries are kept.
        final Bundle dynamicData = PropellerSDKStorage.loadDynamicData(RuntimeEnvironment.getApplication());
        // The value goes into the JSON text unescaped, so it must hold no quote or backslash. It
        // is always stored as a JSON string, whatever the type says.
        dynamicData.putString(entry.key(), "{\"dataType\":\"" + type + "\",\"dataValue\":\"" + value + "\"}");
        PropellerSDKStorage.storeDynamicData(RuntimeEnvironment.getApplication(), dynamicData);
    }

    /** Starts the game and initializes the SDK, waiting until the player is logged in and the data stored. */
    public static Activity initialize() throws Exception {
        final Activity game = startGame();
        PropellerSDK.initialize(game, service().gameId(), service().secret());
        // All three conditions must hold at once, including exactly two cached images.
        await(() -> PropellerSDKStorage.loadUserDetails(game).getString(PropellerSDKUserDetail.TOKEN.value()) != null
                && PropellerSDKStorage.loadTournamentInfoData(game) != null
                && PropellerSDKStorage.loadCachedImageData(game).size() == 2);
        return game;
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void await(final Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Only tasks posted to the main looper run here. HTTP calls finish on their own
            // threads, hence the sleep between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The condition is checked once more after the deadline before this fails.
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Starts the SDK activity the game asked for, as Android would. */
    static ActivityController<PropellerSDKActivity> startSdkActivity(final Activity game) {
        // The started intent is consumed. If the game started no activity for result, this throws
        // NullPointerException.
        final Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PropellerSDKActivity.class, intent).setup();
    }

    /** Hands the finished SDK activity's result to the game, as its onActivityResult would. */
    static boolean finish(final PropellerSDKActivity sdkActivity) {
        return PropellerSDK.instance().handleActivityResult(PropellerSDKConstant.REQUEST_CODE,
                shadowOf(sdkActivity).getResultCode(), shadowOf(sdkActivity).getResultIntent());
    }

    /** The page sends an action, as its script does. */
    static void page(final PropellerSDKActivity sdkActivity, final String query) {
        new PropellerSDKJSInterface(sdkActivity).message(query);
        // Runs the work the message posted, so the test sees its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first; returns the first WebView found, or null if there is none.
     */
    static WebView webView(final View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final WebView webView = webView(((ViewGroup) view).getChildAt(i));
                if (webView != null) return webView;
            }
        }
        return null;
    }

    /** Events the stand-in service received with the given name. */
    static List<String> events(final String name) throws Exception {
        final List<String> events = new ArrayList<String>();
        for (org.json.JSONObject event : service().events()) {
            // Throws JSONException if an event lacks "event" or "properties".
            if (name.equals(event.getString("event"))) events.add(event.getJSONObject("properties").toString());
        }
        return events;
    }

    /** A game's listener that records what it hears. */
    static class RecordingListener extends PropellerSDKListener {
        /**
         * Records the callbacks in the order they arrived.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void sdkCompletedWithExit() {
            calls.add("exit");
        }

        @Override
        public void sdkCompletedWithMatch(final Map<String, Object> data) {
            calls.add("match " + data);
        }

        @Override
        public void sdkFailed(final String message, final Map<String, Object> details) {
            calls.add("failed " + message);
        }

        @Override
        public boolean sdkSocialLogin(final boolean allowCache) {
            calls.add("login " + allowCache);
            // Reports every social request as handled.
            return true;
        }

        @Override
        public boolean sdkSocialInvite(final Map<String, Object> inviteDetail) {
            calls.add("invite " + inviteDetail);
            return true;
        }

        @Override
        public boolean sdkSocialShare(final Map<String, Object> shareDetail) {
            calls.add("share " + shareDetail);
            return true;
        }
    }
}
