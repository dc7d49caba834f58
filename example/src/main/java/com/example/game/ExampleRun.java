/*
 * Runs the example game inside Robolectric against a local GameService; main runs the Session test
 * through JUnit and turns its outcome into the exit code. play starts the service, seeds the
 * device id and the SDK's analytics URL, then starts the game activity and opens the SDK activity
 * the game started for result. Each input line is sent to the page's JavaScript interface, and
 * then the main looper is drained. When the SDK activity finishes, its result goes back to the
 * game, and whatever activity the game starts next is opened. mSdkActivity and mLastUrl carry
 * state from one input line to the next.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.welnofen.lib.propeller.PropellerSDKActivity;
import org.welnofen.lib.propeller.stubs.GameService;

/**
 * Runs the example game under Robolectric against the stand-in game service on 127.0.0.1. Each
 * line of standard input is a page action query (action=loaded&width=480&height=320&scale=1),
 * handed to the SDK's page interface as the page's script does; end of input ends the run.
 */
public final class ExampleRun {
    /** The request code the SDK starts its activity with. */
    private static final int SDK_REQUEST_CODE = 123456;

    public static void main(final String[] args) {
        // The exit code is 0 only when the test passed, and 1 on any failure or exception.
        System.exit(new JUnitCore().run(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        /**
         * Null after an SDK activity finishes with nothing started in its place; input lines
         * arriving then are skipped.
         */
        private Activity mSdkActivity;
        /**
         * The URL printed last, so each URL is printed only when it changes.
         */
        private String mLastUrl;

        @Test
        public void play() throws Exception {
            final GameService service = new GameService(0);
            System.out.println("Stand-in game service at " + service.baseUrl());
            final Context context = RuntimeEnvironment.getApplication();
            // The device: its id, and the SDK's analytics setting pointing at the stand-in
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
            // Written before the game activity is built, so the value is already in place when the
            // SDK first runs.
            context.getSharedPreferences(context.getPackageName() + ".psdk.dynamic_data", Context.MODE_PRIVATE).edit()
                    .putString("AnalyticsApiUrl", "{\"dataType\":\"string\",\"dataValue\":\"" + service.baseUrl() + "\"}").commit();

            final ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class,
                    new Intent(context, ExampleGameActivity.class).putExtra(ExampleGameActivity.EXTRA_SERVICE_URL, service.baseUrl()));
            // setup drives the activity through onCreate to onResume, so the SDK is initialized
            // and has asked to start its activity by the time this returns.
            game.setup();
            // Gives the answers to the requests made during initialize a chance to reach the main
            // thread before the SDK activity opens.
            settle();
            openSdkActivity(game.get());

            final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = input.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                if (mSdkActivity == null) {
                    System.out.println("No SDK activity is open");
                    continue;
                }
                // Looked up again for each line, because a new SDK activity brings a new web view
                // and interface object.
                final Object pageInterface = shadowOf(webView(mSdkActivity.getWindow().getDecorView()))
                        .getJavascriptInterface("welnofenHostInterface");
                final Method message = pageInterface.getClass().getMethod("message", String.class);
                // getMethod finds only public methods, but the interface's class need not be
                // public, so setAccessible lets invoke reach it.
                message.setAccessible(true);
                message.invoke(pageInterface, line.trim());
                settle();
                printWebViewCalls();
                // isFinishing turns true once the SDK activity calls finish; its result code and
                // intent are then read from the shadow.
                if (mSdkActivity.isFinishing()) {
                    final ShadowActivity sdk = shadowOf(mSdkActivity);
                    System.out.println("SDK activity finished with result code " + sdk.getResultCode());
                    mSdkActivity = null;
                    // handleActivityResult answers only its own request code, so SDK_REQUEST_CODE
                    // has to equal the code the SDK starts its activity with.
                    game.get().onActivityResult(SDK_REQUEST_CODE, sdk.getResultCode(), sdk.getResultIntent());
                    settle();
                    // After a match, the listener launches the SDK again, so a new started
                    // activity is pending; after an exit nothing is pending and mSdkActivity stays
                    // null.
                    openSdkActivity(game.get());
                }
            }
            System.out.println("End of input; " + service.events().size() + " analytics events reached the service");
            service.stop();
        }

        /** Starts the SDK activity the game asked for, as Android would. */
        private void openSdkActivity(final Activity game) throws Exception {
            // getNextStartedActivityForResult takes the next intent off the shadow's queue; it
            // returns null when the game started nothing.
            final ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            if (started == null) return;
            // The SDK activity is built from the game's own intent, so it receives the URL and
            // parameters packed by launch.
            mSdkActivity = Robolectric.buildActivity(PropellerSDKActivity.class, started.intent).setup().get();
            settle();
            printWebViewCalls();
        }

        private void printWebViewCalls() {
            // Assumes the decor view holds a web view; webView returns null otherwise, and
            // shadowOf would then fail.
            final String url = shadowOf(webView(mSdkActivity.getWindow().getDecorView())).getLastLoadedUrl();
            if (url != null && !url.equals(mLastUrl)) {
                System.out.println("Web view loads " + url);
                mLastUrl = url;
            }
        }

        /** Lets the service's answers come back to the main thread. */
        private static void settle() throws InterruptedException {
            // Each of the 25 rounds runs what has reached the main looper, then sleeps 20 ms,
            // giving the service's answers about half a second to arrive.
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        /**
         * Depth-first search over the view tree; it returns the first WebView found, or null when
         * there is none.
         */
        private static WebView webView(final View view) {
            if (view instanceof WebView) return (WebView) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    final WebView webView = webView(((ViewGroup) view).getChildAt(i));
                    if (webView != null) return webView;
                }
            }
            return null;
        }
    }
}
