/*
 * Singleton entry point of the SDK. setDebugEnvironment, if called, must come before initialize,
 * which creates the instance, sets up the API and analytics clients, restarts saved cooldowns,
 * sends "App run" and starts the user, tournament and dynamic-data requests. launch and
 * launchWithMatchResult start PropellerSDKActivity for result from the game's activity. The game
 * must then pass its onActivityResult to handleActivityResult, which picks one listener callback.
 * Static fields share state with the SDK activity and the notification entry points.
 * postNotification shows only payloads that carry the SDK's id and whose type is enabled.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.turbomanage.httpclient.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PropellerSDK
 * <p/>
 * The SDK's entry point for the game: starts the SDK, launches the multiplayer UI and reports its
 * outcomes, and joins the service requests, analytics and notifications.
 */
public final class PropellerSDK {
    /**
     * The one channel that every posted notification uses.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "psdk";

    /**
     * Null until initialize runs, so instance() returns null before that.
     */
    private static PropellerSDK sInstance;
    /**
     * PRODUCTION unless setDebugEnvironment has run.
     */
    private static PropellerSDKEnvironment sEnvironment = PropellerSDKEnvironment.PRODUCTION;
    /**
     * Set through setPropellerSDKActivity; while set, getActivity returns it ahead of the game's
     * activity.
     */
    private static Activity sPropellerSDKActivity;
    /**
     * Static so a token can arrive before initialize and still go out with the user-info request.
     */
    private static String sNotificationToken;
    /**
     * Data from a tapped notification; the next launch uses it once and clears it.
     */
    private static Bundle sNotificationData;

    /**
     * Set when the SDK activity goes to the background, cleared when it resumes.
     */
    public static boolean sApplicationHasResumedFromBackground;

    /**
     * The activity passed to initialize; SDK intents start from it and their results come back to
     * it.
     */
    private Activity mActivity;
    /**
     * The application context, used for storage and settings reads that do not depend on an
     * activity.
     */
    private Context mContext;
    private String mGameId;
    /**
     * Replaced by each launch; result and lifecycle calls do nothing while it is null.
     */
    private PropellerSDKListener mListener;
    private PropellerSDKSocialProviderManager mSocialProviderManager;
    /**
     * Starts with no listener; setNotificationListener replaces it with one.
     */
    private PropellerSDKNotificationManager mNotificationManager;
    /**
     * The last count from syncChallengeCounts; 0 until the first answer.
     */
    private int mChallengeCounts;

