package org.welnofen.lib.propeller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal activity for Propeller SDK.
 */
public final class PropellerSDKActivity extends Activity {
    /**
     * Internal intent extra.
     */
    public static final String INTENT_EXTRA_PSDK_URL = ".intent_extra_psdk_url";
    /**
     * Internal intent extra.
     */
    public static final String INTENT_EXTRA_PSDK_PARAMS = ".intent_extra_psdk_params";
    /**
     * Internal intent extra.
     */
    public static final String INTENT_EXTRA_PSDK_LAUNCH_PARAMS = ".intent_extra_psdk_launch_params";
    /**
     * Internal intent extra.
     */
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ACTION = ".intent_extra_psdk_launch_action";
    /**
     * Internal intent extra.
     */
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION = ".intent_extra_psdk_launch_orientation";
    /**
     * Internal intent extra.
     */
    public static final String INTENT_EXTRA_PSDK_RESULT = ".intent_extra_psdk_result";
    /**
     * Internal intent extra.
     */
    public static final String INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM = ".intent_extra_psdk_volume_control_stream";
    /**
     * Pattern for web view console log warning message regarding insecure HTTPS content.
     */
    private static final Pattern PATTERN_INSECURE_HTTPS_CONTENT = Pattern.compile(
        "^(?:The page at https://).+(:? displayed insecure content from http://).+$"
    );
    /**
     * Pattern for JavaScript function names, optionally qualified with dotted object names.
     */
    private static final Pattern PATTERN_JS_FUNCTION_NAME = Pattern.compile(
        "^[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*$"
    );
    /**
     * Server URL parameter keys that are used at launch.
     */
    private static Set<String> mLaunchServerUrlParamKeys;
    /**
     * Activity launch server URL.
     */
    private Uri mServerUrl;
    /**
     * Activity launch server URL parameters.
     */
    private ParameterMap mServerUrlParams;
    /**
     * Activity launch action identifier.
     */
    private Integer mLaunchActionId;
    /**
     * Orientation to use at launch.
     */
    private PropellerSDKOrientation mLaunchOrientation;
    /**
     * Activity content view.
     */
    private View mContentView;
    /**
     * Propeller SDK resources.
     */
    private PropellerSDKResources mResources;
    /**
     * Propeller SDK web site whitelist.
     */
    private List<Bundle> mWhitelist;
    /**
     * Connectivity broadcast receiver.
     */
    private BroadcastReceiver mConnectivityBroadcastReceiver;
    /**
     * Intent filter for connectivity broadcast receiver.
     */
    private IntentFilter mConnectivityIntentFilter;
    /**
     * Propeller SDK hardware buttons Enable/Disable flag.
     */
    private boolean mHardwareButtonsEnabled;
    /**
     * Random number generator used to acquire random numbers for use with
     * this application.
     */
    private Random mRandom;
    /**
     * Used to show a timeout dialog when loading takes longer than expected.
     */
    private PropellerSDKTimer mLoadingScreenTimer;
    /**
     * Used to update progress on the loading screen.
     */
    private PropellerSDKTimer mLoadingScreenUpdateTimer = null;
    /**
     * Used to track and smoothly update the progress indicator on the loading screen.
     */
    private int mPercentLoaded;
    /**
     * Follows mPercentLoaded. loadingUpdate adds a point only while the two are equal.
     */
    private int mLastPercentLoaded;
    /**
     * Share of the bar left when the first LOAD_UPDATE arrived. It is 0 until then, and stays 0 if
     * the bar was already at 100 at that point.
     */
    private int mRemainingPercentToLoad;
    /**
     * Last AMOUNT from the page, truncated to an int. Below 100, the timer cannot take the bar
     * past 99.
     */
    private int mSdkActionPercentLoaded;
    /**
     * Seconds counted since the last timer-driven step.
     */
    private float mLoadPushTime;
    /**
     * Seconds required between timer-driven steps. It grows by 0.005 per step and is set to 1.0 by
     * the first LOAD_UPDATE.
     */
    private float mLoadPushTimeLimit;
    /**
     * Degrees, from 0 to 345 in steps of 15.
     */
    private float mSpinnerAngle;

    /* ***********************************************************
     * Activity lifecycle.
     */
    /**
     * Invoked when {@link Activity} is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Validation failures below log with fail set, which calls finish(). Android then goes
        // straight to onDestroy without running onStart, onResume, onPause or onStop.
        // validateIntentExtras must run before initialize(), because initializeOrientation writes
        // into the parameter map and the static key set built there.
        super.onCreate(savedInstanceState);
        // Validate Intent extras
        if (!validateIntentExtras()) return;
        // Initialize the activity
        if (!initialize(savedInstanceState)) return;
        // Validate connectivity
        if (!validateConnectivity()) return;
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnCreate(this, savedInstanceState);
        // Load web view content
        loadWebView();
    }

    /**
     * Invoked when {@link Activity} was stopped and is about to be started.
     */
    @Override
    protected void onRestart() {
        // onRestart follows only an onStop, so this pairs with the hostEnteredBackground call made
        // there. The page is told even when the SDK instance is missing.
        super.onRestart();
        // Inform web view
        callJSFunction("hostEnteredForeground");
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnRestart(this);
    }

    /**
     * Invoked when {@link Activity} is about to become visible.
     */
    @Override
    protected void onStart() {
        // Handle Activity starting
        super.onStart();
        // Register connectivity broadcast receiver
        registerReceiver(mConnectivityBroadcastReceiver, mConnectivityIntentFilter);
        // Synchronize web view cookies with those stored by the browser
        PropellerSDKCookieManager.startSync();
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnStart(this);
    }

    /**
     * Invoked by Android to allow {@link Activity} to restore its state from
     * a {@link Bundle} instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Handle activity re-creation
        super.onRestoreInstanceState(savedInstanceState);
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnRestoreInstanceState(this, savedInstanceState);
    }

    /**
     * Invoked when {@link Activity} returns from a foreground activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle activity result
        super.onActivityResult(requestCode, resultCode, intent);
        // Validate Propeller instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnActivityResult(this, requestCode, resultCode, intent);
    }

    /**
     * Invoked when {@link Activity} is about to start interacting with the user.
     */
    @Override
    protected void onResume() {
        // Handle activity resuming
        super.onResume();
        // Associate Propeller SDK Activity
        PropellerSDK.setPropellerSDKActivity(this);
        // Validate Propeller instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        // Check if the App resumed from the background
        if (PropellerSDK.sApplicationHasResumedFromBackground) {
            // onPause sets the flag whenever it pauses without finishing, so the next onResume
            // reports a 'resume' run. Clearing the flag first makes that report happen once per
            // return to the foreground.
            PropellerSDK.sApplicationHasResumedFromBackground = false;
            // Check if analytics are enabled
            if (propellerSdk.shouldSendAnalytics()) {
                // Send analytics
                Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
                properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
                propellerSdk.sendAnalytics("App run", properties);
            }
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnResume(this);
    }

    /**
     * Invoked when {@link Activity} is about to be put into the background.
     */
    @Override
    protected void onPause() {
        // Validate configuration
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            // super.onPause() must run on every path. Android throws SuperNotCalledException if an
            // override returns without calling it.
            super.onPause();
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnPause(this);
        // Remove Propeller SDK Activity association
        if (isFinishing()) {
            // The association is dropped only when finishing. onResume sets it again on every
            // resume.
            PropellerSDK.setPropellerSDKActivity(null);
            // Zero for both animations closes the activity with no transition.
            overridePendingTransition(0, 0);
        }
        // Set resume reference flag
        PropellerSDK.sApplicationHasResumedFromBackground = !isFinishing();
        // Handle activity pausing
        super.onPause();
    }

    /**
     * Invoked when Android is likely to terminate {@link Activity}
     * and it is useful to save its current state so it can be restored later.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            // As in onPause, the super call is required on this early return too.
            super.onSaveInstanceState(outState);
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnSaveInstanceState(this, outState);
        // Handle saving Activity instance state
        super.onSaveInstanceState(outState);
    }

    /**
     * Invoked when {@link Activity} is no longer visible.
     */
    @Override
    protected void onStop() {
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            // Cookie sync and the receiver are released on this path as well, because onStart
            // registers them before it checks the SDK instance.
            PropellerSDKCookieManager.stopSync();
            unregisterReceiver(mConnectivityBroadcastReceiver);
            super.onStop();
            return;
        }
        // Inform Propeller SDK instance
        propellerSdk.sdkOnStop(this);
        // Inform web view
        if (isFinishing()) {
            // A finishing activity gets cleanUpForExit. Any other stop gets hostEnteredBackground,
            // which pairs with hostEnteredForeground in onRestart.
            callJSFunction("cleanUpForExit");
        } else {
            callJSFunction("hostEnteredBackground");
        }
        // Stop synchronizing web view cookies with those stored by the browser
        PropellerSDKCookieManager.stopSync();
        // Unregister connectivity broadcast receiver
        unregisterReceiver(mConnectivityBroadcastReceiver);
        // Handle activity stopping
        super.onStop();
    }

