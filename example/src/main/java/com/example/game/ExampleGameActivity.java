/*
 * The game's activity reads the service base URL from its start intent and points every SDK
 * endpoint at a path under it. It then initializes the SDK and opens the multiplayer UI with one
 * listener. The UI's outcome comes back through onActivityResult, which offers it to the SDK
 * first. The SDK then calls the listener, which prints an exit or a failure. On a match it adds a
 * score and reopens the UI to report it.
 */
package com.example.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKListener;

/**
 * A game's activity: points the SDK at the game service, starts it and opens the multiplayer UI,
 * printing each outcome; on a match it plays it and reports the score.
 */
public class ExampleGameActivity extends Activity {
    /** Base URL of the game service, here the stand-in on 127.0.0.1. */
    public static final String EXTRA_SERVICE_URL = "serviceUrl";

    private final PropellerSDKListener mListener = new PropellerSDKListener() {
        @Override
        public void sdkCompletedWithExit() {
            System.out.println("Game: the player left the multiplayer UI");
        }

        @Override
        public void sdkCompletedWithMatch(final Map<String, Object> data) {
            System.out.println("Game: match " + data + " played, reporting score 4200");
            // The score goes into a new map, so the SDK's own data map is left unchanged.
            final Map<String, Object> result = new HashMap<String, Object>(data);
            result.put("score", 4200);
            // This starts a second SDK activity, whose outcome again reaches this listener through
            // onActivityResult.
            PropellerSDK.instance().launchWithMatchResult(result, this);
        }

        @Override
        public void sdkFailed(final String message, final Map<String, Object> details) {
            System.out.println("Game: the multiplayer UI failed: " + message + " " + details);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String service = getIntent().getStringExtra(EXTRA_SERVICE_URL);
        // This must run before initialize, because initialize takes its analytics id from whatever
        // environment is current at that moment.
        PropellerSDK.setDebugEnvironment(service + "/sdk/", service + "/api/v1", service + "/api/v1",
                service + "/challenge/v1", service + "/cdn/v1", service + "/transaction", "example-analytics");
        PropellerSDK.initialize(this, "example-game", "example-secret");
        PropellerSDK.instance().launch(mListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only results whose request code the SDK does not claim fall through to the default
        // handling.
        if (!PropellerSDK.instance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