    private PropellerSDK(final Activity activity, final String gameId) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mGameId = gameId;
        mSocialProviderManager = new PropellerSDKSocialProviderManager();
        mNotificationManager = new PropellerSDKNotificationManager(null);
    }

    /* ***********************************************************
     * Start.
     */

    /**
     * Points the SDK at the given service URLs instead of the production service.
     */
    public static void setDebugEnvironment(final String onlineSdkUrl,
                                           final String welnofenApiUrl,
                                           final String tournamentApiUrl,
                                           final String challengeApiUrl,
                                           final String cdnApiUrl,
                                           final String transactionApiUrl,
                                           final String analyticsId) {
        PropellerSDKEnvironment.setDebugEnvironment(onlineSdkUrl, welnofenApiUrl, tournamentApiUrl,
                challengeApiUrl, cdnApiUrl, transactionApiUrl, analyticsId);
        // If this is called after initialize, analytics keep the id read during initialize.
        sEnvironment = PropellerSDKEnvironment.DEBUG;
    }

    public static PropellerSDKEnvironment getEnvironment() {
        return sEnvironment;
    }

    public static PropellerSDK instance() {
        return sInstance;
    }

    /**
     * Starts the SDK for the game: logs the player in, sends the app run and fetches tournament
     * info and dynamic data.
     */
    public static void initialize(final Activity activity, final String gameId, final String gameSecret) {
        // Each call replaces the instance and drops the previous one's listener, social providers
        // and notification listener.
        sInstance = new PropellerSDK(activity, gameId);
        WelnofenAPI.init(gameId, gameSecret);
        PropellerSDKAnalytics.init(gameId, getEnvironment().analyticsId(), PropellerSDKConstant.OS_TYPE,
                Build.VERSION.RELEASE, Build.MODEL, PropellerSDKConstant.LAUNCHER_VERSION,
                PropellerSDKConstant.BUILD_NUMBER);
        PropellerSDKStorage.storeApplicationData(activity);
        // Notifications are enabled for all types only when no mask has been stored yet, so a
        // choice saved earlier persists across later runs.
        if (!PropellerSDKStorage.hasEnabledNotificationsMask(activity)) {
            sInstance.mNotificationManager.setEnabled(activity, true, false, PropellerSDKNotificationType.ALL);
        }
        // Restart the stored cooldowns for their time left
        final PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        for (PropellerSDKDynamicData cooldown : new PropellerSDKDynamicData[] {
                PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA }) {
            // The stored value is an end time in milliseconds: an end time 30000 ms after now
            // gives timeLeft 30000, and the cooldown restarts for that long. An end time already
            // past gives a value of 0 or less and is skipped.
            final long timeLeft = PropellerSDKStorage.loadCooldownData(activity, cooldown.key()) - System.currentTimeMillis();
            if (timeLeft > 0) {
                cooldownManager.start(activity, cooldown.key(), timeLeft);
            }
        }
        final Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
        // "install" on the first run, otherwise "launch".
        properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE,
                PropellerSDKStorage.loadApplicationFirstRun(activity) ? "install" : "launch");
        sInstance.sendAnalytics("App run", properties);
        sInstance.requestUserInfo(activity);
        sInstance.requestTournamentInfo(activity);
        sInstance.requestDynamicData();
    }

    private void requestUserInfo(final Activity activity) {
        // The token is null when none has arrived yet.
        WelnofenAPI.instance().requestUserInfo(activity, getDeviceId(), sNotificationToken,
                PropellerSDKConstant.PUSH_NOTIFICATION_VERSION, new WelnofenAPI.RequestCallback() {
            @Override
            public void onCompleted(final Map<String, Object> result) {
                // The payload under the RESULT key holds a USER map; each non-null value is stored
                // as its string, and null values are dropped.
                final Map<?, ?> user = (Map<?, ?>) getResult(result).get(WelnofenAPI.DataField.USER.value());
                final Bundle userDetails = new Bundle();
                for (Map.Entry<?, ?> entry : user.entrySet()) {
                    if (entry.getValue() != null) {
                        userDetails.putString((String) entry.getKey(), entry.getValue().toString());
                    }
                }
                updateUserDetails(userDetails);
            }
        });
    }

    private void requestTournamentInfo(final Activity activity) {
        WelnofenAPI.instance().requestTournamentInfo(activity, new WelnofenAPI.RequestCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onCompleted(final Map<String, Object> result) {
                try {
                    // The list is stored as JSON text, and syncChallengeCounts reads its ids back
                    // later.
                    final List<Object> tournaments = (List<Object>) result.get(WelnofenAPI.DataField.RESULT.value());
                    PropellerSDKStorage.storeTournamentInfoData(activity, JSONHelper.toJSONArray(tournaments).toString());
                } catch (final JSONException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to store tournament info");
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getResult(final Map<String, Object> result) {
        // Service answers carry their payload under the RESULT key.
        return (Map<String, Object>) result.get(WelnofenAPI.DataField.RESULT.value());
    }

    private String getDeviceId() {
        // ANDROID_ID can be null; shouldSendAnalytics treats null as hash 0.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The SDK activity in front when there is one, else the game's activity unless it is
     * finishing.
     */
    private Activity getActivity() {
        if (sPropellerSDKActivity != null) {
            return sPropellerSDKActivity;
        }
        // Null when no SDK activity is set and the game's activity is finishing; callers then skip
        // their request or cache.
        return mActivity.isFinishing() ? null : mActivity;
    }

    static void setPropellerSDKActivity(final Activity activity) {
        sPropellerSDKActivity = activity;
    }

    /* ***********************************************************
     * Launch and outcome.
     */

    /**
     * Opens the multiplayer UI; its outcome reaches the listener through handleActivityResult.
     */
    public boolean launch(final PropellerSDKListener listener) {
        if (sNotificationData != null) {
            final Bundle notificationData = sNotificationData;
            // Cleared before launching, so any later launch opens with LAUNCH.
            sNotificationData = null;
            return launch(listener, PropellerSDKAction.TOURNAMENT, notificationData);
        }
        return launch(listener, PropellerSDKAction.LAUNCH, new Bundle());
    }

    /**
     * Opens the multiplayer UI to report the given match result.
     */
    public boolean launchWithMatchResult(final Map<String, Object> result, final PropellerSDKListener listener) {
        try {
            // The result goes through JSON into a typed Bundle and is stored; the UI then gets the
            // copy loaded back, so, for example, a score of 4200 arrives as an int.
            if (!PropellerSDKStorage.storeLastMatchResultData(mContext, JSONHelper.toBundle(JSONHelper.toJSONObject(result)))) {
                return false;
            }
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Invalid match result");
            return false;
        }
        return launch(listener, PropellerSDKAction.RESULT, PropellerSDKStorage.loadLastMatchResultData(mContext));
    }

    private boolean launch(final PropellerSDKListener listener, final PropellerSDKAction action, final Bundle launchParams) {
        // Set on every launch, so a result always goes to the listener of the latest launch.
        mListener = listener;
        final String packageName = mActivity.getPackageName();
        final Bundle serverParams = new Bundle();
        serverParams.putString(PropellerSDKParam.GAME_ID.value(), mGameId);
        // This adds the action to the bundle passed in, which is either a new bundle, the
        // notification data or the loaded match result.
        launchParams.putString(PropellerSDKParam.SDK_ACTION.value(), action.value());
        final Intent intent = new Intent(mActivity, PropellerSDKActivity.class);
        // Every extra key carries the package-name prefix; handleActivityResult reads the result
        // under the same prefix.
        intent.putExtra(packageName + PropellerSDKActivity.INTENT_EXTRA_PSDK_URL,
                Uri.parse((String) PropellerSDKDynamicData.ONLINE_SDK_URL.value(mContext)));
        intent.putExtra(packageName + PropellerSDKActivity.INTENT_EXTRA_PSDK_PARAMS, serverParams);
        intent.putExtra(packageName + PropellerSDKActivity.INTENT_EXTRA_PSDK_LAUNCH_PARAMS, launchParams);
        // The action travels twice: as its value string in the launch parameters and as its
        // ordinal.
        intent.putExtra(packageName + PropellerSDKActivity.INTENT_EXTRA_PSDK_LAUNCH_ACTION, action.ordinal());
        intent.putExtra(packageName + PropellerSDKActivity.INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION,
                PropellerSDKOrientation.CURRENT_AUTO.value());
        mActivity.startActivityForResult(intent, PropellerSDKConstant.REQUEST_CODE);
        return true;
    }

    /**
     * To be called from the game's onActivityResult; tells the listener how the UI ended.
     *
     * @return false when the result is not the SDK's
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes return false, so the game handles them itself.
        if (requestCode != PropellerSDKConstant.REQUEST_CODE) {
            return false;
        }
        // With no listener, the result is dropped but still claimed as the SDK's.
        if (mListener == null) {
            return true;
        }
        // A result code other than RESULT_OK, missing data or a missing result extra all count as
        // the player leaving.
        final PropellerSDKResult result = (resultCode != Activity.RESULT_OK || data == null) ? null
                : (PropellerSDKResult) data.getParcelableExtra(mActivity.getPackageName() + PropellerSDKActivity.INTENT_EXTRA_PSDK_RESULT);
        if (result == null) {
            mListener.sdkCompletedWithExit();
            return true;
        }
        // A mutable map, so the action key can be removed before the details reach the listener.
        final Map<String, Object> details = result.getData() == null ? new HashMap<String, Object>()
                : PropellerSDKUtil.toMap(result.getData());
        if (result.getState() == PropellerSDKResult.State.FAILED) {
            mListener.sdkFailed(result.getMessage(), details);
            return true;
        }
        // Any action not matched below, including one findByValue does not recognize, ends in
        // sdkFailed with the details.
        final PropellerSDKAction action = PropellerSDKAction.findByValue((String) details.remove(PropellerSDKParam.SDK_ACTION.value()));
        if (action == PropellerSDKAction.DISMISS || action == PropellerSDKAction.LOGOUT) {
            mListener.sdkCompletedWithExit();
        } else if (action == PropellerSDKAction.RESPOND) {
            mListener.sdkCompletedWithMatch(details);
        } else if (action == PropellerSDKAction.SOCIAL_LOGIN) {
            // ALLOW_CACHE arrives as a string and is passed to isTrue.
            mListener.sdkSocialLogin(PropellerSDKUtil.isTrue((String) details.get(PropellerSDKParam.ALLOW_CACHE.value())));
        } else if (action == PropellerSDKAction.SOCIAL_INVITE) {
            mListener.sdkSocialInvite(details);
        } else if (action == PropellerSDKAction.SOCIAL_SHARE) {
            mListener.sdkSocialShare(details);
        } else {
            mListener.sdkFailed("Unexpected SDK result", details);
        }
        return true;
    }

    /* ***********************************************************
     * Social.
     */

    public void addSocialProvider(final String provider, final String... capabilities) {
        // The has* methods below ask the manager whether the added providers offer login, invite
        // or share.
        mSocialProviderManager.add(provider, capabilities);
    }

    boolean hasSocialLogin() {
        return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.LOGIN.value());
    }

    boolean hasSocialInvite() {
        return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.INVITE.value());
    }

    boolean hasSocialShare() {
        return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.SHARE.value());
    }

    /**
     * Called by the game once its social login is done; the UI opens again with the login.
     */
    public boolean sdkSocialLoginCompleted(final Map<String, Object> loginData) {
        final String loginString;
        try {
            loginString = JSONHelper.toJSONObject(loginData).toString();
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Invalid social login data");
            return false;
        }
        // Validation and storage both have to succeed; the UI then reopens with the listener from
        // the last launch.
        if (!validateSocialLoginData(loginString) || !PropellerSDKStorage.storeSocialLoginData(mContext, loginString)) {
            return false;
        }
        return launch(mListener);
    }

    /**
     * Valid social login data is a JSON object naming its provider.
     */
    static boolean validateSocialLoginData(final String loginData) {
        final JSONObject loginJSON = JSONHelper.parseJSONObject(loginData);
        // optString returns "" for a missing key, so a missing or empty provider fails, as do null
        // and unparsable text.
        return loginJSON != null && !TextUtils.isEmpty(loginJSON.optString("provider"));
    }

    /* ***********************************************************
     * Challenge counts.
     */

    public boolean syncChallengeCounts() {
        // Without an activity no request can be made, and the call returns false.
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final List<String> tournamentIds = new ArrayList<String>();
        final JSONArray tournaments = JSONHelper.parseJSONArray(PropellerSDKStorage.loadTournamentInfoData(activity));
        // When nothing is stored or the text does not parse, tournaments is null and the request
        // goes out with no ids; entries that are not objects are skipped, and an object without an
        // id adds "".
        for (int i = 0; tournaments != null && i < tournaments.length(); i++) {
            final JSONObject tournament = tournaments.optJSONObject(i);
            if (tournament != null) {
                tournamentIds.add(tournament.optString(WelnofenAPI.DataField.ID.value()));
            }
        }
        return WelnofenAPI.instance().requestChallengeCounts(activity, tournamentIds, new WelnofenAPI.RequestCallback() {
            @Override
            public void onCompleted(final Map<String, Object> result) {
                // COUNT may come back as any Number type, so it is read through Number and
                // truncated to int.
                setChallengeCounts(((Number) getResult(result).get(WelnofenAPI.DataField.COUNT.value())).intValue());
            }
        });
    }

    public int getChallengeCounts() {
        return mChallengeCounts;
    }

    void setChallengeCounts(final int challengeCounts) {
        mChallengeCounts = challengeCounts;
    }

    /* ***********************************************************
     * User details, analytics and dynamic data.
     */

    boolean updateUserDetails(final Bundle userDetails) {
        return PropellerSDKStorage.storeUserDetails(mContext, userDetails);
    }

    /**
     * True when analytics are initialized and this install is inside the 1-in-N sample.
     */
    boolean shouldSendAnalytics() {
        if (PropellerSDKAnalytics.instance() == null) {
            return false;
        }
        final long samplingFactor = (Long) PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(mContext);
        final String deviceId = getDeviceId();
        // Masking the sign bit keeps the remainder non-negative. With a factor of 10 and a masked
        // hash of 1234567, the remainder is 7, so the event is not sent. A given device id always
        // hashes alike, so an install is always in or always out. A null id gives 0 and is in, and
        // a factor of 1 or less sends from every install.
        return samplingFactor <= 1 || ((deviceId == null ? 0 : deviceId.hashCode() & Integer.MAX_VALUE) % samplingFactor) == 0;
    }

    void sendAnalytics(final String event) {
        sendAnalytics(event, null);
    }

    /**
     * Sends the event with any cached ones, or caches it while no activity is at hand.
     */
    void sendAnalytics(final String event, final Map<PropellerSDKAnalytics.Property, Object> properties) {
        if (!shouldSendAnalytics()) {
            return;
        }
        // With no activity at hand, the event is cached rather than sent.
        final Activity activity = getActivity();
        if (activity == null) {
            PropellerSDKAnalytics.instance().cache(mContext, event, properties);
        } else {
            PropellerSDKAnalytics.instance().send(activity, event, properties);
        }
    }

    /**
     * Requests the dynamic data, stores it and downloads its images; a failed request tries the
     * fallback URL once.
     */
    boolean requestDynamicData() {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final Bundle dynamicData = PropellerSDKStorage.loadDynamicData(activity);
        // The checksum is null when nothing is stored yet.
        final String checksum = dynamicData == null ? null : dynamicData.getString(WelnofenAPI.DataField.CHECKSUM.value());
        // true allows one fallback attempt if this first request fails.
        return WelnofenAPI.instance().requestDynamicData(activity, checksum, new DynamicDataCallback(activity, checksum, true));
    }

    /**
     * The fallback request gets a callback with fallback false, so each requestDynamicData makes
     * at most two requests.
     */
    private static final class DynamicDataCallback extends WelnofenAPI.RequestCallback {
        private final Activity mActivity;
        private final String mChecksum;
        private final boolean mFallback;

        DynamicDataCallback(final Activity activity, final String checksum, final boolean fallback) {
            mActivity = activity;
            mChecksum = checksum;
            mFallback = fallback;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onCompleted(final Map<String, Object> result) {
            final Map<String, Object> resultData = getResult(result);
            final Map<String, Object> data = (Map<String, Object>) resultData.get(WelnofenAPI.DataField.DATA.value());
            // No data: the stored checksum is current
            if (data == null) {
                return;
            }
            final Bundle dynamicData = new Bundle();
            final List<PropellerSDKDownloader.PropellerSDKDownloaderItem> images = new ArrayList<PropellerSDKDownloader.PropellerSDKDownloaderItem>();
            // Each image is saved in this folder under its data key as the file name.
            final File imageFolder = new File(mActivity.getFilesDir() + PropellerSDKConstant.INTERNAL_STORAGE_FOLDER);
            try {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    // Each entry's value is a map describing one item, stored as JSON text under
                    // its key.
                    final JSONObject entryJSON = JSONHelper.toJSONObject((Map<String, Object>) entry.getValue());
                    dynamicData.putString(entry.getKey(), entryJSON.toString());
                    if (PropellerSDKDynamicData.parseDataType(entryJSON) == WelnofenAPI.DataType.IMAGE) {
                        images.add(new PropellerSDKDownloader.PropellerSDKDownloaderItem(
                                (String) PropellerSDKDynamicData.parseValue(entryJSON), new File(imageFolder, entry.getKey())));
                    }
                }
            } catch (final JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to read dynamic data");
                return;
            }
            // The checksum is stored with the data, so the next request sends it.
            dynamicData.putString(WelnofenAPI.DataField.CHECKSUM.value(), (String) resultData.get(WelnofenAPI.DataField.CHECKSUM.value()));
            // The data is stored before the download starts; the cached image paths are written
            // only after the downloader finishes.
            PropellerSDKStorage.storeDynamicData(mActivity, dynamicData);
            new PropellerSDKDownloader(true, new PropellerSDKDownloader.PropellerSDKDownloaderListener() {
                @Override
                public void onCompleted(final PropellerSDKDownloader.PropellerSDKDownloaderItem... items) {
                    final Bundle cachedImageData = new Bundle();
                    for (PropellerSDKDownloader.PropellerSDKDownloaderItem item : items) {
                        // Only completed downloads are recorded, as file name mapped to path.
                        if (item.completed()) {
                            cachedImageData.putString(item.destinationFile().getName(), item.destinationFile().getPath());
                        }
                    }
                    PropellerSDKStorage.storeCachedImageData(mActivity, cachedImageData);
                }
            }).execute(images.toArray(new PropellerSDKDownloader.PropellerSDKDownloaderItem[images.size()]));
        }

        @Override
        public void onError(final Map<String, Object> result) {
            // Each of the three failure callbacks runs the base handling first, then the fallback.
            super.onError(result);
            requestFallback();
        }

        @Override
        public void onNonRecoverableError(final Exception e) {
            super.onNonRecoverableError(e);
            requestFallback();
        }

        @Override
        public void onFailed(final HttpResponse httpResponse) {
            super.onFailed(httpResponse);
            requestFallback();
        }

        private void requestFallback() {
            // Only the first request's callback retries, through the fallback URL.
            if (mFallback) {
                WelnofenAPI.instance().requestDynamicDataFallback(mActivity, mChecksum, new DynamicDataCallback(mActivity, mChecksum, false));
            }
        }
    }

    /* ***********************************************************
     * Notifications.
     */

    /**
     * Keeps the push token and, once a player is logged in, sends it to the service; null clears
     * it there.
     */
    public static void setNotificationToken(final String token) {
        // The token is stored even when no request can go out, so initialize can send it with the
        // user info.
        sNotificationToken = token;
        // Before initialize, sInstance is null and nothing is sent.
        final Activity activity = sInstance == null ? null : sInstance.getActivity();
        if (activity == null) {
            return;
        }
        WelnofenAPI.instance().requestUpdatePushNotificationDetails(activity, token,
                PropellerSDKConstant.PUSH_NOTIFICATION_PROVIDER, PropellerSDKConstant.PUSH_NOTIFICATION_VERSION,
                sInstance.getDeviceId(), new WelnofenAPI.RequestCallback() { });
    }

    public static boolean handleGCMNotification(final Context context, final Intent handleIntent, final Intent interactionIntent) {
        return postNotification(context, handleIntent.getExtras(), interactionIntent, PropellerSDKNotificationType.PUSH);
    }

    public static boolean handleLocalNotification(final Context context, final Intent intent, final Intent interactionIntent) {
        return postNotification(context, intent.getExtras(), interactionIntent, PropellerSDKNotificationType.LOCAL);
    }

    /**
     * Posts a system notification for a notification of the SDK's own when its type is enabled;
     * tapping it starts interactionIntent with the notification's data.
     *
     * @return true if a notification was posted
     */
    private static boolean postNotification(final Context context, final Bundle data, final Intent interactionIntent,
                                            final PropellerSDKNotificationType type) {
        // Only payloads whose id key holds the SDK's value pass; any other returns false, so the
        // caller can deal with it.
        if (data == null || !PropellerSDKConstant.WELNOFEN_NOTIFICATION_VALUE_ID.equals(
                data.getString(PropellerSDKConstant.WELNOFEN_NOTIFICATION_KEY_ID))) {
            return false;
        }
        if (!PropellerSDKNotificationManager.isEnabled(context, type)) {
            return false;
        }
        // The notification's data is copied into the tap intent, so the started activity receives
        // it.
        interactionIntent.putExtras(data);
        // The request code is the type's value, and FLAG_UPDATE_CURRENT replaces the extras of a
        // pending intent with the same code, so the latest data wins.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, type.value(), interactionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final CharSequence title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        // An existing channel with this id is reused rather than duplicated.
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, title,
                NotificationManager.IMPORTANCE_DEFAULT));
        final Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(PropellerSDKUtil.getApplicationIconResId(context))
                .setContentTitle(title)
                .setContentText(data.getString(PropellerSDKParam.MESSAGE.value()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The notification id is also the type's value, so a new notification of a type replaces
        // the one already shown for that type.
        notificationManager.notify(type.value(), notification);
        return true;
    }

    /**
     * Keeps the data of a tapped notification for the next launch.
     */
    public static void handleNotification(final Bundle data, final boolean newLaunch) {
        // A later call overwrites data that no launch has used yet.
        sNotificationData = data;
    }

    public void setNotificationListener(final PropellerSDKNotificationListener notificationListener) {
        // Enabled state is read through the static isEnabled with a context, not from this
        // manager, so replacing it does not change which types are enabled.
        mNotificationManager = new PropellerSDKNotificationManager(notificationListener);
    }

    public boolean setNotificationEnabled(final boolean enable, final PropellerSDKNotificationType... types) {
        // The static isEnabled reads back this state with a context alone, which is how
        // postNotification sees it without an instance.
        return mNotificationManager.setEnabled(mContext, enable, true, types);
    }

    public boolean isNotificationEnabled(final PropellerSDKNotificationType type) {
        return PropellerSDKNotificationManager.isEnabled(mContext, type);
    }

    /* ***********************************************************
     * PropellerSDKActivity lifecycle, handed on to the listener.
     */

    void sdkOnCreate(final Context context, final Bundle savedInstanceState) {
        // Each lifecycle call is passed on to the listener only after a launch has set one.
        if (mListener != null) mListener.sdkOnCreate(context, savedInstanceState);
    }

    void sdkOnRestart(final Context context) {
        if (mListener != null) mListener.sdkOnRestart(context);
    }

    void sdkOnStart(final Context context) {
        if (mListener != null) mListener.sdkOnStart(context);
    }

    void sdkOnRestoreInstanceState(final Context context, final Bundle savedInstanceState) {
        if (mListener != null) mListener.sdkOnRestoreInstanceState(context, savedInstanceState);
    }

    void sdkOnActivityResult(final Context context, final int requestCode, final int resultCode, final Intent data) {
        if (mListener != null) mListener.sdkOnActivityResult(context, requestCode, resultCode, data);
    }

    void sdkOnResume(final Context context) {
        if (mListener != null) mListener.sdkOnResume(context);
    }

    void sdkOnPause(final Context context) {
        if (mListener != null) mListener.sdkOnPause(context);
    }

    void sdkOnSaveInstanceState(final Context context, final Bundle outState) {
        if (mListener != null) mListener.sdkOnSaveInstanceState(context, outState);
    }

    void sdkOnStop(final Context context) {
        if (mListener != null) mListener.sdkOnStop(context);
    }

    void sdkOnDestroy(final Context context) {
        if (mListener != null) mListener.sdkOnDestroy(context);
    }
}