    /**
     * Invoked when {@link Activity} is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
        } else {
            // Inform Propeller SDK instance
            propellerSdk.sdkOnDestroy(this);
        }
        // Clean up the web view
        if (mResources != null) {
            // mResources is still null when onCreate finished the activity during
            // validateIntentExtras, because onDestroy then runs without initialize() having run.
            // The timer checks below guard the same case.
            mResources.cleanUpWebView();
        }
        // Clean up the activity timer
        if (mLoadingScreenTimer != null) {
            mLoadingScreenTimer.stop();
            mLoadingScreenTimer.cancel();
            mLoadingScreenTimer.purge();
            mLoadingScreenTimer = null;
        }
        // Clean up the activity loading screen update timer
        if (mLoadingScreenUpdateTimer != null) {
            mLoadingScreenUpdateTimer.stop();
            mLoadingScreenUpdateTimer.cancel();
            mLoadingScreenUpdateTimer.purge();
            mLoadingScreenUpdateTimer = null;
        }
        // Handle activity destruction
        super.onDestroy();
    }

    /**
     * Invoked when a hardware back button key was pressed.
     */
    @Override
    public void onBackPressed() {
        // Check if the hardware buttons are enabled
        if (!mHardwareButtonsEnabled) return;
        // Validate Propeller SDK instance
        PropellerSDK propellerSdk = PropellerSDK.instance();
        // super.onBackPressed() is never called, so the back key never closes the activity on its
        // own; the page must end it with a protocol action. While hardware buttons are disabled,
        // the key is ignored entirely.
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return;
        }
        // Inform web view
        callJSFunction("OnBackButtonPressed");
    }

    /**
     * Invoked when a hardware menu button key was pressed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check if the hardware buttons are enabled
        if (mHardwareButtonsEnabled) {
            // Inform web view
            callJSFunction("OnMenuButtonPressed");
        }
        // Reject default action
        return false;
    }

    @Override
    public void onLowMemory() {
        // Handle event when Android is running low on memory
        super.onLowMemory();
        // Free web view
        mResources.freeWebView();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Handle changes to device configuration
        super.onConfigurationChanged(config);
    }

    /**
     * Dialogs and other windows that take focus can bring the system bars back, so they are hidden
     * again each time this window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Handle activity window gaining or losing focus
        super.onWindowFocusChanged(hasFocus);
        // Check if Activity regained focus
        if (hasFocus) {
            // Hide the system UI elements
            PropellerSDKUtil.hideSystemUi(getWindow());
        }
    }

    /**
     * Finishes the Propeller SDK Activity with an outcome.
     *
     * @param sdkResult the result code and/or optional data
     */
    private void onPropellerSDKCompleted(PropellerSDKResult sdkResult) {
        // Create result Intent
        Intent intent = new Intent();
        // Keys carry the package-name prefix, the same way validateIntentExtras reads them, so the
        // caller must build keys as getPackageName() plus the constant.
        intent.putExtra(
                getPackageName() + INTENT_EXTRA_PSDK_RESULT,
                sdkResult
        );
        // -1 is reported when the activity ends before the launch action was read, for example
        // when the URL extra is missing. Validation rejects -1, so a real action id is never -1.
        intent.putExtra(
                getPackageName() + INTENT_EXTRA_PSDK_LAUNCH_ACTION,
                mLaunchActionId == null ? -1 : mLaunchActionId.intValue()
        );
        // Complete activity
        setResult(RESULT_OK, intent);
        // setResult must come before finish() for the result to reach the caller.
        finish();
    }

    /* ***********************************************************
     * Initialization and validation.
     */
    /**
     * Validates the Intent extras of the client.
     *
     * @return true if all required Intent extras were found otherwise false
     */
    private boolean validateIntentExtras() {
        // Obtain Intent extras
        Intent intent = getIntent();
        Bundle intentExtras = intent.getExtras();
        String packageName = getPackageName();
        // Check if any Intent extras are available
        if (intentExtras == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected Activity Intent extras", true);
            return false;
        }
        // Obtain the server URL
        String intentExtraKey = packageName + INTENT_EXTRA_PSDK_URL;
        // getParcelable returns any Parcelable stored under the key, so the type is checked
        // separately below. A value that is not a Uri fails the launch.
        Object intentExtraValue = intentExtras.getParcelable(intentExtraKey);
        if (intentExtraValue == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected Activity Intent extra " + intentExtraKey, true);
            return false;
        }
        if (!(intentExtraValue instanceof Uri)) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Invalid type for Activity Intent extra " + intentExtraKey, true);
            return false;
        }
        // The parameter map is built in a fixed order: first the display size, then the PARAMS
        // bundle, then the LAUNCH_PARAMS bundle.
        mServerUrl = (Uri) intentExtraValue;
        // Initialize server URL parameters
        buildServerUrlParams();
        // Obtain the server URL parameters
        intentExtraKey = packageName + INTENT_EXTRA_PSDK_PARAMS;
        // getBundle returns null both for a missing key and for a value that is not a Bundle, so
        // both cases fail here as missing.
        intentExtraValue = intentExtras.getBundle(intentExtraKey);
        if (intentExtraValue == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected Activity Intent extra " + intentExtraKey, true);
            return false;
        }
        appendServerUrlParams((Bundle) intentExtraValue);
        // Obtain the launch server URL parameters
        intentExtraKey = packageName + INTENT_EXTRA_PSDK_LAUNCH_PARAMS;
        intentExtraValue = intentExtras.getBundle(intentExtraKey);
        if (intentExtraValue == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected Activity Intent extra " + intentExtraKey, true);
            return false;
        }
        appendServerUrlParams((Bundle) intentExtraValue);
        // Only the launch bundle's keys are remembered, not those of the PARAMS bundle.
        // reloadWebView(true) later removes every key outside this set.
        buildLaunchServerUrlParamKeys((Bundle) intentExtraValue);
        // Obtain the launch action
        intentExtraKey = packageName + INTENT_EXTRA_PSDK_LAUNCH_ACTION;
        // getInt returns the -1 default both when the key is missing and when it holds a non-int
        // value. -1 therefore means missing and cannot be used as an action id.
        intentExtraValue = intentExtras.getInt(intentExtraKey, -1);
        if (((Integer) intentExtraValue).intValue() == -1) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected Activity Intent extra " + intentExtraKey, true);
            return false;
        }
        mLaunchActionId = (Integer) intentExtraValue;
        // Obtain the launch orientation
        intentExtraKey = packageName + INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION;
        intentExtraValue = intentExtras.getString(intentExtraKey);
        // A value that findByValue does not recognise fails the launch the same way as a missing
        // one.
        PropellerSDKOrientation launchOrientation = PropellerSDKOrientation.findByValue((String) intentExtraValue);
        if (launchOrientation == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected Activity Intent extra " + intentExtraKey, true);
            return false;
        }
        mLaunchOrientation = launchOrientation;
        // Check for Intent extra for setting volume control stream
        intentExtraKey = packageName + INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM;
        // Optional. -1 (absent) keeps the activity's default volume stream; any other int is
        // passed straight to setVolumeControlStream.
        intentExtraValue = intentExtras.getInt(intentExtraKey, -1);
        if (((Integer) intentExtraValue).intValue() != -1) {
            setVolumeControlStream((Integer) intentExtraValue);
        }
        // Return success
        return true;
    }

    /**
     * Validates the current connectivity of the Activity.
     *
     * @return true if the Activity has connectivity otherwise false
     */
    private boolean validateConnectivity() {
        if (PropellerSDKUtil.hasNetworkConnection(this)) return true;
        // Log message and show Toast
        String message = "Data network connection required";
        logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Builds the server URL parameters that are applied by default.
     */
    private void buildServerUrlParams() {
        // Obtain device display size
        mServerUrlParams = new ParameterMap();
        // Sent as decimal strings. For example, a display with x 1080 and y 1920 adds '1080' under
        // SCREEN_DIMENSION_1 and '1920' under SCREEN_DIMENSION_2.
        Point displaySize = PropellerSDKUtil.getDisplaySize(this);
        // Store the display size as server parameters
        mServerUrlParams.add(
                PropellerSDKParam.SCREEN_DIMENSION_1.value(),
                Integer.toString(displaySize.x)
        );
        mServerUrlParams.add(
                PropellerSDKParam.SCREEN_DIMENSION_2.value(),
                Integer.toString(displaySize.y)
        );
    }

    /**
     * Builds the set of server URL parameters that are applied at launch.
     * The launch server parameter keys are used for re-loading the web view
     * content.
     *
     * @param launchParams the server parameters passed to the Activity
     */
    private void buildLaunchServerUrlParamKeys(Bundle launchParams) {
        // Initialize server URL parameter keys
        mLaunchServerUrlParamKeys = new HashSet<String>();
        // Add known server URL parameters
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_1.value());
        // The set is static, so all instances share it, and each launch that gets this far in
        // validation replaces it.
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_2.value());
        // Add keys from launch server parameters
        if (launchParams != null) {
            // validateIntentExtras rejects a missing launch bundle before calling this, so
            // launchParams is non-null on that path.
            mLaunchServerUrlParamKeys.addAll(launchParams.keySet());
        }
    }

    /**
     * Appends a set of parameters.
     * Currently Strings and basic POJO for JSON stringification are supported.
     *
     * @param params the set of parameters to append to the server URL parameters
     * @return true if the given parameters were successfully appended to the
     * existing parameter set
     */
    private boolean appendServerUrlParams(Bundle params) {
        // Check if given parameters are empty
        if (params == null) return false;
        // Validate server URL parameters
        if (mServerUrlParams == null) return false;
        // Append each parameter
        Object paramValue;
        for (String paramKey : params.keySet()) {
            // Bad values never fail the launch. Nulls are skipped, and Bundles or ArrayLists that
            // cannot be converted are logged and dropped, while the rest of the bundle is still
            // appended.
            paramValue = params.get(paramKey);
            // Check if JSON for null type
            if (paramValue == null) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, "Ignoring NULL server URL parameter " + paramKey, false);
                continue;
            }
            // Check if JSON for String type
            if (paramValue instanceof String) {
                mServerUrlParams.add(paramKey, (String) paramValue);
                continue;
            }
            // Check if JSON for Bundle type
            if (paramValue instanceof Bundle) {
                try {
                    // Stringify Bundle value
                    Map<String, Object> bundleElements = PropellerSDKUtil.toMap((Bundle) paramValue);
                    JSONObject json = JSONHelper.toJSONObject(bundleElements);
                    mServerUrlParams.add(paramKey, json.toString());
                } catch (Exception e) {
                    logMessage(PropellerSDKUtil.LogLevel.WARN, e, "Invalid server URL Bundle parameter " + paramKey, false);
                }
                continue;
            }
            // Check if JSON for ArrayList type
            if (paramValue instanceof ArrayList) {
                try {
                    // Stringify ArrayList value
                    List<Object> arrayListElements = PropellerSDKUtil.toList((ArrayList) paramValue);
                    JSONArray json = JSONHelper.toJSONArray(arrayListElements);
                    mServerUrlParams.add(paramKey, json.toString());
                } catch (Exception e) {
                    logMessage(PropellerSDKUtil.LogLevel.WARN, e, "Invalid server URL ArrayList parameter " + paramKey, false);
                }
                continue;
            }
            // Otherwise, treat as string value
            mServerUrlParams.add(paramKey, paramValue.toString());
        }
        // Return success
        return true;
    }

    /**
     * Initializes the application.
     *
     * @param savedInstanceState the previous state of the application
     * @return true if initialization was successful
     */
    private boolean initialize(Bundle savedInstanceState) {
        // Initialize window
        initializeWindow();
        // Initialize orientation
        initializeOrientation();
        // Initialize content
        if (!initializeContent()) return false;
        // Initialize cookie managers
        initializeCookieManagers();
        // Initialize whitelist
        initializeWhitelist();
        // Initialize broadcast receivers
        initializeBroadcastReceivers();
        // Initialize loading screen timer
        initializeLoadingScreenTimer();
        // Initialize loading screen update timer
        initializeLoadingScreenUpdateTimer();
        // Initialize random number generator
        mRandom = new Random();
        // Return success
        return true;
    }

    /**
     * Initializes the {@link Activity} window.
     */
    private void initializeWindow() {
        // Hide default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide system UI elements
        Window window = getWindow();
        // FLAG_FULLSCREEN is both the value and the mask, so only that flag changes. The
        // requestWindowFeature call above works only before setContentView, which
        // initializeContent runs afterwards.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        PropellerSDKUtil.hideSystemUi(window);
    }

    /**
     * Initializes the {@link Activity} orientation.
     */
    private void initializeOrientation() {
        // Set default launch orientation
        if (mLaunchOrientation == null) {
            mLaunchOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        }
        // Store device orientation as server parameter
        mServerUrlParams.add(
                PropellerSDKParam.ORIENTATION.value(),
                mLaunchOrientation.category(this).value()
        );
        // ORIENTATION joins the launch keys so it survives reloadWebView(true). Both the map and
        // the key set are created in validateIntentExtras, so this must run after it.
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.ORIENTATION.value());
        // Apply the launch orientation to the activity
        setRequestedOrientation(mLaunchOrientation.screenOrientation(this));
    }

    /**
     * Initializes the {@link Activity} content.
     *
     * @return true if initialization was successful
     */
    private boolean initializeContent() {
        // Initialize resources
        if (!initializeResources()) return false;
        // Inflate layout for the given orientation
        mContentView = mResources.createContentView(this, mLaunchOrientation);
        setContentView(mContentView);
        // Initialize user interface elements
        initializeWebView();
        // Return success
        return true;
    }

    /**
     * Initializes {@link PropellerSDK} resources.
     *
     * @return true if initialization was successful
     */
    private boolean initializeResources() {
        // Create resources
        mResources = new PropellerSDKResources();
        // Return success
        return true;
    }

    /**
     * Initializes the web view.
     */
    private void initializeWebView() {
        // Obtain web view
        WebView webView = mResources.getWebView();
        // Initialize web chrome client
        webView.setWebChromeClient(getWebChromeClient());
        // Initialize web view client
        webView.setWebViewClient(getWebViewClient());
        // Add JavaScript interface
        webView.addJavascriptInterface(new PropellerSDKJSInterface(this), PropellerSDKConstant.JS_INTERFACE);
        // Disable scroll bars
        webView.setVerticalScrollBarEnabled(false);
        // Scroll bars stay off until the page sends READY, which turns them back on.
        webView.setHorizontalScrollBarEnabled(false);
        // Load a blank page for initially generating the webview client events
        webView.loadData("", "text/html", null);
    }

    /**
     * Initializes the cookie managers.
     * Any JavaScript cookies stored by the browser will be available to the web view.
     * Persistent JavaScript cookies written by the web view will be read by the browser
     * periodically by using {@link PropellerSDKCookieManager}.
     */
    private void initializeCookieManagers() {
        // Initialize custom cookie manager
        PropellerSDKCookieManager.initialize(this);
        // Initialize Android cookie manager
        CookieManager cookieManager = CookieManager.getInstance();
        // The WebView store must accept cookies for the server session to persist. onPageFinished
        // then syncs the store through PropellerSDKCookieManager.
        cookieManager.setAcceptCookie(true);
    }

    /**
     * Initializes the whitelist.
     */
    private void initializeWhitelist() {
        // Build a default whitelist
        mWhitelist = new ArrayList<Bundle>();
        // Entries are objects with a "regex" key. The escaping is two-level: the Java literal
        // \\\\. becomes \\. in the JSON text, and JSON parsing turns that into the regex \., a
        // literal dot. A WHITELIST action from the page replaces this list.
        StringBuilder whitelist = new StringBuilder()
            .append('[')
            .append("{\"regex\":\"https?://(:?[^\\\\.]+\\\\.)*exampleco\\\\.example(:?\\\\d{0,4})?/.*\"},")
            .append("{\"regex\":\"https?://[^/]*\\\\.amazonaws.com/exampleco[^/]*/maintenance.html\"}")
            .append(']');
        parseWhitelist(whitelist.toString());
    }

    /**
     * Initializes the broadcast receivers.
     */
    private void initializeBroadcastReceivers() {
        // Initialize network connectivity broadcast receiver
        mConnectivityBroadcastReceiver = getConnectivityBroadcastReceiver();
        // CONNECTIVITY_ACTION is delivered only while the receiver is registered, which is between
        // onStart and onStop.
        mConnectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Initializes the activity timer used to show a timeout dialog when loading
     * the web view takes unusually long.
     */
    private void initializeLoadingScreenTimer() {
        // Create the timer
        mLoadingScreenTimer = new PropellerSDKTimer(
            new Runnable() {
                // The timer fires off the UI thread, so the dialog work is posted to the UI
                // thread. TIMEOUT_LOADING_SCREEN must yield a Long, or the cast below throws
                // during onCreate.
                public void run() {
                    runOnUiThread(
                        new Runnable() {
                            public void run() {
                                timeoutLoadingScreen();
                            }
                        }
                    );
                }
            },
            ((Long) PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(this)).longValue()
        );
    }

    /**
     * Initializes the activity timer that updates the progress indicator when
     * the Propeller SDK loading screen is displayed.
     */
    private void initializeLoadingScreenUpdateTimer() {
        // Create the timer
        mLoadingScreenUpdateTimer = new PropellerSDKTimer(
            new Runnable() {
                // Each tick updates views, which may only be touched on the UI thread.
                public void run() {
                    runOnUiThread(
                        new Runnable() {
                            public void run() {
                                loadingUpdate();
                            }
                        }
                    );
                }
            },
            1,
            PropellerSDKDefault.LOADING_UPDATE_TIMER_GRAIN,
            true
        );
        // All progress state starts at zero here. loadWebView does not reset it, so a reload
        // continues from the last shown percentage.
        mPercentLoaded = 0;
        mLastPercentLoaded = 0;
        mRemainingPercentToLoad = 0;
        mSdkActionPercentLoaded = 0;
        mLoadPushTime = 0;
        mLoadPushTimeLimit = 0;
        mSpinnerAngle = 0;
    }

    /**
     * Initiates the loading of {@link WebView} content.
     */
    private void loadWebView() {
        // Start the loading timers
        mLoadingScreenTimer.start();
        // Both timers restart on every load, including a retry from the timeout dialog.
        // handleProtocolActionLoaded is what stops them.
        if (mLoadingScreenUpdateTimer != null) {
            mLoadingScreenUpdateTimer.start();
        }
        // Store dynamic server parameters
        mServerUrlParams.add(
                PropellerSDKParam.CACHE_BUST.value(),
                Integer.toString(mRandom.nextInt())
        );
        // Check if debugging web view content
        if (isDebuggingWebViewContent()) {
            // Change URL to dynamic web content request
            loadWebViewDebug(mServerUrl, mServerUrlParams);
            return;
        }
        // Append the server parameters to the URL
        StringBuilder url = new StringBuilder(mServerUrl.toString());
        // loadWebView adds a fresh random CACHE_BUST before building the query, so each load
        // normally gets a different URL.
        if (!mServerUrlParams.isEmpty()) {
            url.append('?');
            boolean isFirstIteration = true;
            String value;
            for (String key : mServerUrlParams.keySet()) {
                if (key == null) continue;
                if (isFirstIteration) {
                    isFirstIteration = false;
                } else {
                    url.append('&');
                }
                value = mServerUrlParams.get(key);
                if (value == null) continue;
                try {
                    // Keys and values are form-encoded. For example, 'a b&c' becomes 'a+b%26c'.
                    url.append(URLEncoder.encode(key, "UTF-8"));
                    url.append('=');
                    url.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    logMessage(PropellerSDKUtil.LogLevel.WARN, e, "Problem URL encoding " + key + " : " + value, false);
                    return;
                }
            }
        }
        // The URL string is complete before this is posted, so later changes to mServerUrlParams,
        // as in reloadWebView, do not affect this load.
        runOnUiThread(
            new Runnable() {
                public void run() {
                    mResources.getWebView().loadUrl(url.toString());
                }
            }
        );
    }

    /**
     * Retrieves dynamic web view content if debugging is enabled to alter the
     * default HTML markup and JavaScript sources to use for the web view content.
     *
     * @param serverUrl the server URL
     * @params parameters the server parameters
     */
    private void loadWebViewDebug(Uri serverUrl, ParameterMap parameters) {
        // Configure HTTP client
        final String baseUrl = PropellerSDKUtil.getBaseUrl(serverUrl);
        AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseUrl);
        final String urlPath = PropellerSDKUtil.getUrlPath(serverUrl);
        // Cookies go from the WebView store into the request, and Set-Cookie headers from the
        // reply go back into the store, so the debug fetch shares the session with normal loads.
        String cookies = CookieManager.getInstance().getCookie(baseUrl);
        if (!TextUtils.isEmpty(cookies)) {
            httpClient.addHeader("Cookie", cookies);
        }
        // Obtain content
        httpClient.post(
            urlPath,
            parameters,
            new AsyncCallback() {
                @Override
                public void onComplete(HttpResponse httpResponse) {
                    // Update any cookies
                    List<String> cookies = httpResponse.getHeaders().get("Set-Cookie");
                    if (cookies != null) {
                        for (String cookie : cookies) {
                            CookieManager.getInstance().setCookie(baseUrl, cookie);
                        }
                    }
                    // Prepare the response body
                    String content = httpResponse.getBodyAsString();
                    // Substitute the metatag
                    String appScale = "1.0";
                    // Debug mode always uses a fixed 480 by 320 viewport at scale 1.0, whatever
                    // display size was sent in the parameters.
                    String appWidth = "480";
                    String appHeight = "320";
                    // Matches every viewport meta tag, case-sensitively, where name directly
                    // follows meta. A page without such a tag is loaded unchanged, with no tag
                    // inserted.
                    String viewportSubject = "<\\s*meta\\s+name=\"viewport\"[^>]*>";
                    String viewportReplacement = "";
                    viewportReplacement += "<meta name=\"viewport\" content=\"";
                    viewportReplacement += "target-densitydpi=device-dpi, ";
                    viewportReplacement += "width=" + appWidth + ", ";
                    viewportReplacement += "height=" + appHeight + ", ";
                    viewportReplacement += "user-scalable=yes, ";
                    viewportReplacement += "initial-scale=" + appScale + ", ";
                    viewportReplacement += "maximum-scale=" + appScale + ", ";
                    viewportReplacement += "minimum-scale=" + appScale;
                    viewportReplacement += "\"/>";
                    // The result is loaded with the server base URL, so relative links and scripts
                    // resolve against the server.
                    content = content.replaceAll(viewportSubject, viewportReplacement);
                    // Display content
                    mResources.getWebView().loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
                }
            }
        );
    }

    /**
     * Reloads the WebView content.
     *
     * @param launchParams if true use the launch server URL parameters
     * otherwise reload using existing server URL parameters
     */
    private void reloadWebView(boolean launchParams) {
        // Cache SDK action
        String sdkAction = mServerUrlParams.get(PropellerSDKParam.SDK_ACTION.value());
        // Check if re-loading using launch parameters
        if (launchParams) {
            // Remove server parameters that were not used at launch
            Set<String> removeKeys = new HashSet<String>();
            String serverParamKey;
            Iterator<String> serverParamKeys = mServerUrlParams.keySet().iterator();
            while (serverParamKeys.hasNext()) {
                serverParamKey = serverParamKeys.next();
                if (serverParamKey == null) {
                    removeKeys.add(serverParamKey);
                }
                // Keeps only the display size, orientation and LAUNCH_PARAMS keys. Keys from the
                // PARAMS bundle and CACHE_BUST are dropped; loadWebView then adds a new
                // CACHE_BUST.
                if (!mLaunchServerUrlParamKeys.contains(serverParamKey)) {
                    removeKeys.add(serverParamKey);
                }
            }
            // Keys are collected first and removed afterwards, because removing through the map
            // while its key set is being iterated throws ConcurrentModificationException.
            for (String removeKey : removeKeys) {
                mServerUrlParams.remove(removeKey);
            }
        }
        // Reload content
        mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RELOAD.value());
        // RELOAD is set for this one load only. The previous SDK_ACTION, or its absence, is put
        // back right after loadWebView returns. Example: with action 'x' stored, the request
        // carries RELOAD and the map holds 'x' again afterwards.
        loadWebView();
        // Restore SDK action
        if (sdkAction == null) {
            mServerUrlParams.remove(PropellerSDKParam.SDK_ACTION.value());
        } else {
            mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), sdkAction);
        }
    }

    private boolean isDebuggingWebViewContent() {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_CONTENT);
    }

    private boolean isDebuggingWebViewJS() {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_JAVASCRIPT);
    }

    /**
     * Calls a particular JavaScript function in the currently loaded page.
     *
     * @param function name of the JavaScript function to call
     * @params parameters array of parameter values for the JavaScript function
     * @return true if the JavaScript function has been called successfully
     */
    private boolean callJSFunction(String function, String... parameters) {
        // Validate JavaScript function
        if (TextUtils.isEmpty(function) || !PATTERN_JS_FUNCTION_NAME.matcher(function).matches()) {
            // The name is pasted into script text, so only plain or dotted identifiers pass. For
            // example, 'a.b_1' and '$x' pass, but 'a()' and 'a b' are rejected.
            logMessage(PropellerSDKUtil.LogLevel.WARN, "Function name is missing or invalid", false);
            return false;
        }
        // Obtain web view
        final WebView webView = mResources.getWebView();
        // Check that web view is defined
        if (webView == null) {
            logMessage(PropellerSDKUtil.LogLevel.WARN, "Unable to call JavaScript function on an undefined web view", false);
            return false;
        }
        // Create a callback
        final StringBuilder url = new StringBuilder();
        // The typeof guard makes a call to an undefined function do nothing. For example, 'f' with
        // parameters '1' and '"x"' builds javascript:if (typeof(f) === 'function') f(1, "x").
        url.append("javascript:")
        .append("if (typeof(").append(function).append(") === 'function') ")
        .append(function).append("(");
        if (parameters != null) {
            boolean isFirstIteration = true;
            for (String parameter : parameters) {
                // Parameters go in as raw script source, not as quoted strings. Null and empty
                // strings are dropped, so a null argument calls the function with one argument
                // fewer.
                if (TextUtils.isEmpty(parameter)) continue;
                if (isFirstIteration) {
                    isFirstIteration = false;
                } else {
                    url.append(", ");
                }
                url.append(parameter);
            }
        }
        url.append(")");
        // Execute JavaScript
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // WebView calls must run on the UI thread. The true returned below only means
                    // the script was queued, not that it ran.
                    webView.loadUrl(url.toString());
                }
            }
        );
        // Return success
        return true;
    }

    /**
     * Returns the web chrome client used by the web view.
     * This allows JavaScript alerts or console warnings/errors to be
     * displayed in the host application log.
     *
     * @return the web chrome client
     */
    private WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            /**
             * Invoked when web view console messages are output.
             *
             * @param consoleMessage the console message
             * @return true if the console messages were handled
             */
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Cache console message attributes
                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                // In JS debug mode every message is logged, insecure-content warnings included.
                // Otherwise only those warnings are dropped, by returning true.
                String message = consoleMessage.message();
                // Log if debugging web view JS
                if (isDebuggingWebViewJS()) {
                    // Obtain log level
                    PropellerSDKUtil.LogLevel logLevel = null;
                    switch (messageLevel) {
                        case DEBUG:
                            logLevel = PropellerSDKUtil.LogLevel.DEBUG;
                            break;
                        case ERROR:
                            logLevel = PropellerSDKUtil.LogLevel.ERROR;
                            break;
                        case LOG:
                            logLevel = PropellerSDKUtil.LogLevel.INFO;
                            break;
                        case TIP:
                            logLevel = PropellerSDKUtil.LogLevel.VERBOSE;
                            break;
                        case WARNING:
                            logLevel = PropellerSDKUtil.LogLevel.WARN;
                            break;
                        default:
                            logLevel = PropellerSDKUtil.LogLevel.VERBOSE;
                            break;
                    }
                    // Log message
                    PropellerSDKUtil.log(logLevel, message);
                    return super.onConsoleMessage(consoleMessage);
                }
                // Check for and discard insecure HTTPS warnings
                if (messageLevel == ConsoleMessage.MessageLevel.WARNING &&
                    PATTERN_INSECURE_HTTPS_CONTENT.matcher(message).find()) {
                    return true;
                }
                // Handle all other console messages
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, final String message, final JsResult result) {
                // Returning true makes this class responsible for the JsResult. Every way out of
                // the dialog, whether a button or dismissal, must call confirm() or cancel(), or
                // the page's script stays blocked waiting for it.
                AlertDialog.Builder builder = new AlertDialog.Builder(PropellerSDKActivity.this);
                // Configure dialog
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(message);
                // Configure button actions
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, final String message, final JsResult result) {
                // Same rule as the alert. OK confirms, while Cancel and dismissal both cancel, so
                // window.confirm returns false unless OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(PropellerSDKActivity.this);
                // Configure dialog
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                // Configure button actions
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, final JsPromptResult result) {
                final Context context = PropellerSDKActivity.this;
                final EditText input = new EditText(context);
                input.setText(defaultValue);
                if (!TextUtils.isEmpty(defaultValue)) {
                    // Puts the cursor after the default text. This is skipped for null or empty
                    // text.
                    input.setSelection(defaultValue.length());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Configure dialog
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setView(input);
                // Configure button actions
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK hands the typed text to the page. Cancel and dismissal cancel the
                        // result, so window.prompt returns null.
                        result.confirm(input.getText().toString());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.create().show();
                return true;
            }
        };
    }

    /**
     * Returns the web view client used by the web view.
     * This allows intra-page navigation to be intercepted.
     *
     * @return the web view client
     */
    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            // Set when shouldOverrideUrlLoading sees a navigation and cleared in onPageFinished.
            // On old API levels this lets onPageStarted check a page only when that method has not
            // already done so.
            private boolean mShouldOverrideUrlLoadingCalled;

            /**
             * Invoked when a new page is starting to load in the web view.
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // On Android API < 11, intercept the page here if it wasn't already
                // handled by {@link #shouldOverrideUrlLoading}, unless it is a data URL
                // of MIME type text/html, which is also the page the client initially
                // loads with.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !url.startsWith("data:text/html;")) {
                    if (!mShouldOverrideUrlLoadingCalled) {
                        if (shouldOverrideUrlLoading(view, url)) {
                            // stopLoading abandons a page the override check rejected or handled
                            // itself.
                            view.stopLoading();
                            return;
                        }
                    }
                }

                super.onPageStarted(view, url, favicon);
            }

            /**
             * Invoked when a page has finished loading in the web view.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // History is cleared after every page, so the WebView never has a previous page to
                // go back to. Back-key handling is left to the page.
                mShouldOverrideUrlLoadingCalled = false;
                // Synchronize the web view cookie store with that of the browser DB
                PropellerSDKCookieManager.sync();
                // Clear the web view history
                view.clearHistory();
            }

            /**
             * Invoked when the web view receives an error notification.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Logged with fail set, so any load error reported here ends the activity with a
                // FAILED result. This callback has no retry path.
                logMessage(PropellerSDKUtil.LogLevel.ERROR, "Problem loading " + failingUrl + ": " + description + " (code " + errorCode + ")", true);
            }

            /**
             * Invoked when the web view encounters an SSL certificate error.
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Reject requests with invalid certificates
                handler.cancel();
            }

            /**
             * Invoked when the web view wishes to load a URL.
             *
             * @return true if the host application wants to leave the current WebView
             * and handle the url itself, otherwise return false.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mShouldOverrideUrlLoadingCalled = true;
                // Block loading "about:blank"
                if (url.equals("about:blank")) return true;
                // Handle custom host protocol
                String protocol = PropellerSDKConstant.WELNOFEN_URL_SCHEME;
                // The URL without the scheme prefix is parsed as a query string by
                // handleProtocolAction. Returning true keeps the WebView from navigating to it.
                if (url.startsWith(protocol)) {
                    logMessage(PropellerSDKUtil.LogLevel.WARN, "Unexpected ExampleCo custom URL: " + url, false);
                    handleProtocolAction(url.substring(protocol.length()));
                    return true;
                }
                // Validate URL
                Bundle item = validateWhitelist(url);
                // Reaching this branch means validateWhitelist has already logged with fail set
                // and so finished the activity. The analytics event and the blocked navigation
                // below happen on an activity that is already closing.
                if (item == null) {
                    // Log analytics
                    PropellerSDK propellerSdk = PropellerSDK.instance();
                    if (propellerSdk == null) {
                        logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
                    } else {
                        propellerSdk.sendAnalytics("Invalid WebView URL");
                    }
                    // Prevent loading invalid URL
                    return true;
                }
                // Defer loading to the web view
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE, "Loading " + url);
                // super returns false, which lets the WebView load the whitelisted URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * Returns the {@link BroadcastReceiver} for network connectivity.
     *
     * @return the {@link BroadcastReceiver} for network connectivity
     */
    private BroadcastReceiver getConnectivityBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // Check for the availability of the default data network connection
                if (activeNetInfo == null || !activeNetInfo.isConnected()) {
                    // Log message and show Toast
                    String message = "Data network connection is unavailable";
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    // Logged with fail set, so losing the connection while the receiver is
                    // registered ends the activity. CONNECTIVITY_ACTION is a sticky broadcast, so
                    // registering in onStart delivers the current state at once, and starting with
                    // no connection ends the activity too.
                    logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
                }
            }
        };
    }

    /**
     * Returns the credentials for authenticating the current user.
     * Obtains credentials from persistent storage for the following sources:
     *
     * <ul>
     * <li>Social login data.</li>
     * <li>User ID and token.</li>
     * <li>Default credentials.</li>
     * </ul>
     *
     * The priority is in the order listed above.
     *
     * @return the credentials encoded as JSON or null if problem occurred
     * or no credentials found
     */
    private String getCredentials() {
        String credentials = null;
        // Check for social login data
        String socialLoginData = PropellerSDKStorage.loadSocialLoginData(this);
        // Social login data that validateSocialLoginData accepts wins over everything else and is
        // returned as stored.
        if (PropellerSDK.validateSocialLoginData(socialLoginData)) {
            credentials = socialLoginData;
            return credentials;
        }
        // Check for user details
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(this);
        if (userDetails != null) {
            String type = userDetails.getString(PropellerSDKUserDetail.TYPE.value());
            // Use the user ID and token unless the user type is harvest
            if (type == null || !type.equals("harvest")) {
                // ID and token are used only when the user type is not exactly 'harvest',
                // including when there is no type. Both must be non-empty, giving for example
                // {"userId":"u","userToken":"t"}. Otherwise the default credentials are tried.
                String id = userDetails.getString(PropellerSDKUserDetail.ID.value());
                String token = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(token)) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("userId", id);
                        json.put("userToken", token);
                    } catch (JSONException e) {
                        logMessage(PropellerSDKUtil.LogLevel.WARN, e, "Problem constructing user details credentials", false);
                    }
                    credentials = json.toString();
                    return credentials;
                }
            }
        }
        // Check for default credentials
        credentials = PropellerSDKUtil.getDefaultCredentials(this);
        if (credentials != null) {
            return credentials;
        }
        // Return no credentials found
        return null;
    }

    /**
     * Handles a custom host protocol action.
     *
     * @param query the URL query for the protocol action
     * @return true if the protocol action was successfully handled
     */
    public boolean handleProtocolAction(String query) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, query);
        // Decode query
        Bundle params = new Bundle();
        // Only values are URL-decoded; keys are used as written. A pair must contain exactly one
        // '=', so 'a=b=c', 'flag' and 'a=' are all skipped, and an '=' inside a value must be sent
        // as %3D. Example: 'x=a%20b&y=c+d' gives x='a b' and y='c d'.
        for (String queryParam : query.split("&")) {
            String[] keyPair = queryParam.split("=");
            if (keyPair.length != 2) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, "The query key-pair format is invalid for query parameter " + queryParam, false);
                continue;
            }
            String key = keyPair[0];
            String value = keyPair[1];
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, e, "The given encoding is invalid for query parameter " + value, false);
                continue;
            }
            // A repeated key keeps its last value.
            params.putString(key, value);
        }
        // Obtain the SDK action from the query
        String action = params.getString(PropellerSDKParam.SDK_ACTION.value());
        // A missing action ends the activity, because the log sets fail. An unknown action only
        // warns and returns false.
        if (TextUtils.isEmpty(action)) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing protocol action", true);
            return false;
        }
        // Obtain action
        PropellerSDKAction sdkAction = PropellerSDKAction.findByValue(action);
        if (sdkAction == null) {
            logMessage(PropellerSDKUtil.LogLevel.WARN, "Encountered unknown protocol action: " + action, false);
            return false;
        }
        // Handle protocol action
        switch (sdkAction) {
            case LOGOUT:
                return handleProtocolActionLogout(params);
            case DISMISS:
                return handleProtocolActionDismiss(params);
            case RESPOND:
                return handleProtocolActionRespond(params);
            case FAILED:
                return handleProtocolActionFailed(params);
            case SET_USER_DETAIL:
                return handleProtocolActionSetUserDetail(params);
            case PLAY_SOUND:
                return handleProtocolActionPlaySound(params);
            case LOADED:
                return handleProtocolActionLoaded(params);
            case LOAD_UPDATE:
                return handleProtocolActionLoadUpdate(params);
            case READY:
                return handleProtocolActionReady(params);
            case WHITELIST:
                return handleProtocolActionWhitelist(params);
            case WEBSITE:
                return handleProtocolActionWebsite(params);
            case EMAIL:
                return handleProtocolActionEmail(params);
            case LOG:
                return handleProtocolActionLog(params);
            case CREDENTIALS:
                return handleProtocolActionCredentials(params);
            case SOCIAL_LOGIN:
                return handleProtocolActionSocialLogin(params);
            case SOCIAL_INVITE:
                return handleProtocolActionSocialInvite(params);
            case SOCIAL_SHARE:
                return handleProtocolActionSocialShare(params);
            case INTERRUPTABLE:
            case INTERRUPTIBLE:
                return handleProtocolActionInterruptible(params);
            case MEMORY_DUMP:
                return handleProtocolActionMemoryDump(params);
            case CHALLENGE_COUNT:
                return handleProtocolActionChallengeCount(params);
            case RESULT_POST:
                return handleProtocolActionResultPost(params);
            case SPLASH:
                return handleProtocolActionSplash(params);
            default:
                logMessage(PropellerSDKUtil.LogLevel.WARN, "Encountered unhandled protocol action: " + sdkAction.value(), false);
                return false;
        }
    }

    /**
     * Handles the protocol action LOGOUT.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionLogout(Bundle parameters) {
        // Remove cookies
        PropellerSDKCookieManager.removeAllCookies();
        // Cookies are removed and synced before user details are cleared. If clearing fails, the
        // activity ends FAILED with the cookies already gone.
        PropellerSDKCookieManager.removeExpiredCookies();
        PropellerSDKCookieManager.removeSessionCookies();
        PropellerSDKCookieManager.sync();
        // Clear user details
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        // An empty Bundle is how user details are cleared. On success the result carries every
        // query parameter, the action key included.
        if (!propellerSdk.updateUserDetails(new Bundle())) {
            String message = "Unable to store user details";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
            return false;
        }
        // Complete Propeller SDK Activity
        onPropellerSDKCompleted(
                new PropellerSDKResult(
                        PropellerSDKResult.State.SUCCESS,
                        parameters
                )
        );
        // Return success
        return true;
    }

    /**
     * Handles the protocol action DISMISS.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionDismiss(Bundle parameters) {
        // Complete Propeller SDK Activity
        onPropellerSDKCompleted(
                new PropellerSDKResult(
                        PropellerSDKResult.State.SUCCESS,
                        parameters
                )
        );
        // Return success
        return true;
    }

    /**
     * Handles the protocol action RESPOND.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionRespond(Bundle parameters) {
        // Complete Propeller SDK Activity
        onPropellerSDKCompleted(
                new PropellerSDKResult(
                        PropellerSDKResult.State.SUCCESS,
                        parameters
                )
        );
        // Return success
        return true;
    }

    /**
     * Handles the protocol action FAILED.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionFailed(Bundle parameters) {
        // Complete Propeller SDK Activity
        onPropellerSDKCompleted(
                new PropellerSDKResult(
                        PropellerSDKResult.State.FAILED,
                        "Propeller SDK server error",
                        parameters
                )
        );
        // Return success
        return true;
    }

    /**
     * Handles the protocol action SET_USER_DETAIL.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionSetUserDetail(Bundle parameters) {
        // Clear SDK action
        Bundle userDetails = new Bundle(parameters);
        // The Bundle is copied so the action key can be removed from the stored details without
        // changing the caller's Bundle. A query holding only the action key leaves an empty
        // Bundle, which is stored and then treated as sign-out below.
        userDetails.remove(PropellerSDKParam.SDK_ACTION.value());
        // Store user details
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        if (!propellerSdk.updateUserDetails(userDetails)) {
            String message = "Unable to store user details";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
            return false;
        }
        // Clear social login data on sign-out
        if (userDetails.isEmpty()) {
            // null clears the stored social login data.
            if (!PropellerSDKStorage.storeSocialLoginData(this, null)) {
                String message = "Unable to clear social login data";
                logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
                return false;
            }
        }
        // Return success
        return true;
    }

    /**
     * Handles the protocol action PLAY_SOUND.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionPlaySound(Bundle parameters) {
        // Check for valid sound ID
        String soundID = parameters.getString(PropellerSDKParam.SOUND_ID.value());
        if (soundID == null) {
            logMessage(PropellerSDKUtil.LogLevel.WARN, "Unable to play undefined sound ID", false);
            return false;
        }
        // Play sound associated with sound ID
        if (soundID.equals("click")) {
            // View.playSoundEffect plays only when the user has sound effects enabled.
            mContentView.playSoundEffect(SoundEffectConstants.CLICK);
            return true;
        }
        // Both IDs play the same default notification sound.
        if (soundID.equals("notify1") || soundID.equals("notify2")) {
            int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            Ringtone ringTone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(ringtoneType));
            if (ringTone == null) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, "Unable to obtain the ringtone type: " + ringtoneType, false);
                return false;
            }
            ringTone.play();
            return true;
        }
        logMessage(PropellerSDKUtil.LogLevel.WARN, "Unable to play unhandled sound ID: " + soundID, false);
        return false;
    }

    /**
     * Handles the protocol action LOADED.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionLoaded(Bundle parameters) {
        // Disable timers
        mLoadingScreenTimer.stop();
        // Stopping both timers here keeps the timeout dialog from appearing after a successful
        // load.
        if (mLoadingScreenUpdateTimer != null) {
            mLoadingScreenUpdateTimer.stop();
        }
        // Initialize resource view attributes from given content attributes
        int contentWidth = 0;
        // Width, height and scale are optional and stay 0 when absent. The 0 is passed to
        // updateResourceViews as is.
        int contentHeight = 0;
        float contentScale = 0.0f;
        boolean resourcesChanged = false;
        // Check the content width attribute (optional)
        String contentWidthStr = parameters.getString(PropellerSDKParam.WIDTH.value());
        if (contentWidthStr != null) {
            try {
                // A value that is present but not numeric ends the activity with FAILED. For
                // example, '320px' fails here, and so does '1,5' for the scale.
                contentWidth = Integer.parseInt(contentWidthStr);
            } catch (NumberFormatException e) {
                logMessage(PropellerSDKUtil.LogLevel.ERROR, e, "Invalid content width value supplied by the server", true);
                return false;
            }
        }
        // Check the content height attribute (optional)
        String contentHeightStr = parameters.getString(PropellerSDKParam.HEIGHT.value());
        if (contentHeightStr != null) {
            try {
                contentHeight = Integer.parseInt(contentHeightStr);
            } catch (NumberFormatException e) {
                logMessage(PropellerSDKUtil.LogLevel.ERROR, e, "Invalid content height value supplied by the server", true);
                return false;
            }
        }
        // Check the content scale attribute (optional)
        String contentScaleStr = parameters.getString(PropellerSDKParam.SCALE.value());
        if (contentScaleStr != null) {
            try {
                contentScale = Float.parseFloat(contentScaleStr);
            } catch (NumberFormatException e) {
                logMessage(PropellerSDKUtil.LogLevel.ERROR, e, "Invalid content scale value supplied the server", true);
                return false;
            }
        }
        // Update resources if content attributes were specified
        resourcesChanged = mResources.updateResourceViews(this, contentWidth, contentHeight, contentScale);
        // Refresh resource layout if resources changed
        if (resourcesChanged) {
            mContentView.requestLayout();
        }
        // Clear the social login data when the pop-up has loaded
        PropellerSDKStorage.storeSocialLoginData(this, null);
        // Hide the loading screen
        mResources.hideLoadingScreen();
        // Return success
        return true;
    }

    /**
     * Handles the protocol action LOAD_UPDATE.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionLoadUpdate(Bundle parameters) {
        // Get the amount loaded
        String amountLoadedStr = parameters.getString(PropellerSDKParam.AMOUNT.value());
        logMessage(PropellerSDKUtil.LogLevel.DEBUG, "handleProtocolActionLoadUpdate: " + amountLoadedStr, false);
        if (amountLoadedStr != null) {
            try {
                float amountLoaded = Float.parseFloat(amountLoadedStr);
                // Fractions are truncated, so '42.9' counts as 42. A non-numeric amount ends the
                // activity.
                mSdkActionPercentLoaded = (int)amountLoaded;
                // The first update only fixes the share still to fill and sets a 1.0 s step limit
                // for the timer; its amount does not move the bar. Example: at 30% the remaining
                // share becomes 70.
                if (mRemainingPercentToLoad == 0) {
                    mRemainingPercentToLoad = 100 - mPercentLoaded;
                    mLoadPushTimeLimit = 1.0f;
                } else {
                    // Later amounts scale into that remaining share. Example: with 70 remaining
                    // and amount 50, the bar goes to 30 + 70 * 50 / 100 = 65; amount 100 gives
                    // 100. The bar never moves backwards.
                    int baseAmount = 100 - mRemainingPercentToLoad;
                    int incrementalAmount = (mRemainingPercentToLoad * mSdkActionPercentLoaded)/100;
                    int newPercentLoaded = baseAmount + incrementalAmount;
                    if (newPercentLoaded > mPercentLoaded) {
                        mPercentLoaded = newPercentLoaded;
                        mLastPercentLoaded = mPercentLoaded;
                    }
                }
                if (mPercentLoaded >= 100) {
                    mPercentLoaded = 100;
                }
                logMessage(PropellerSDKUtil.LogLevel.DEBUG, "mPercentLoaded = " + mPercentLoaded, false);
            } catch (NumberFormatException e) {
                logMessage(PropellerSDKUtil.LogLevel.ERROR, e, "Invalid content width value supplied by the server", true);
                return false;
            }
        }
        // Return success
        return true;
    }

    /**
     * Handles the protocol action READY.
     *
     * @param params the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionReady(Bundle params) {
        // Enable scroll bars
        WebView webView = mResources.getWebView();
        // Scroll bars switched off at initialization are turned on once the page reports READY.
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // Request dynamic data
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        return propellerSdk.requestDynamicData();
    }

    /**
     * Handles the protocol action WHITELIST.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionWhitelist(Bundle parameters) {
        // Obtain whitelist
        String whitelistParam = PropellerSDKParam.WHITELIST.value();
        String whitelist = parameters.getString(whitelistParam);
        if (whitelist == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected query parameter " + whitelistParam, true);
            return false;
        }
        // Parse whitelist
        if (!parseWhitelist(whitelist)) {
            // On a parse failure the previous whitelist stays in place.
            return false;
        }
        // Return success
        return true;
    }

    /**
     * Handles the protocol action WEBSITE.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionWebsite(Bundle parameters) {
        String urlParam = PropellerSDKParam.WEBSITE.value();
        String url = parameters.getString(urlParam);
        if (url == null) {
            String message = "Missing expected query parameter " + urlParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
            return false;
        }
        // The link opens in another app and is not checked against the whitelist.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        return true;
    }

    /**
     * Handles the protocol action EMAIL.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionEmail(Bundle parameters) {
        // Assign email details to intent
        String target = parameters.getString(PropellerSDKParam.EMAIL_TARGET.value());
        String subject = parameters.getString(PropellerSDKParam.EMAIL_SUBJECT.value());
        String body = parameters.getString(PropellerSDKParam.EMAIL_BODY.value());
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        if (TextUtils.isEmpty(target)) {
            // EXTRA_EMAIL is always present, as an empty array when no target is given.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        } else {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { target });
        }
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // Create chooser and start activity
        startActivity(Intent.createChooser(intent, null));
        // Return success
        return true;
    }

    /**
     * Handles the protocol action LOG.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionLog(Bundle parameters) {
        // Log the message
        String messageParam = PropellerSDKParam.MESSAGE.value();
        String message = parameters.getString(messageParam);
        if (message == null) {
            String messageStr = "Missing expected query parameter " + messageParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, messageStr, true);
            return false;
        }
        // Written to standard output, not through PropellerSDKUtil.log.
        System.out.println(message);
        // Return success
        return true;
    }

    /**
     * Handles the protocol action CREDENTIALS.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionCredentials(Bundle parameters) {
        // Obtain credentials callback
        String credentialsCallbackParam = PropellerSDKParam.CALLBACK.value();
        String credentialsCallback = parameters.getString(credentialsCallbackParam);
        if (credentialsCallback == null) {
            String message = "Missing expected query parameter " + credentialsCallbackParam;
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
            return false;
        }
        // Invoke credentials callback
        String credentials = getCredentials();
        // The credentials text is inserted as script source, so a JSON object reaches the callback
        // as an object, not a string. With no credentials the value is null, and the callback is
        // called with no argument. The callback name comes from the page and must pass the name
        // check in callJSFunction.
        return callJSFunction(credentialsCallback, credentials);
    }

    /**
     * Handles the protocol action SOCIAL_LOGIN.
     * On success the Activity terminates and returns the SOCIAL_LOGIN action
     * accordingly.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionSocialLogin(Bundle parameters) {
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        // Without host social login support the action returns false and the activity stays open.
        // With it, the activity ends with SUCCESS, and the result carries every query parameter,
        // the action key included.
        if (propellerSdk.hasSocialLogin()) {
            onPropellerSDKCompleted(
                    new PropellerSDKResult(
                            PropellerSDKResult.State.SUCCESS,
                            parameters
                    )
            );
            return true;
        }
        return false;
    }

    /**
     * Handles the protocol action SOCIAL_INVITE.
     * On success the Activity terminates and returns the SOCIAL_INVITE action
     * accordingly.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionSocialInvite(Bundle parameters) {
        return handleProtocolActionSocialPost(parameters, PropellerSDKSocialAction.INVITE);
    }

    /**
     * Handles the protocol action SOCIAL_SHARE.
     * On success the Activity terminates and returns the SOCIAL_SHARE action
     * accordingly.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionSocialShare(Bundle parameters) {
        return handleProtocolActionSocialPost(parameters, PropellerSDKSocialAction.SHARE);
    }

    /**
     * Handles a social post protocol action (invite or share).
     * If the host handles the action the Activity terminates and returns the
     * given action accordingly, otherwise a social post dialog is shown.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionSocialPost(Bundle parameters, PropellerSDKSocialAction action) {
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        boolean hasAction = false;
        switch (action) {
            case INVITE:
                hasAction = propellerSdk.hasSocialInvite();
                break;
            case SHARE:
                hasAction = propellerSdk.hasSocialShare();
                break;
            default:
                // Any social action other than INVITE or SHARE ends the activity.
                logMessage(PropellerSDKUtil.LogLevel.ERROR, "Social action is not a 'post' type: " + action.value(), true);
                return false;
        }
        if (hasAction) {
            onPropellerSDKCompleted(
                    new PropellerSDKResult(
                            PropellerSDKResult.State.SUCCESS,
                            parameters
                    )
            );
            return true;
        }
        // Reformat parameters as a post detail
        String param;
        Map<String, Object> details = new HashMap<String, Object>();
        // Only string values are kept, because getString returns null for other types, and the
        // action key is left out. If nothing is left, no dialog is shown and the activity stays
        // open.
        for (String key : parameters.keySet()) {
            if (key == null) continue;
            if (key.equals(PropellerSDKParam.SDK_ACTION.value())) continue;
            param = parameters.getString(key);
            if (param == null) continue;
            details.put(key, param);
        }
        // Check for post details
        if (details.isEmpty()) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Missing social post details");
            return false;
        }
        // Obtain post details
        String subject = "";
        String longMessage = "";
        String shortMessage = "";
        String linkUrl = "";
        // Missing fields are passed to the dialog as empty strings.
        String key = PropellerSDKSocialParam.SUBJECT.value();
        if (details.containsKey(key)) {
            subject = (String) details.get(key);
        }
        key = PropellerSDKSocialParam.LONG_MESSAGE.value();
        if (details.containsKey(key)) {
            longMessage = (String) details.get(key);
        }
        key = PropellerSDKSocialParam.SHORT_MESSAGE.value();
        if (details.containsKey(key)) {
            shortMessage = (String) details.get(key);
        }
        key = PropellerSDKSocialParam.LINK_URL.value();
        if (details.containsKey(key)) {
            linkUrl = (String) details.get(key);
        }
        // Show social post dialog
        PropellerSDKSocialPostDialog socialPostDialog = new PropellerSDKSocialPostDialog(this, action, subject, longMessage, shortMessage, linkUrl);
        socialPostDialog.show();
        // Return success
        return true;
    }

    /**
     * Handles the protocol actions INTERRUPTABLE and INTERRUPTIBLE.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionInterruptible(Bundle parameters) {
        // Obtain enable flag
        String enabledParam = PropellerSDKParam.ENABLE.value();
        String enabledStr = parameters.getString(enabledParam);
        if (enabledStr == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected query parameter " + enabledParam, true);
            return false;
        }
        // Any value that both isTrue and isFalse reject ends the activity and leaves the flag
        // unchanged.
        if (!PropellerSDKUtil.isFalse(enabledStr) &&
                !PropellerSDKUtil.isTrue(enabledStr)) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Invalid value for " + enabledParam + ": " + enabledStr, true);
            return false;
        }
        // This flag gates the back and menu keys. It starts false, so both keys do nothing until
        // the page enables them.
        mHardwareButtonsEnabled = PropellerSDKUtil.isTrue(enabledStr);
        // Return success
        return true;
    }

    /**
     * Handles the protocol action MEMORY_DUMP.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionMemoryDump(Bundle parameters) {
        // Obtain garbage collection request
        String requestGCParam = PropellerSDKParam.REQUEST_GARBAGE_COLLECTION.value();
        String requestGCStr = parameters.getString(requestGCParam);
        if (!PropellerSDKUtil.isFalse(requestGCStr) &&
                !PropellerSDKUtil.isTrue(requestGCStr)) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Invalid value for " + requestGCParam + ": " + requestGCStr, true);
            return false;
        }
        boolean requestGC = PropellerSDKUtil.isTrue(requestGCStr);
        // Dump memory information to log
        PropellerSDKUtil.dumpMemoryInfo(requestGC);
        // Return success
        return true;
    }

    /**
     * Handles the protocol action CHALLENGE_COUNT.
     *
     * @params parameters the query parameters
     * @return true if the protocol action was handled successfully
     */
    private boolean handleProtocolActionChallengeCount(Bundle parameters) {
        // Obtain challenge count
        String challengeCountParam = PropellerSDKParam.MY_TURN.value();
        // MY_TURN must be a base-10 int such as '3'. Values like '3.0' or '' end the activity.
        String challengeCountStr = parameters.getString(challengeCountParam);
        if (challengeCountStr == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Missing expected query parameter " + challengeCountParam, true);
            return false;
        }
        PropellerSDK propellerSdk = PropellerSDK.instance();
        if (propellerSdk == null) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null", true);
            return false;
        }
        try {
            // Initialize number of challenges due to play
            propellerSdk.setChallengeCounts(Integer.parseInt(challengeCountStr));
        } catch (NumberFormatException e) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, e, "Problem parsing the challenge count: " + challengeCountStr, true);
            return false;
        }
        // Return success
        return true;
    }

    private boolean handleProtocolActionResultPost(Bundle parameters) {
        // Obtain success flag
        String statusParam = PropellerSDKParam.STATUS.value();
        String statusStr = parameters.getString(statusParam);
        // Only a status that isTrue accepts clears the stored match result. Any other or missing
        // status leaves it in place and still returns true.
        boolean success = PropellerSDKUtil.isTrue(statusStr);
        // Clear match and challenge result data on success
        if (success) {
            return PropellerSDKStorage.storeLastMatchResultData(this, null);
        }
        // Return success
        return true;
    }

    private boolean handleProtocolActionSplash(Bundle parameters) {
    	// Shows the loading screen again without restarting the timers or resetting progress.
    	mResources.showLoadingScreen();
        // Return success
        return true;
    }

    /**
     * Parses the JSON-encoded whitelist.
     * If the whitelist was successfully parsed the application stores
     * the approved URL patterns.
     * The whitelist is expected to be a JSON array.
     *
     * @param whitelist the whitelist string encoded using JSON
     * @return true if the whitelist could be applied
     */
    private boolean parseWhitelist(String whitelist) {
        // Initialize the whitelist as a JSON array
        JSONArray jsonArray = null;
        try {
            // The old list is cleared only after the text parses as a JSON array, so malformed
            // input keeps the previous whitelist. The error log sets fail, though, so the activity
            // ends anyway.
            jsonArray = new JSONArray(whitelist);
        } catch (JSONException e) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, e, "Problem parsing the whitelist " + whitelist, true);
            return false;
        }
        // Store the whitelist items
        int numJsonObjects = jsonArray.length();
        // The list is rebuilt from scratch here. Non-object entries, keys with empty names or null
        // values, and objects left empty are all skipped. An array with no usable object leaves
        // the whitelist empty, and every later navigation then fails validateWhitelist.
        mWhitelist.clear();
        for (int i = 0; i < numJsonObjects; i ++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing the whitelist item at index " + i, false);
                continue;
            }
            // Iterate through the key-pairs of each JSON object
            Iterator<String> jsonObjectKeys = jsonObject.keys();
            String jsonObjectKey, jsonObjectValue;
            Bundle jsonObjectBundle = new Bundle();
            while (jsonObjectKeys.hasNext()) {
                jsonObjectKey = jsonObjectKeys.next();
                if (TextUtils.isEmpty(jsonObjectKey) || jsonObject.isNull(jsonObjectKey)) {
                    logMessage(PropellerSDKUtil.LogLevel.WARN, "Problem parsing the whitelist item key at index " + i, false);
                    continue;
                }
                try {
                    // getString also accepts numbers and booleans and stores their text, so 5 is
                    // stored as '5'.
                    jsonObjectValue = jsonObject.getString(jsonObjectKey);
                } catch (JSONException e) {
                    logMessage(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing the whitelist item value at index " + i, false);
                    continue;
                }
                jsonObjectBundle.putString(jsonObjectKey, jsonObjectValue);
            }
            // Validate the JSON object bundle
            if (jsonObjectBundle.isEmpty()) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, "The whitelist item is empty at index " + i, false);
                continue;
            }
            // Store the JSON object bundle
            mWhitelist.add(jsonObjectBundle);
        }
        // Return success
        return true;
    }

    /**
     * Validates the specific URL against the pattern whitelist.
     *
     * @param url the URL to validate
     * @return the whitelist item if a valid URL otherwise return null
     */
    private Bundle validateWhitelist(String url) {
        // Validate the URL
        if (TextUtils.isEmpty(url)) {
            logMessage(PropellerSDKUtil.LogLevel.ERROR, "The URL to validate against the whitelist is undefined", true);
            return null;
        }
        // Match the URL pattern against the whitelist
        String pattern;
        Bundle jsonObject;
        int numItems = mWhitelist.size();
        for (int i = 0; i < numItems; i ++) {
            // Obtain URL pattern
            jsonObject = mWhitelist.get(i);
            // Only the 'regex' key is read. Other keys of an entry are kept and returned with the
            // match.
            pattern = jsonObject.getString("regex");
            if (pattern == null) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, "Undefined whitelist item encountered at index " + i, false);
                continue;
            }
            // Entire matching URL pattern against given URL
            if (Pattern.matches(pattern, url)) {
                return jsonObject;
            }
        }
        // Invalid URL
        logMessage(PropellerSDKUtil.LogLevel.ERROR, "The URL to validate against the whitelist is invalid: " + url, true);
        return null;
    }

    /**
     * Logs a message to the application log.
     *
     * @param logLevel the level of logging
     * @param message the message to output to the log
     * @param fail if true the activity will terminate with FAILED result
     */
    private void logMessage(PropellerSDKUtil.LogLevel logLevel, String message, boolean fail) {
        // The shorter overloads pass 1 for their own frame, and the full overload adds one for
        // itself, so the depth passed to the log call counts both wrapper frames.
        logMessage(logLevel, 1, null, message, fail);
    }

    /**
     * Logs an exception along with a message to the application log.
     *
     * @param logLevel the level of logging
     * @param exception instance of the exception that occurred
     * @param message the message to output to the log
     * @param fail if true the activity will terminate with FAILED result
     */
    private void logMessage(PropellerSDKUtil.LogLevel logLevel, Exception exception, String message, boolean fail) {
        logMessage(logLevel, 1, exception, message, fail);
    }

    /**
     * Logs an exception along with a message to the application log.
     *
     * @param logLevel the level of logging
     * @param stackDepth depth of the stack trace to include in the log
     * @param exception instance of the exception that occurred
     * @param message the message to output to the log
     * @param fail if true the activity will terminate with FAILED result
     */
    private void logMessage(PropellerSDKUtil.LogLevel logLevel, int stackDepth, Exception exception, String message, boolean fail) {
        // Log message
        ++ stackDepth;
        if (exception == null) {
            PropellerSDKUtil.log(logLevel, message, stackDepth);
        } else {
            PropellerSDKUtil.log(logLevel, exception, message, stackDepth);
        }
        // Every call with fail set ends the activity here by setting a FAILED result and calling
        // finish(). Whitelist misses, page load errors, malformed server values and a lost
        // connection all take this path, so turning a call's flag from true to false changes that
        // path from closing the activity to carrying on.
        if (fail) {
            onPropellerSDKCompleted(
                    new PropellerSDKResult(
                         PropellerSDKResult.State.FAILED,
                         PropellerSDKUtil.getLogString(message, stackDepth)
                    )
            );
        }
    }

    private void loadingUpdate() {
    	// Each tick is counted as 0.1 s here.
    	float timerPeriodSeconds = 0.1f;
        mLoadPushTime += timerPeriodSeconds;
        TextView loadingTextView = mResources.getLoadingTextView();
        if (loadingTextView != null) {
            if (mLoadPushTime > mLoadPushTimeLimit) {
                // The step limit grows by 0.005 s after every timer-driven step, so steps slow
                // down. Starting from 0, each of the first 20 ticks adds one point, and once the
                // limit has grown past 0.1 s a step takes two ticks. After the first LOAD_UPDATE
                // the limit starts at 1.0 s, about one point per ten ticks.
                mLoadPushTimeLimit += 0.005f;
                mLoadPushTime = 0.0f;

                if (mPercentLoaded == mLastPercentLoaded) {
                    ++mPercentLoaded;
                    // Until the page reports 100 through LOAD_UPDATE, the timer alone can take the
                    // bar no higher than 99%.
                    if (mSdkActionPercentLoaded < 100) {
                    	if (mPercentLoaded >= 100)
                    		mPercentLoaded = 99;
                    }
                    mLastPercentLoaded = mPercentLoaded;
                }
            }
        }
        if (mPercentLoaded >= 100) {
            mPercentLoaded = 100;
        }
        String percentLoadedDisplay = "";
        percentLoadedDisplay += mPercentLoaded;
        percentLoadedDisplay += "% ";

        loadingTextView.setText(percentLoadedDisplay);
        mResources.rotateLoadingImageView(mSpinnerAngle);
        // 15 degrees per tick wraps back to 0 at 360, so one full turn takes 24 ticks.
        mSpinnerAngle+=15.0f;
        if (mSpinnerAngle >= 360.0f)
        	mSpinnerAngle = 0.0f;
    }

    private void timeoutLoadingScreen() {
        // Stop loading the web view
        WebView webView = mResources.getWebView();
        webView.stopLoading();

        // Show timeout dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Configure dialog
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("Timeout");
        builder.setMessage("Loading of the multiplayer session took too long due to poor network conditions. Please try again later.");

        // Configure button action
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Retry keeps every current parameter and restarts both timers through
                // loadWebView. Progress is not reset.
                reloadWebView(false);
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Close and dismissing the dialog both end the activity with FAILED through the
                // fail flag.
                logMessage(PropellerSDKUtil.LogLevel.WARN, "Loading cancelled due to network latency", true);
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logMessage(PropellerSDKUtil.LogLevel.WARN, "Loading cancelled due to network latency", true);
            }
        });

        // Show dialog
        builder.create().show();
    }
}
