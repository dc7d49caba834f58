/*
 * Robolectric unit tests that pin down the SDK's smaller rules one area at a time: how WelnofenAPI
 * sorts service answers into callbacks and refuses requests, how cooldowns, storage and dynamic
 * data behave, and how notification masks, orientations, environments, timers, the downloader,
 * social providers and debug modes answer. Most tests start from the harness's startGame and
 * service, and several point the SDK at a different server through setDynamicData. Requests run in
 * the background, so results are read through await rather than straight after the call. Cooldowns
 * are per-key state held by PropellerSDKCooldownManager.instance(), so a test that sends the same
 * request twice clears the key between sends.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.welnofen.lib.propeller.SdkTestHarness.*;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.turbomanage.httpclient.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules, branches and error paths the SDK rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKRulesTest {

    /** A service that gives each request the next canned answer, to reach WelnofenAPI's error paths. */
    private static HttpServer answering(final List<Object[]> answers) throws Exception {
        // Port 0 lets the system pick a free port, which the caller reads back through
        // getAddress().getPort(); the backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request takes the first remaining answer, so the list order is the request
            // order, and the list must hold at least as many answers as requests are sent.
            final Object[] answer = answers.remove(0);
            final byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // For this server a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length, so an empty answer must be sent as -1.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client is not left waiting for more
            // data.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void welnofenApiAnswersReachTheRightCallback() throws Exception {
        final Activity game = startGame();
        WelnofenAPI.init(service().gameId(), service().secret());
        final List<Object[]> answers = new ArrayList<Object[]>(Arrays.asList(
                new Object[] { 500, "{\"success\":true}" }, new Object[] { 200, "" }, new Object[] { 200, "not json" },
                new Object[] { 200, "{\"success\":false}" }, new Object[] { 200, "{\"success\":false,\"errorcode\":\"NO_GAME\"}" },
                new Object[] { 200, "{\"success\":true,\"result\":[]}" }));
        final HttpServer server = answering(answers);
        // Pointing the CDN API URL at the local server sends requestTournamentInfo to the canned
        // answers instead of the harness service.
        setDynamicData(PropellerSDKDynamicData.CDN_API_URL, "string", "http://127.0.0.1:" + server.getAddress().getPort());
        final List<String> outcomes = new ArrayList<String>();
        // Each callback adds one string, so the size of outcomes counts finished requests and its
        // order records which callback each answer reached.
        final WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
            public void onCompleted(Map<String, Object> result) { outcomes.add("completed"); }
            public void onError(Map<String, Object> result) { outcomes.add("error " + result.get("errorcode")); }
            public void onFailed(HttpResponse httpResponse) { outcomes.add("failed " + httpResponse.getStatus()); }
        };
        try {
            for (int i = 0; i < 6; i++) {
                assertTrue(WelnofenAPI.instance().requestTournamentInfo(game, callback));
                // The cooldown holds a repeat back
                assertFalse(WelnofenAPI.instance().requestTournamentInfo(game, callback));
                // The lambda given to await can only capture an effectively final value, so the
                // loop index is copied.
                final int expected = i + 1;
                // The reply arrives on another thread; waiting for this request's outcome before
                // the next one keeps each answer matched to its own request.
                await(() -> outcomes.size() == expected);
                // Without clearing the tournament-info cooldown, the next pass's first request
                // would be refused and assertTrue would fail.
                PropellerSDKCooldownManager.instance().clear(PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails part-way through the
            // loop.
            server.stop(0);
        }
        assertEquals("[failed 500, failed 200, failed 200, failed 200, error NO_GAME, completed]", outcomes.toString());
    }

    @Test
    public void welnofenApiGuardsNeedAValidUser() throws Exception {
        final Activity game = startGame();
        WelnofenAPI.init(service().gameId(), service().secret());
        final WelnofenAPI api = WelnofenAPI.instance();
        // RequestCallback needs no overrides here, so its methods have bodies of their own.
        final WelnofenAPI.RequestCallback ignored = new WelnofenAPI.RequestCallback() { };
        // With no user stored yet, both requests are refused and nothing is sent.
        assertFalse(api.requestChallengeCounts(game, Collections.singletonList("t1"), ignored));
        assertFalse(api.requestUpdatePushNotificationDetails(game, "p", "gcms", "2", "device-1", ignored));
        final Bundle user = new Bundle();
        user.putString(PropellerSDKUserDetail.ID.value(), "g2_1");
        user.putString(PropellerSDKUserDetail.TOKEN.value(), "t");
        user.putString(PropellerSDKUserDetail.TYPE.value(), "harvest");
        // A user whose type is "harvest" is stored; the next three calls are still refused with
        // this user.
        PropellerSDKStorage.storeUserDetails(game, user);
        assertFalse(api.requestChallengeCounts(game, Collections.singletonList("t1"), ignored));
        assertFalse(api.requestUserInfo(game, "device-1", null, "2", ignored));
        assertFalse(api.requestUpdatePushNotificationDetails(game, "p", "gcms", "2", "", ignored));
        user.putString(PropellerSDKUserDetail.TYPE.value(), "google");
        PropellerSDKStorage.storeUserDetails(game, user);
        assertTrue(api.requestChallengeCounts(game, Collections.singletonList("t1"), ignored));
        // A second request straight after an accepted one is held back, in the same way the
        // tournament-info cooldown holds back a repeat.
        assertFalse(api.requestChallengeCounts(game, Collections.singletonList("t1"), ignored));
    }

    @Test
    public void storedCooldownsAndTheAnalyticsSampleHoldTheStartBack() throws Exception {
        final Activity game = startGame();
        // A cooldown end stored sixty seconds ahead is read during initialize, so the
        // tournament-info sync stays held back although no request has been sent in this run.
        PropellerSDKStorage.storeCooldownData(game, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key(),
                System.currentTimeMillis() + 60000);
        // With this sampling factor, shouldSendAnalytics answers false and no event reaches the
        // service.
        setDynamicData(PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR, "integer", 1000003);
        PropellerSDK.initialize(game, service().gameId(), service().secret());
        assertFalse(WelnofenAPI.instance().requestTournamentInfo(game, new WelnofenAPI.RequestCallback() { }));
        assertFalse(PropellerSDK.instance().shouldSendAnalytics());
        // Login still finishes, and waiting for the stored token makes the two checks that follow
        // run after initialize's background work.
        await(() -> PropellerSDKStorage.loadUserDetails(game).getString("token") != null);
        assertNull(PropellerSDKStorage.loadTournamentInfoData(game));
        assertTrue(service().events().isEmpty());
    }

    @Test
    public void storageKeepsBothLayoutsAndClears() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Bundle user = new Bundle();
        user.putString("id", "u1");
        user.putInt("level", 3);
        user.putBoolean("vip", true);
        // User details keep each Bundle type, so the int and the boolean come back with their own
        // types, unlike the JSON layout below.
        assertTrue(PropellerSDKStorage.storeUserDetails(context, user));
        final Bundle loaded = PropellerSDKStorage.loadUserDetails(context);
        assertEquals("u1", loaded.getString("id"));
        assertEquals(3, loaded.getInt("level"));
        assertTrue(loaded.getBoolean("vip"));
        // Storing an empty Bundle replaces the earlier details instead of merging with them.
        assertTrue(PropellerSDKStorage.storeUserDetails(context, new Bundle()));
        assertTrue(PropellerSDKStorage.loadUserDetails(context).isEmpty());

        // The last match result is stored as JSON; an int score comes back as a long
        final Bundle result = new Bundle();
        result.putInt(PropellerSDKParam.SCORE.value(), 7);
        final Bundle nested = new Bundle();
        nested.putString("name", "Weekly Cup");
        result.putBundle("tournament", nested);
        assertTrue(PropellerSDKStorage.storeLastMatchResultData(context, result));
        final Bundle loadedResult = PropellerSDKStorage.loadLastMatchResultData(context);
        assertEquals(7L, loadedResult.get(PropellerSDKParam.SCORE.value()));
        // A nested Bundle goes through JSON and comes back as a Bundle.
        assertEquals("Weekly Cup", loadedResult.getBundle("tournament").getString("name"));
        // A value JSON cannot hold fails the store and keeps what was stored
        result.putDouble("rating", Double.NaN);
        // NaN cannot be written as JSON, so the store reports false; the next line checks that the
        // earlier result is still there.
        assertFalse(PropellerSDKStorage.storeLastMatchResultData(context, result));
        assertEquals(7L, PropellerSDKStorage.loadLastMatchResultData(context).get(PropellerSDKParam.SCORE.value()));
        assertFalse(PropellerSDKStorage.storeCachedAnalyticsEvents(context,
                Collections.<Object>singletonList(Collections.singletonMap("rating", Double.NaN))));
        // Storing null clears the stored result, and loading then gives an empty Bundle rather
        // than null.
        assertTrue(PropellerSDKStorage.storeLastMatchResultData(context, null));
        assertTrue(PropellerSDKStorage.loadLastMatchResultData(context).isEmpty());

        // Empty storage gives null cached events, no notification mask and a cooldown end of 0 for
        // an unknown key.
        assertNull(PropellerSDKStorage.loadCachedAnalyticsEvents(context));
        assertFalse(PropellerSDKStorage.hasEnabledNotificationsMask(context));
        assertEquals(0L, PropellerSDKStorage.loadCooldownData(context, "none"));
    }

    @Test
    public void dynamicDataParsesEachTypeAndFallsBackToItsDefaults() throws Exception {
        // Each type returns its own Java value: integer becomes Long and decimal becomes Double,
        // boolean text is read without regard to case ("TRUE"), and video is kept as a plain
        // string.
        assertEquals("a", PropellerSDKDynamicData.parseValue("{\"dataType\":\"string\",\"dataValue\":\"a\"}"));
        assertEquals(42L, PropellerSDKDynamicData.parseValue("{\"dataType\":\"integer\",\"dataValue\":\"42\"}"));
        assertEquals(0.5, PropellerSDKDynamicData.parseValue("{\"dataType\":\"decimal\",\"dataValue\":\"0.5\"}"));
        assertEquals(true, PropellerSDKDynamicData.parseValue("{\"dataType\":\"boolean\",\"dataValue\":\"TRUE\"}"));
        assertEquals("v.mp4", PropellerSDKDynamicData.parseValue("{\"dataType\":\"video\",\"dataValue\":\"v.mp4\"}"));
        // The bad inputs are null, empty, not JSON, no dataType, an unknown dataType, an integer
        // that does not parse, and no dataValue; each one gives null.
        for (String bad : new String[] { null, "", "not json", "{\"dataValue\":\"1\"}", "{\"dataType\":\"colour\",\"dataValue\":\"1\"}",
                "{\"dataType\":\"integer\",\"dataValue\":\"x\"}", "{\"dataType\":\"integer\"}" }) {
            // The input is passed as the assertion message, so a failure names the case that
            // broke.
            assertNull(bad, PropellerSDKDynamicData.parseValue(bad));
        }
        startGame();
        final Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, each key gives its built-in default, here 1 for the sampling factor
        // and the service's /sdk/ path for the online SDK URL.
        assertEquals(1L, PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context));
        assertEquals(service().baseUrl() + "/sdk/", PropellerSDKDynamicData.ONLINE_SDK_URL.value(context));
        setDynamicData(PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN, "integer", "x");
        // A stored value that fails to parse falls back to the default of 180 instead of failing.
        assertEquals(180L, PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(context));
        setDynamicData(PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN, "integer", 30);
        assertEquals(30L, PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(context));
    }

    @Test
    public void notificationMaskChangesAndTheListenerHearsEachChangedType() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<String>();
        final PropellerSDKNotificationManager manager = new PropellerSDKNotificationManager(new PropellerSDKNotificationListener() {
            public void sdkOnNotificationEnabled(Context c, PropellerSDKNotificationType type) { heard.add("on " + type); }
            public void sdkOnNotificationDisabled(Context c, PropellerSDKNotificationType type) { heard.add("off " + type); }
        });
        // The third argument is false here, so enabling ALL changes the mask without calling the
        // listener; heard starts with a PUSH call, not with anything from this line.
        assertTrue(manager.setEnabled(context, true, false, PropellerSDKNotificationType.ALL));
        assertTrue(PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.LOCAL));
        // The list holds PUSH twice and a null; the null is skipped without failing the call.
        assertTrue(manager.setEnabled(context, false, true, PropellerSDKNotificationType.PUSH, null, PropellerSDKNotificationType.PUSH));
        assertFalse(PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.PUSH));
        // Asking about ALL answers true while LOCAL alone is on, so ALL counts as enabled when any
        // type is.
        assertTrue(PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.ALL));
        assertTrue(manager.setEnabled(context, false, true, PropellerSDKNotificationType.NONE));
        // Disabling NONE changes nothing: the mask is still LOCAL alone, and heard gets no call
        // for it.
        assertEquals(PropellerSDKNotificationType.LOCAL.value(), PropellerSDKStorage.loadEnabledNotificationsMask(context));
        assertTrue(manager.setEnabled(context, false, true, PropellerSDKNotificationType.ALL, PropellerSDKNotificationType.PUSH));
        assertFalse(PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.ALL));
        assertFalse(PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.NONE));
        // A null context or a null type array is refused with false.
        assertFalse(manager.setEnabled(null, true, true, PropellerSDKNotificationType.ALL));
        assertFalse(manager.setEnabled(context, true, true, (PropellerSDKNotificationType[]) null));
        assertEquals("[off PUSH, off PUSH, off LOCAL]", heard.toString());
    }

    @Test
    public void cooldownsExpire() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final PropellerSDKCooldownManager cooldowns = PropellerSDKCooldownManager.instance();
        // A key that was never started counts as expired.
        assertTrue(cooldowns.hasExpired("rules"));
        cooldowns.start(context, "rules", 200);
        assertFalse(cooldowns.hasExpired("rules"));
        cooldowns.start(null, "rules", 0);
        cooldowns.start(context, "rules", -1);
        assertFalse(cooldowns.hasExpired("rules"));
        Thread.sleep(250);
        assertTrue(cooldowns.hasExpired("rules"));
        // A duration of Long.MAX_VALUE still reads as expired, so it does not set a far-off end.
        cooldowns.start(context, "rules", Long.MAX_VALUE);
        assertTrue(cooldowns.hasExpired("rules"));
        cooldowns.clear("rules");
        // Clearing removes the key, and its end date reads 0 again.
        assertEquals(0, cooldowns.getEndDate("rules"));
    }

    @Test
    public void orientationsMapToCategoriesAndScreenOrientations() {
        final Context context = RuntimeEnvironment.getApplication();
        // The reverse and sensor variants fall into the plain LANDSCAPE or PORTRAIT category,
        // while screenOrientation keeps the exact ActivityInfo constant.
        assertEquals(PropellerSDKOrientation.LANDSCAPE, PropellerSDKOrientation.LANDSCAPE_REVERSE.category(context));
        assertEquals(PropellerSDKOrientation.PORTRAIT, PropellerSDKOrientation.PORTRAIT_AUTO.category(context));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, PropellerSDKOrientation.LANDSCAPE_REVERSE.screenOrientation(context));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, PropellerSDKOrientation.PORTRAIT_AUTO.screenOrientation(context));
        // With the default portrait configuration, CURRENT and CURRENT_AUTO follow the device and
        // give portrait values.
        assertEquals(PropellerSDKOrientation.PORTRAIT, PropellerSDKOrientation.CURRENT.category(context));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, PropellerSDKOrientation.CURRENT_AUTO.screenOrientation(context));
        // Changing the qualifiers to landscape changes the configuration for the rest of this
        // test, which makes CURRENT give the fixed landscape constant and CURRENT_AUTO the sensor
        // one.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(PropellerSDKOrientation.LANDSCAPE, PropellerSDKOrientation.current(context));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, PropellerSDKOrientation.CURRENT.screenOrientation(context));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, PropellerSDKOrientation.CURRENT_AUTO.screenOrientation(context));
        // An unknown value gives null rather than a default orientation.
        assertNull(PropellerSDKOrientation.findByValue("sideways"));
    }

    @Test
    public void debugEnvironmentIsNamedFromItsOnlineSdkUrl() {
        assertEquals("sandbox", PropellerSDKEnvironment.SANDBOX.toString());
        // The DEBUG name comes from the online SDK URL's host and port: here the first host label
        // "qa" joined to ":8443".
        PropellerSDKEnvironment.setDebugEnvironment("https://qa.gameservice.example:8443/sdk/", "", "", "", "", "", "");
        assertEquals("qa:8443", PropellerSDKEnvironment.DEBUG.toString());
        PropellerSDKEnvironment.setDebugEnvironment("https://www.gameservice.example/sdk/", "", "", "", "", "", "");
        // A "www" host with no port is named "production".
        assertEquals("production", PropellerSDKEnvironment.DEBUG.toString());
        PropellerSDKEnvironment.setDebugEnvironment("http://127.0.0.1:8080/sdk/", "", "", "", "", "", "");
        // A numeric address gives an empty name even though it has a port.
        assertEquals("", PropellerSDKEnvironment.DEBUG.toString());
    }

    @Test
    public void timerRunsAfterItsDelayHoldsWhilePausedAndRepeats() throws Exception {
        final AtomicInteger once = new AtomicInteger();
        // The timer must not run while paused; after it resumes it runs once within 200 ms and
        // then reports that it is no longer running.
        final PropellerSDKTimer timer = new PropellerSDKTimer(once::incrementAndGet, 3, 20, false);
        timer.start();
        timer.pause();
        Thread.sleep(200);
        assertEquals(0, once.get());
        timer.resume();
        Thread.sleep(200);
        assertEquals(1, once.get());
        assertFalse(timer.isRunning());

        final AtomicInteger repeated = new AtomicInteger();
        // A repeating timer runs more than twice in 200 ms, and after stop and a short grace
        // period its count stays fixed.
        final PropellerSDKTimer repeating = new PropellerSDKTimer(repeated::incrementAndGet, 1, 20, true);
        repeating.start();
        Thread.sleep(200);
        repeating.stop();
        // A tick under way when stopped may still run once
        Thread.sleep(50);
        final int count = repeated.get();
        assertTrue(count > 2);
        Thread.sleep(100);
        assertEquals(count, repeated.get());
        // cancel is still called on the stopped timers, after stop.
        repeating.cancel();
        timer.cancel();

        // Stopped while paused on its last tick, a repeating timer runs no more
        final AtomicInteger held = new AtomicInteger();
        final PropellerSDKTimer paused = new PropellerSDKTimer(held::incrementAndGet, 1, 100, true);
        paused.start();
        // The timer is paused before its first tick is due; stopping it while paused must not let
        // that held tick run later.
        paused.pause();
        Thread.sleep(200);
        final int before = held.get();
        paused.stop();
        Thread.sleep(100);
        assertEquals(before, held.get());
        paused.cancel();

        // Stopped and started again within a grain, it counts its delay from the new start
        final AtomicLong ranAt = new AtomicLong();
        // The first start runs for 100 ms before stop; the 250 ms asserted from the second start
        // shows that the earlier elapsed time was dropped instead of carried over.
        final PropellerSDKTimer restarted = new PropellerSDKTimer(() -> ranAt.set(System.nanoTime()), 1, 300, false);
        restarted.start();
        Thread.sleep(100);
        restarted.stop();
        final long startedAgain = System.nanoTime();
        restarted.start();
        // The run happens on the timer's thread, so the time it records is read through await.
        await(() -> ranAt.get() != 0);
        assertTrue(ranAt.get() - startedAgain >= 250000000L);
        restarted.cancel();
    }

    @Test
    public void downloaderOverwritesSkipsAndReportsProgress() throws Exception {
        startGame();
        final File folder = Files.createTempDirectory("psdk").toFile();
        final File existing = new File(folder, "kept.png");
        Files.write(existing.toPath(), new byte[] { 1 });
        final String image = service().baseUrl() + "/files/loading.png";
        final List<Float> progress = new ArrayList<Float>();
        final List<PropellerSDKDownloader.PropellerSDKDownloaderItem> done = new ArrayList<PropellerSDKDownloader.PropellerSDKDownloaderItem>();
        final PropellerSDKDownloader.PropellerSDKDownloaderListener listener = new PropellerSDKDownloader.PropellerSDKDownloaderListener() {
            public void onProgress(PropellerSDKDownloader.PropellerSDKDownloaderItem item) { progress.add(item.progress()); }
            public void onCompleted(PropellerSDKDownloader.PropellerSDKDownloaderItem... items) { done.addAll(Arrays.asList(items)); }
        };
        // With false as the first argument, an existing target is skipped: the first item does not
        // complete and its file keeps one byte.
        new PropellerSDKDownloader(false, listener).execute(
                new PropellerSDKDownloader.PropellerSDKDownloaderItem(image, existing),
                new PropellerSDKDownloader.PropellerSDKDownloaderItem("", new File(folder, "none.png")),
                new PropellerSDKDownloader.PropellerSDKDownloaderItem(image, new File(folder, "sub/new.png")));
        await(() -> done.size() == 3);
        assertFalse(done.get(0).completed());
        assertEquals(1, existing.length());
        assertFalse(done.get(1).completed());
        assertTrue(done.get(2).completed());
        // index() gives the item's position in the execute call, 2 for the third item.
        assertEquals(2, done.get(2).index());
        // The last progress value reported is 1, meaning the whole batch has finished.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        done.clear();
        // With true, the same existing file is downloaded over, so its length becomes that of the
        // fresh copy at sub/new.png.
        new PropellerSDKDownloader(true, listener).execute(new PropellerSDKDownloader.PropellerSDKDownloaderItem(image, existing));
        await(() -> done.size() == 1);
        assertTrue(done.get(0).completed());
        assertEquals(new File(folder, "sub/new.png").length(), existing.length());
    }

    @Test
    public void socialProvidersAnswerCapabilityQueries() {
        final PropellerSDKSocialProviderManager providers = new PropellerSDKSocialProviderManager();
        providers.add("fb", "login", "invite");
        providers.add("tw", "share");
        providers.add("none");
        // Capabilities may come from different providers: login from fb and share from tw together
        // answer true.
        assertTrue(providers.hasCapabilities("login", "share"));
        assertFalse(providers.hasCapabilities("login", "post"));
        // The two overloads differ when given nothing: no varargs answers false, while an empty
        // Set answers true.
        assertFalse(providers.hasCapabilities());
        assertTrue(providers.hasCapabilities(new HashSet<String>()));
        assertFalse(providers.hasCapabilities("fb", new String[] { "share" }));
        // A named provider with an empty list answers true only if it has at least one capability,
        // which "none" does not.
        assertTrue(providers.hasCapabilities("fb", new String[0]));
        assertFalse(providers.hasCapabilities("none", new String[0]));
        assertEquals(Collections.singleton("tw"), providers.getProviders(new String[] { "share" }));
        // A null filter gives every provider that has a capability, so "none" is left out.
        assertEquals(new HashSet<String>(Arrays.asList("fb", "tw")), providers.getProviders((String[]) null));
    }

    @Test
    public void debugModesAreMasks() {
        // ALL covers MEMORY but does not count as NONE.
        assertTrue(new PropellerSDKDebug(PropellerSDKDebug.Mode.ALL).isEnabled(PropellerSDKDebug.Mode.MEMORY));
        assertFalse(new PropellerSDKDebug(PropellerSDKDebug.Mode.ALL).isEnabled(PropellerSDKDebug.Mode.NONE));
        // A null entry among the modes is accepted and only the other modes are set.
        final PropellerSDKDebug debug = new PropellerSDKDebug(PropellerSDKDebug.Mode.WEBVIEW_CONTENT, null);
        assertTrue(debug.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_CONTENT));
        assertFalse(debug.isEnabled(PropellerSDKDebug.Mode.ANALYTICS));
        // A null mode array leaves everything off, DEFAULT included.
        assertFalse(new PropellerSDKDebug((PropellerSDKDebug.Mode[]) null).isEnabled(PropellerSDKDebug.Mode.DEFAULT));
    }
}
