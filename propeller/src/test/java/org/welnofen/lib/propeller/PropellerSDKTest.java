/*
 * Robolectric tests that drive the SDK the way a game and its page do, against the harness's
 * service. Most tests call initialize, then PropellerSDK.instance().launch with a
 * RecordingListener, then startSdkActivity, and then pass page(sdk, ...) action queries to the
 * running PropellerSDKActivity. The outcome is read from what ends up in storage, from the URLs
 * loaded into the activity's WebView, from the intents it starts, from the listener's recorded
 * calls and from the analytics events the service has received. Analytics events and service syncs
 * finish in the background, so they are checked through await.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welnofen.lib.propeller.SdkTestHarness.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a game and its page do with the SDK, each from its start as the game or the page reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKTest {

    @Test
    public void initializeLogsInAndStoresTheServiceData() throws Exception {
        // initialize logs in and stores the user, the launch activity's class name, the tournament
        // info and the dynamic data such as the loading-screen colour.
        final Activity game = initialize();
        final Bundle user = PropellerSDKStorage.loadUserDetails(game);
        assertEquals("g2_1", user.getString(PropellerSDKUserDetail.ID.value()));
        assertEquals("harvest", user.getString(PropellerSDKUserDetail.TYPE.value()));
        assertEquals(game.getClass().getName(), PropellerSDKStorage.loadApplicationLaunchActivityData(game));
        assertTrue(PropellerSDKStorage.loadTournamentInfoData(game).contains("Weekly Cup"));
        assertEquals("#103050", PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(game));
        // The "App run" event is sent in the background; on a fresh install its appRunType is
        // "install".
        await(() -> events("App run").size() == 1);
        assertTrue(events("App run").get(0).contains("\"appRunType\":\"install\""));
    }

    @Test
    public void launchOpensTheLoadingScreenAndLoadsTheOnlineSdk() throws Exception {
        final Activity game = initialize();
        // launch returns true; the activity started next loads the online SDK URL with the game id
        // and action=launch in the query.
        assertTrue(PropellerSDK.instance().launch(new RecordingListener()));
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        final String url = shadowOf(webView(sdk.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(service().baseUrl() + "/sdk/?"));
        assertTrue(url, url.contains("gameId=" + service().gameId()) && url.contains("action=launch"));
        // The loading screen is found by the TextView that shows a percent sign.
        assertTrue(loadingText(sdk).isShown());
        // With no loading image and an icon that decodes to no bitmap, the icon's drawable shows
        PropellerSDKStorage.storeCachedImageData(game, null);
        game.getApplicationInfo().icon = 0;
        PropellerSDK.instance().launch(new RecordingListener());
        assertTrue(loadingText(startSdkActivity(game).get()).isShown());
    }

    @Test
    public void pageActionsEndTheSessionWithTheirOutcome() throws Exception {
        final Activity game = initialize();
        final RecordingListener listener = new RecordingListener();
        PropellerSDK.instance().launch(listener);
        PropellerSDKActivity sdk = startSdkActivity(game).get();
        page(sdk, "action=respond&matchId=m1");
        // A respond action finishes the activity and hands the match id to the listener's match
        // call.
        assertTrue(sdk.isFinishing() && finish(sdk));

        PropellerSDK.instance().launch(listener);
        sdk = startSdkActivity(game).get();
        page(sdk, "action=failed");
        finish(sdk);

        CookieManager.getInstance().setCookie(service().baseUrl(), "session=1");
        PropellerSDK.instance().launch(listener);
        sdk = startSdkActivity(game).get();
        page(sdk, "action=logout");
        finish(sdk);
        // A cancelled result for the SDK's request code also reaches the listener as exit, which
        // is the fourth recorded call.
        PropellerSDK.instance().handleActivityResult(PropellerSDKConstant.REQUEST_CODE, Activity.RESULT_CANCELED, null);

        // The recorded calls follow the action order: respond, failed with its server-error
        // message, logout, then the cancelled result.
        assertEquals("[match {matchId=m1}, failed Propeller SDK server error, exit, exit]", listener.calls.toString());
        assertNull(CookieManager.getInstance().getCookie(service().baseUrl()));
        assertTrue(PropellerSDKStorage.loadUserDetails(game).isEmpty());
    }

    @Test
    public void matchResultIsReportedThenClearedByResultPost() throws Exception {
        final Activity game = initialize();
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("score", 1200);
        result.put("matchId", "m7");
        // The match result is put into the launch URL as action=result with each map entry as a
        // query parameter.
        PropellerSDK.instance().launchWithMatchResult(result, new RecordingListener());
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        final String url = shadowOf(webView(sdk.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("action=result") && url.contains("score=1200") && url.contains("matchId=m7"));
        page(sdk, "action=resultpost&status=false");
        // After a resultpost with status false the stored result is kept; the int 1200 comes back
        // as the Long 1200L because it went through JSON.
        assertEquals(1200L, PropellerSDKStorage.loadLastMatchResultData(game).get("score"));
        page(sdk, "action=resultpost&status=true");
        // A resultpost with status true clears the stored result.
        assertTrue(PropellerSDKStorage.loadLastMatchResultData(game).isEmpty());
    }

    @Test
    public void loadingScreenShowsProgressAndHidesWhenLoaded() throws Exception {
        final Activity game = initialize();
        PropellerSDK.instance().launch(new RecordingListener());
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        page(sdk, "action=loadedamount&amount=0");
        page(sdk, "action=loadedamount&amount=60");
        // The percent text may reach 60 only after a delay, so the test waits for at least that
        // value.
        await(() -> Integer.parseInt(loadingText(sdk).getText().toString().replace("%", "").trim()) >= 60);
        // The content area is the page size times scale: 480 × 1.5 = 720 wide and 320 × 1.5 = 480
        // high, and the loading screen is hidden.
        page(sdk, "action=loaded&width=480&height=320&scale=1.5");
        assertFalse(loadingText(sdk).isShown());
        final ViewGroup.LayoutParams content = ((View) webView(sdk.getWindow().getDecorView()).getParent()).getLayoutParams();
        assertEquals(720, content.width);
        assertEquals(480, content.height);
        // splash brings the loading screen back after the page has loaded.
        page(sdk, "action=splash");
        assertTrue(loadingText(sdk).isShown());
    }

    @Test
    public void userDetailsAreStoredAndCredentialsGivenToThePage() throws Exception {
        final Activity game = initialize();
        PropellerSDK.instance().launch(new RecordingListener());
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        final WebView webView = webView(sdk.getWindow().getDecorView());
        page(sdk, "action=setuserdetail&id=u9&token=t9&userType=google");
        assertEquals("t9", PropellerSDKStorage.loadUserDetails(game).getString("token"));
        page(sdk, "action=getCredentials&callback=onCredentials");
        // getCredentials calls the named JavaScript function with the stored user id and token.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("onCredentials({\"userId\":\"u9\",\"userToken\":\"t9\"})"));

        PropellerSDKStorage.storeSocialLoginData(game, "{\"provider\":\"fb\",\"token\":\"s1\"}");
        page(sdk, "action=getCredentials&callback=onCredentials");
        // Once social login data is stored, the page gets that JSON in place of the user id and
        // token.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("onCredentials({\"provider\":\"fb\",\"token\":\"s1\"})"));

        // setuserdetail with no fields clears both the user details and the social login data.
        page(sdk, "action=setuserdetail");
        assertTrue(PropellerSDKStorage.loadUserDetails(game).isEmpty());
        assertNull(PropellerSDKStorage.loadSocialLoginData(game));
    }

    @Test
    public void navigationFollowsTheWhitelist() throws Exception {
        final Activity game = initialize();
        PropellerSDK.instance().launch(new RecordingListener());
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        final WebView webView = webView(sdk.getWindow().getDecorView());
        // The whitelist is a JSON list of regex entries, URL-encoded into the query; the Java
        // escapes make a regex that matches any port on 127.0.0.1.
        page(sdk, "action=whitelist&whitelist=" + java.net.URLEncoder.encode("[{\"regex\":\"http://127\\\\.0\\\\.0\\\\.1:\\\\d+/.*\"}]", "UTF-8"));
        // false means the WebView may load the URL itself, which is what happens to whitelisted
        // addresses.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, service().baseUrl() + "/sdk/page"));
        // An address outside the whitelist is taken over instead of loaded, and an "Invalid
        // WebView URL" event is sent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://elsewhere.invalid/"));
        await(() -> events("Invalid WebView URL").size() == 1);
        // The host-scheme URL is handled as an action; its website target is decoded and opened
        // with ACTION_VIEW.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "grantoohost://action=website&url=http%3A%2F%2Fhelp.invalid%2F"));
        // The website intent is started only after the main looper runs, so the looper is idled
        // first.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Intent website = shadowOf(sdk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://help.invalid/", website.getDataString());
        page(sdk, "action=email&target=help%40example.com&subject=Hi");
        // The email intent is wrapped as EXTRA_INTENT in the started intent, so the address is
        // read from the inner one.
        final Intent email = shadowOf(sdk).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void socialActionsGoToTheGameOrTheShareDialog() throws Exception {
        final Activity game = initialize();
        final RecordingListener listener = new RecordingListener();
        PropellerSDK.instance().addSocialProvider("fb", "login", "invite");
        PropellerSDK.instance().launch(listener);
        PropellerSDKActivity sdk = startSdkActivity(game).get();
        page(sdk, "action=sociallogin&allowCache=true");
        finish(sdk);
        // sociallogin is handed to the game: the listener's login call gets allowCache as true,
        // and the activity ends.
        assertEquals("[login true]", listener.calls.toString());
        final Map<String, Object> login = new HashMap<String, Object>();
        login.put("provider", "fb");
        login.put("token", "fb-token");
        // When the game reports the social login, its map is stored as the social login data.
        assertTrue(PropellerSDK.instance().sdkSocialLoginCompleted(login));
        assertTrue(PropellerSDKStorage.loadSocialLoginData(game).contains("fb-token"));

        sdk = startSdkActivity(game).get();
        page(sdk, "action=socialinvite&subject=Play");
        finish(sdk);
        // socialinvite passes its parameters to the listener's invite call.
        assertEquals("[login true, invite {subject=Play}]", listener.calls.toString());

        final ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        final IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addDataType("text/plain");
        // An activity that accepts plain-text ACTION_SEND is registered, so the share dialog has a
        // target to list.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(twitter, sendText);
        PropellerSDK.instance().launch(listener);
        sdk = startSdkActivity(game).get();
        page(sdk, "action=socialshare&shortMessage=Beat%20me&linkUrl=http%3A%2F%2Fgame.invalid");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PropellerSDKSocialPostDialog);
        final GridView grid = (GridView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the first grid item starts that target, whose text is the short message and the
        // link URL joined by a space.
        grid.performItemClick(null, 0, 0);
        final Intent share = shadowOf(sdk).getNextStartedActivity();
        assertEquals(twitter, share.getComponent());
        assertEquals("Beat me http://game.invalid", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hostServicesAnswerThePage() throws Exception {
        final Activity game = initialize();
        PropellerSDK.instance().launch(new RecordingListener());
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        final WebView webView = webView(sdk.getWindow().getDecorView());
        // Known host actions are accepted and the activity stays open.
        assertTrue(sdk.handleProtocolAction("action=playsound&id=click"));
        assertTrue(sdk.handleProtocolAction("action=log&message=hello"));
        assertTrue(sdk.handleProtocolAction("action=memoryDump&requestGC=true"));
        // Until interruptible is enabled, back is not passed to the page; afterwards the page gets
        // an OnBackButtonPressed call.
        sdk.onBackPressed();
        assertFalse(shadowOf(webView).getLastLoadedUrl().contains("OnBackButtonPressed"));
        assertTrue(sdk.handleProtocolAction("action=interruptible&enable=true"));
        sdk.onBackPressed();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("OnBackButtonPressed"));
        // An unknown sound id is refused, but the session goes on.
        assertFalse(sdk.handleProtocolAction("action=playsound&id=trumpet"));
        assertFalse(sdk.isFinishing());
        // This refused action, unlike the refused sound, finishes the activity.
        assertFalse(sdk.handleProtocolAction("action=interruptable&enable=maybe"));
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void dynamicDataIsStoredReadAndShownOnTheLoadingScreen() throws Exception {
        final Activity game = initialize();
        assertEquals(service().baseUrl(), PropellerSDKDynamicData.ANALYTICS_API_URL.value(game));
        PropellerSDK.instance().launch(new RecordingListener());
        final PropellerSDKActivity sdk = startSdkActivity(game).get();
        final ImageView loadingImage = (ImageView) ((ViewGroup) loadingText(sdk).getParent().getParent()).getChildAt(0);
        final android.graphics.Bitmap image = ((BitmapDrawable) loadingImage.getDrawable()).getBitmap();
        // The loading image drawn from the service keeps its aspect ratio of about 1.6, within
        // 0.05.
        assertEquals(1.6f, (float) image.getWidth() / image.getHeight(), 0.05f);
        // The cooldown holds a repeat back
        assertFalse(sdk.handleProtocolAction("action=ready"));
        // A failed request tries the fallback URL
        PropellerSDKStorage.storeDynamicData(game, null);
        // Nothing answers on port 1, so the CDN request fails, and the await on the checksum shows
        // the dynamic data was still fetched and stored.
        setDynamicData(PropellerSDKDynamicData.CDN_API_URL, "string", "http://127.0.0.1:1/cdn");
        assertTrue(sdk.handleProtocolAction("action=ready"));
        await(() -> PropellerSDKStorage.loadDynamicData(game).getString("checksum") != null);
    }

    @Test
    public void challengeCountsComeFromTheServiceOrThePage() throws Exception {
        final Activity game = startGame();
        // Social login data stored before initialize is used to log in.
        PropellerSDKStorage.storeSocialLoginData(game, "{\"provider\":\"google\",\"email\":\"p1@example.com\"}");
        PropellerSDK.initialize(game, service().gameId(), service().secret());
        // The challenge-count sync needs both the tournament info and a token, so the test waits
        // for both.
        await(() -> PropellerSDKStorage.loadTournamentInfoData(game) != null
                && PropellerSDKStorage.loadUserDetails(game).getString("token") != null);
        assertTrue(PropellerSDK.instance().syncChallengeCounts());
        await(() -> PropellerSDK.instance().getChallengeCounts() == 2);
        // A second sync straight after the first is refused.
        assertFalse(PropellerSDK.instance().syncChallengeCounts());
        PropellerSDK.instance().launch(new RecordingListener());
        // The page can also set the count directly through a challengecount action.
        page(startSdkActivity(game).get(), "action=challengecount&myTurn=5");
        assertEquals(5, PropellerSDK.instance().getChallengeCounts());
    }

    @Test
    public void cachedEventsGoOutWithTheNextSendTruncatedPastTheLimit() throws Exception {
        final Activity game = initialize();
        await(() -> events("App run").size() == 1);
        setDynamicData(PropellerSDKDynamicData.MAX_CACHED_ANALYTICS_EVENTS, "integer", 2);
        // Finishing the game leaves the SDK with no live activity, so the three events go into the
        // cache instead of being sent.
        game.finish();
        for (String event : new String[] { "Cached 1", "Cached 2", "Cached 3" }) {
            PropellerSDK.instance().sendAnalytics(event);
        }
        assertEquals(3, PropellerSDKStorage.loadCachedAnalyticsEvents(game).size());
        // Giving the SDK a new activity lets the next send go out, and the cached events go with
        // it.
        PropellerSDK.setPropellerSDKActivity(Robolectric.buildActivity(Activity.class).setup().get());
        PropellerSDK.instance().sendAnalytics("Now");
        await(() -> events("Now").size() == 1);
        final List<String> names = new ArrayList<String>();
        for (org.json.JSONObject event : service().events()) names.add(event.getString("event"));
        // With a limit of 2, the oldest of the 3 cached events is dropped, so "Truncated events"
        // reports 3 − 2 = 1 and "Cached 1" is never sent.
        assertEquals("[App run, Truncated events, Cached 2, Cached 3, Now]", names.toString());
        assertTrue(events("Truncated events").get(0).contains("\"truncatedEventsCount\":1"));
        assertTrue(events("Now").get(0).contains("\"userDaysSinceCreated\":0"));
        // After the send the cache is cleared, so loading gives null again.
        assertNull(PropellerSDKStorage.loadCachedAnalyticsEvents(game));
    }

    @Test
    public void localNotificationsFollowTheSettingsAndOpenTheGame() throws Exception {
        // Opened before the game stored its launch activity, the notification activity only closes
        final PropellerSDKNotificationActivity early = Robolectric.buildActivity(PropellerSDKNotificationActivity.class).setup().get();
        assertTrue(early.isFinishing());
        assertNull(shadowOf(early).getNextStartedActivity());
        final Activity game = initialize();
        final List<String> heard = new ArrayList<String>();
        PropellerSDK.instance().setNotificationListener(new PropellerSDKNotificationListener() {
            public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type) {
                heard.add("on " + type);
            }

            public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type) {
                heard.add("off " + type);
            }
        });
        // The extras identify the intent as an SDK notification and give its message and the
        // tournament to open.
        final Intent local = new Intent(game, PropellerSDKLocalNotificationReceiver.class)
                .putExtra(PropellerSDKConstant.WELNOFEN_NOTIFICATION_KEY_ID, PropellerSDKConstant.WELNOFEN_NOTIFICATION_VALUE_ID)
                .putExtra("message", "Your turn").putExtra("tournamentId", "t1");
        final NotificationManager notificationManager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

        // Settings
        assertTrue(PropellerSDK.instance().setNotificationEnabled(false, PropellerSDKNotificationType.LOCAL));
        assertFalse(PropellerSDK.instance().isNotificationEnabled(PropellerSDKNotificationType.LOCAL));
        assertTrue(PropellerSDK.instance().isNotificationEnabled(PropellerSDKNotificationType.PUSH));
        game.sendBroadcast(local);
        // The receiver runs on the main looper, so the looper is idled before the notifications
        // are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        PropellerSDK.instance().setNotificationEnabled(true, PropellerSDKNotificationType.ALL);
        // The listener hears the LOCAL disable and then a call for each type when ALL is enabled.
        assertEquals("[off LOCAL, on PUSH, on LOCAL]", heard.toString());

        // A local notification shows
        game.sendBroadcast(local);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Your turn", shadowOf(notification).getContentText());

        // Tapping it starts the game, whose next launch opens the tournament
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        final PropellerSDKNotificationActivity opened = Robolectric.buildActivity(PropellerSDKNotificationActivity.class, tap).setup().get();
        // Tapping the notification starts the game's stored launch activity.
        assertEquals(game.getClass().getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        PropellerSDK.instance().launch(new RecordingListener());
        String url = shadowOf(webView(startSdkActivity(game).get().getWindow().getDecorView())).getLastLoadedUrl();
        // The first launch after the tap opens the tournament; the following launch is back to
        // action=launch, so the tournament is used once.
        assertTrue(url, url.contains("action=tournament") && url.contains("tournamentId=t1"));
        PropellerSDK.instance().launch(new RecordingListener());
        url = shadowOf(webView(startSdkActivity(game).get().getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("action=launch"));
    }

    @Test
    public void activityLifecycleReachesTheListenerHooks() throws Exception {
        final Activity game = initialize();
        final List<String> hooks = new ArrayList<String>();
        PropellerSDK.instance().launch(new RecordingListener() {
            public void sdkOnCreate(Context c, Bundle b) { hooks.add("create"); }
            public void sdkOnRestart(Context c) { hooks.add("restart"); }
            public void sdkOnStart(Context c) { hooks.add("start"); }
            public void sdkOnRestoreInstanceState(Context c, Bundle b) { hooks.add("restore"); }
            public void sdkOnActivityResult(Context c, int r, int s, Intent d) { hooks.add("result"); }
            public void sdkOnResume(Context c) { hooks.add("resume"); }
            public void sdkOnPause(Context c) { hooks.add("pause"); }
            public void sdkOnSaveInstanceState(Context c, Bundle b) { hooks.add("save"); }
            public void sdkOnStop(Context c) { hooks.add("stop"); }
            public void sdkOnDestroy(Context c) { hooks.add("destroy"); }
        });
        final ActivityController<PropellerSDKActivity> controller = startSdkActivity(game);
        final Bundle state = new Bundle();
        // Pause, save, stop, restart, restore and resume each reach the listener hook of the same
        // name, in the same order.
        controller.pause().saveInstanceState(state).stop().restart().restoreInstanceState(state).resume();
        // onActivityResult is called directly and is recorded as "result" between resume and
        // pause.
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        assertEquals("[create, start, resume, pause, save, stop, restart, start, restore, resume, result, pause, stop, destroy]",
                hooks.toString());
    }

    @Test
    public void staleTokenIsRenewedAndTheRequestRetried() throws Exception {
        final Activity game = initialize();
        final Bundle user = PropellerSDKStorage.loadUserDetails(game);
        user.putString(PropellerSDKUserDetail.TOKEN.value(), "stale");
        user.putString(PropellerSDKUserDetail.TYPE.value(), "google");
        // Storing a "stale" token makes the next request carry it, and the asserts after this show
        // that it was replaced and the sync still returned 2.
        PropellerSDKStorage.storeUserDetails(game, user);
        assertTrue(PropellerSDK.instance().syncChallengeCounts());
        await(() -> PropellerSDK.instance().getChallengeCounts() == 2);
        assertFalse("stale".equals(PropellerSDKStorage.loadUserDetails(game).getString("token")));
    }

    /**
     * The loading screen's percent text is found by searching the activity's whole view tree.
     */
    private static TextView loadingText(final PropellerSDKActivity sdk) {
        return findPercentText(sdk.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first TextView whose text contains a percent sign, or
     * null if none does.
     */
    private static TextView findPercentText(final View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains("%")) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView found = findPercentText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
