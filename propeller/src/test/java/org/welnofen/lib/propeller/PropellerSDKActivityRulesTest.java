/*
 * Drives the SDK activity under Robolectric through the shared test harness. Each test initializes
 * the game, launches with a RecordingListener and starts the activity, then feeds it protocol
 * action strings, URLs, a load error or dialog clicks. The checks read isFinishing and the first
 * recorded listener call, whose text ends with the failure message; each such test runs the
 * harness's finish before reading the listener.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welnofen.lib.propeller.SdkTestHarness.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The SDK activity's rules: the page's actions and the values they refuse, the whitelist, and the
 * loading timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKActivityRulesTest {

    /**
     * Shared setup for tests that need no extra dynamic data; the timeout test repeats the same
     * launch-then-start order by hand so it can change a setting first.
     */
    private static PropellerSDKActivity open(final RecordingListener listener) throws Exception {
        final Activity game = initialize();
        PropellerSDK.instance().launch(listener);
        return startSdkActivity(game).get();
    }

    @Test
    public void actionsRefuseMissingUnknownAndBadValues() throws Exception {
        final RecordingListener listener = new RecordingListener();
        final PropellerSDKActivity sdk = open(listener);
        // An unknown action is refused but leaves the session open.
        assertFalse(sdk.handleProtocolAction("action=dance"));
        assertFalse(sdk.isFinishing());
        // Stray pairs such as a bare "broken" or "a=b=c" do not stop an action that has its
        // required message.
        assertTrue(sdk.handleProtocolAction("action=log&message=hi&broken&a=b=c"));
        // Each string lacks a required parameter or has one that does not parse as the expected
        // type (a word for a number or boolean, or "%5B", which is an encoded "[" and so
        // unreadable as a list), and each must be refused.
        for (String refused : new String[] { "action=log", "action=website", "action=getCredentials", "action=whitelist",
                "action=whitelist&whitelist=%5B", "action=interruptible", "action=memoryDump&requestGC=maybe",
                "action=challengecount", "action=challengecount&myTurn=two", "action=loaded&width=wide",
                "action=loaded&scale=big", "action=loadedamount&amount=half", "action=playsound" }) {
            assertFalse(refused, sdk.handleProtocolAction(refused));
        }
        // A string with no action key is the refusal that the next assertion expects to end the
        // session.
        assertFalse(sdk.handleProtocolAction("message=no%20action"));
        assertTrue(sdk.isFinishing());
        finish(sdk);
        // The last refusal's result: its message names the place that refused
        assertTrue(listener.calls.toString(), listener.calls.get(0).startsWith("failed PropellerSDKActivity.handleProtocolAction(")
                && listener.calls.get(0).endsWith("Missing protocol action"));
    }

    @Test
    public void missingIntentExtrasEndTheSessionAsFailed() throws Exception {
        final RecordingListener listener = new RecordingListener();
        initialize();
        PropellerSDK.instance().launch(listener);
        // Built straight from the class, so its intent carries no extras, and create alone makes
        // the activity finish.
        final ActivityController<PropellerSDKActivity> controller = Robolectric.buildActivity(PropellerSDKActivity.class).create();
        assertTrue(controller.get().isFinishing());
        finish(controller.get());
        controller.destroy();
        assertTrue(listener.calls.toString(), listener.calls.get(0).endsWith("Missing expected Activity Intent extras"));
    }

    @Test
    public void defaultWhitelistMatchesTheMakersPagesOnly() throws Exception {
        final PropellerSDKActivity sdk = open(new RecordingListener());
        final WebView webView = webView(sdk.getWindow().getDecorView());
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the web view load the page: the maker's host matches despite a port and path,
        // and about:blank is taken over by the client instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://games.exampleco.example:8080/page"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://exampleco.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertFalse(sdk.isFinishing());
        // A blocked page ends the session as failed
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://exampleco.example.other.invalid/"));
        assertTrue(sdk.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void loadErrorEndsTheSessionAsFailed() throws Exception {
        final RecordingListener listener = new RecordingListener();
        final PropellerSDKActivity sdk = open(listener);
        final WebView webView = webView(sdk.getWindow().getDecorView());
        // ERROR_HOST_LOOKUP is -2, which is the code the expected message shows.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1:1/sdk/");
        finish(sdk);
        assertTrue(listener.calls.toString(), listener.calls.get(0).endsWith("Problem loading http://127.0.0.1:1/sdk/: offline (code -2)"));
    }

    @Test
    public void loadingTimeoutRetriesOrClosesWithFailed() throws Exception {
        final Activity game = initialize();
        // Shortens the loading-screen timeout so the Timeout dialog appears while the test waits.
        setDynamicData(PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN, "integer", 1);
        final RecordingListener listener = new RecordingListener();
        PropellerSDK.instance().launch(listener);
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        final WebView webView = webView(sdk.getWindow().getDecorView());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Timeout", shadowOf(dialog).getTitle().toString());
        // The positive button retries by making the web view load a URL carrying action=reload.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("action=reload"));
        // A retry that also times out shows a new dialog, told apart from the first by identity.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // The negative button gives up, which finishes the activity and reports the
        // network-latency failure.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk.isFinishing());
        finish(sdk);
        assertTrue(listener.calls.toString(), listener.calls.get(0).contains("Loading cancelled due to network latency"));
    }
}
