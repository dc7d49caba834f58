/*
 * Tests PropellerSDKGCM under Robolectric, in method-name order, because the first test needs the
 * class uninitialized and the second initializes it for the rest of the process. The second test
 * registers with a sender id and lets the intent service run. It waits until the service holds the
 * token for "g2_1", then broadcasts pushes and checks which of them show. Last, it unregisters and
 * waits for the service to drop the token. runGcmService does the broadcast delivery and service
 * start that Android would do.
 */
package org.welnofen.lib.propeller.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welnofen.lib.propeller.SdkTestHarness.await;
import static org.welnofen.lib.propeller.SdkTestHarness.initialize;
import static org.welnofen.lib.propeller.SdkTestHarness.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKNotificationType;

/**
 * Push notifications through the GCM stand-in. PropellerSDKGCM initializes once a
 * process, so the refusals before it run first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropellerSDKGCMTest {

    @Test
    public void a_refusesBadArgumentsAndUseBeforeInitialization() {
        final Context context = RuntimeEnvironment.getApplication();
        // Before a successful onCreate, register and unregister refuse.
        assertFalse(PropellerSDKGCM.register(context));
        assertFalse(PropellerSDKGCM.unregister(context));
        assertFalse(PropellerSDKGCM.onCreate(null, "sender-1"));
        assertFalse(PropellerSDKGCM.onCreate(context, null));
        // A sender id of only spaces counts as missing.
        assertFalse(PropellerSDKGCM.onCreate(context, "   "));
        assertFalse(PropellerSDKGCM.register(null));
    }

    @Test
    public void b_tokenReachesTheServiceAndOurPushesShowWhenEnabled() throws Exception {
        initialize();
        final Application application = RuntimeEnvironment.getApplication();
        assertTrue(PropellerSDKGCM.onCreate(application, "sender-1"));
        // Once initialized, a second onCreate with the same arguments returns false.
        assertFalse(PropellerSDKGCM.onCreate(application, "sender-1"));
        runGcmService();
        final String token = GCMRegistrar.getRegistrationId(application);
        // await polls because the token reaches the service through an asynchronous request.
        await(() -> token.equals(service().pushToken("g2_1")));

        final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(application.getPackageName())
                .putExtra("welnofenId", "faddface").putExtra("message", "Your move");
        application.sendBroadcast(push);
        // Without this, the broadcast would never reach the intent service, so nothing would be
        // posted.
        runGcmService();
        assertEquals("Your move", shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentText());

        // A copy of the push without welnofenId is not one of the SDK's own, so postNotification
        // does not show it.
        final Intent foreign = new Intent(push);
        foreign.removeExtra("welnofenId");
        application.sendBroadcast(foreign);
        runGcmService();
        PropellerSDK.instance().setNotificationEnabled(false, PropellerSDKNotificationType.PUSH);
        application.sendBroadcast(push);
        runGcmService();
        // Still one notification: neither the foreign push nor the push sent after disabling PUSH
        // was posted.
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());

        assertTrue(PropellerSDKGCM.unregister(application));
        runGcmService();
        await(() -> service().pushToken("g2_1") == null);
        // Unregistering leaves the registration id as the empty string.
        assertEquals("", GCMRegistrar.getRegistrationId(application));
    }

    /** Delivers the pending broadcasts and runs the intent service they start, as Android would. */
    private static void runGcmService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // This loops until no service is pending, since handling one intent may start another.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(PropellerSDKGCMIntentService.class, started).create().handleIntent();
        }
    }
}
