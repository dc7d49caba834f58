/*
 * Builds the SDK's HTTP requests for login, challenge counts, tournament presence, dynamic data
 * and device push details, and routes each JSON response to a RequestCallback. One shared instance
 * holds the game id and secret. init creates it and instance() returns it. Each public request
 * method first checks stored user details or a cooldown, then builds a URL and a ParameterMap and
 * passes them to requestOnUiThread, which runs request on the activity's UI thread. request sends
 * the call through an AsyncHttpClient and sorts the outcome into completed, error or failed cases.
 * An INVALID_TOKEN error starts requestTokenRenewal, which stores a new token and sends the
 * original request again.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WelnofenAPI {
    /**
     * Stays null until init is called, so instance() returns null before then.
     */
    private static WelnofenAPI sInstance; //API instance
    
    //Server access params
    private String mGameID; //Welnofen game id
    /**
     * The secret is sent only in the body of login and token renewal requests. The game id also
     * goes into every URL and into the authgame parameter.
     */
    private String mGameSecret; //Welnofen game secret
    
    //WelnofenAPI parameter keys
    private enum Param {
        /**
         * Each constant holds the exact parameter name the server expects, so callers use value()
         * rather than name().
         */
        PID("pid"),
        GAME_ID("gid"),
        GAME_SECRET("secret"),
        DEVICE_ID("deviceID"),
        LOGIN("login"),
        PUSH_INFO("pushInfo"),
        PUSH_TOKEN("push_token"),
        PUSH_PROVIDER("push_provider"),
        PUSH_VERSION("push_version"),
        DEVICE_ID_ALT("device_id"),
        OLD_TOKEN("oldToken"),
        AUTH_USER("authuser"),
        AUTH_TOKEN("authtoken"),
        AUTH_GAME_ID("authgame"),
        FILTER("filter"),
        GLIST("glist"),
        PAGE("page"),
        SHOW("show"),
        PAGE_SIZE("page_size"),
        SIZE("size"),
        ORIENTATION("orientation");
        
        private String mValue; //Value
        
        //Constructor
        private Param(String value) {
            mValue = value;
        }

        //Returns the param's value given the enum
        public String value() {
            return mValue;
        }
    }

    //Welnofen server callback interface
    public static abstract class RequestCallback {
        //Invoked when a request completes successfully
        public void onCompleted(Map<String, Object> result) { } 
        
        //Invoked when a request is successful, but the result is an error resulting from the given parameters.
        public void onError(Map<String, Object> result) {
            // The default hooks only log. Subclasses override just the outcomes they care about,
            // and any outcome they leave alone is logged here.
            PropellerSDKUtil.log(LogLevel.DEBUG, "Server responded with an error: " + result.toString());
        }
        
        //Invoked when a request fails with an exception
        public void onNonRecoverableError(Exception e) {
            // Reached when the HTTP client reports an exception, so no response is available.
            PropellerSDKUtil.log(LogLevel.ERROR, e, "Non-recoverable request error");
        }
        
        //Invoked when the request fails or the response cannot be used
        public void onFailed(HttpResponse httpResponse) {
            // Covers a non-200 status, an empty or unparseable body, and a failure reply with no
            // error code.
            PropellerSDKUtil.log(LogLevel.WARN, "Server request failed");
        }        
    }
    
    //Enumeration of types of request methods
    private enum RequestMethod {
        PUT,
        GET,
        DELETE,
        POST
    }
    
    //Enumeration of Welnofen data fields
    public enum DataField {
        /**
         * These keys are read from response maps and stored bundles. SUCCESS and ERROR_CODE drive
         * the branching in request, RESULT and TOKEN are read during token renewal, and CHECKSUM
         * doubles as a request parameter name.
         */
        RESULT("result"),
        DATA("data"),
        DATA_TYPE("dataType"),
        DATA_VALUE("dataValue"),
        CHECKSUM("checksum"),
        SUCCESS("success"),
        ERROR("error"),
        ERROR_CODE("errorcode"),
        TOKEN("token"),
        COUNT("count"),
        COUNTRIES("countries"),
        COUNTRY_CODE("countryCode"),
        NAME("name"),
        CAMPAIGN_NAME("campaignName"),
        SPONSOR_NAME("sponsorName"),
        START_DATE("startDate"),
        END_DATE("endDate"),
        SDK_LOGO("sdkLogo"),
        USER("user"),
        ID("id"),
        USER_TYPE("userType"),
        PLAYER_TOKEN("playerToken"),
        ANALYTICS_ID("analyticsId"),
        NOTIFICATIONS("notifications"),
        CREATED_AT("createdAt"),
        DAYS_SINCE_CREATED("daysSinceCreated"),
        TESTING_GROUP("testingGroup"),
        ANALYTICS_DIVISOR("analyticsDivisor"),
        USER_ID_LIST("userIDList");
        
        private String mValue;

        //Constructor
        private DataField(String value) {
            mValue = value;
        }

        //Returns the field's value given the enum key
        public String value() {
            return mValue;
        }
    }
    
    //Enumeration of Welnofen data types
    public enum DataType {
        STRING("string"),
        INTEGER("integer"),
        DECIMAL("decimal"),
        BOOLEAN("boolean"),
        IMAGE("image"),
        VIDEO("video");
        
        /**
         * Reverse lookup from wire string to constant. The static block fills it once, and in an
         * enum that block runs after every constant is built, so value() is already set.
         */
        private static Map<String, DataType> mValueEnumMap = new HashMap<String, DataType>();
        static {
            for (DataType dataType : DataType.values()) {
                mValueEnumMap.put(dataType.value(), dataType);
            }
        }

        private String mValue;

        //Private constructor
        private DataType(String value) {
            mValue = value;
        }

        //Returns the type's value given the enum key
        public String value() {
            return mValue;
        }

        //Returns the type's enum value given the value key
        public static DataType findByValue(String value) {
            // For example, "image" gives IMAGE, while any string that is not one of the six values
            // gives null.
            return mValueEnumMap.get(value);
        }
    }
    
    //Private constructor
    private WelnofenAPI(String gameID, String gameSecret) {
        mGameID = gameID;
        mGameSecret = gameSecret;
    }
    
    //Initializes the Welnofen API instance
    public static void init(String gameID, String gameSecret) {
        // Only the first call creates the instance, and later calls with a different id or secret
        // change nothing.
        if (sInstance == null) {
            sInstance = new WelnofenAPI(gameID, gameSecret);
        }
    }
    
    //Returns the instance of the Welnofen API
    public static WelnofenAPI instance() {
        return sInstance;
    }
    
    //Adds the user authentication data to the request params
    private void addAuthentication(ParameterMap params, String userID, String userToken) {
        // Adds all three authentication entries to the caller's map together.
        params.add(Param.AUTH_USER.value(), userID);
        params.add(Param.AUTH_TOKEN.value(), userToken);
        params.add(Param.AUTH_GAME_ID.value(), mGameID);
    }
    
    //Returns the request url for the dynamic data
    private String getDynamicDataUrl(Context context, boolean isFallback) {
        // The fallback takes the built-in default CDN URL instead of the stored value. For
        // example, a base B and game id 42 give B/games/42/dynamic_information.
        String apiURL = (isFallback ? (String)PropellerSDKDynamicData.CDN_API_URL.defaultValue() :
                (String)PropellerSDKDynamicData.CDN_API_URL.value(context));
        return apiURL + "/games/" + mGameID + "/dynamic_information";                
    }
    
    private void requestOnUiThread(final Activity activity, final RequestMethod method, final String url,
            final ParameterMap params, final RequestCallback callback) {
        // Passes null user data, so request adds no authentication and a token error cannot carry
        // the user's details into renewal.
        requestOnUiThread(activity, method, url, params, callback, null, null);
    }
    
    private void requestOnUiThread(final Activity activity, final RequestMethod method, final String url,
            final ParameterMap params, final RequestCallback callback, final String userID, final String userToken) {
        // Queues the work on the UI thread, where request expects to run. The public request
        // methods therefore return before anything is sent.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                WelnofenAPI.this.request(activity, method, url, params, callback, userID, userToken);
            }
        });
    }
    
    //Makes a request to the given end point (assumes UI thread)
    private void request(final Activity activity, final RequestMethod method, final String url,
                         ParameterMap params, final RequestCallback callback, final String userID, final String userToken) {
        //Add user authentication, if applicable
        if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(userToken)) {
            // Both the id and the token must be non-empty; otherwise the request goes out without
            // authentication parameters.
            addAuthentication(params, userID, userToken);
        }
        
        //Parse url for host and path
        Uri uri = Uri.parse(url);
        // Splits the full URL so the client is obtained for the base URL and each call receives
        // only the path.
        String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
        String urlPath = PropellerSDKUtil.getUrlPath(uri);
        
        //Get the http client
        AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseUrl);
        
        //Create and attach callback
        AsyncCallback httpCallback = new AsyncCallback() {
            
            //Invoked when the request fails with an exception
            public void onError(Exception e) {
                PropellerSDKUtil.log(LogLevel.ERROR, e, "HTTP AsyncCallback error");
                // Transport exceptions skip all response handling and go straight to the caller's
                // onNonRecoverableError.
                callback.onNonRecoverableError(e);
            }
            
            //Invoked when the response completes
            public void onComplete(HttpResponse httpResponse) {
                int httpStatus = httpResponse.getStatus();
                // Only status 200 is accepted, so any other code, including other 2xx codes, is
                // reported through onFailed.
                if (httpStatus != 200) {
                    //Invalid request
                    callback.onFailed(httpResponse);
                    return;
                }
                //Valid http status code, try to read the response body
                String responseString = httpResponse.getBodyAsString();
                // A 200 response with a null or empty body cannot be parsed, so it is treated as a
                // failure.
                if (TextUtils.isEmpty(responseString)) {
                    //The response body was empty                    
                    callback.onFailed(httpResponse);
                    return;
                }
                //Parse the response text to a map
                Map<String, Object> result = null;
                // A parse exception is logged and leaves result null, and the check after this
                // block turns that into onFailed.
                try {
                    JSONObject resultJSON = new JSONObject(responseString);
                    result = JSONHelper.toMap(resultJSON);
                } catch (JSONException e) {
                    PropellerSDKUtil.log(LogLevel.ERROR, e, "HTTP AsyncCallback JSON result parsing error");
                }
                if (result == null) {
                    //JSON parsing failed
                    callback.onFailed(httpResponse);
                    return;
                }
                //Check for error parameter
                Object successObject = result.get(DataField.SUCCESS.value());
                // Reads the success field as a Boolean. When it is true, the whole parsed map is
                // passed on, not just its result entry.
                boolean success = ((Boolean)successObject).booleanValue();
                if (success) {
                    //Send the response                
                    callback.onCompleted(result);
                    return;
                }
                //Invalid result, check the error result
                String errorCode = (String)result.get(DataField.ERROR_CODE.value());
                // A failure with no error code cannot be classified and goes to onFailed.
                // INVALID_TOKEN starts a token renewal that repeats this same request with the
                // same method, URL, params and callback. Any other code goes to onError with the
                // full result map.
                if (TextUtils.isEmpty(errorCode)) {
                    //No error code, this is illegal state
                    callback.onFailed(httpResponse);
                    return;
                }
                //Handle the error code
                if (errorCode.equals("INVALID_TOKEN")) {
                    //Attempt to generate a new token
                    requestTokenRenewal(activity, method, url, params, callback, userID, userToken);
                } else {
                    //Attempt to recover               
                    callback.onError(result);
                }
            }
        };
        
        //Make the request
        switch(method) {
        // POST, DELETE and GET each call the matching client method with the path and params. The
        // outcome arrives later through httpCallback.
        case POST:
            httpClient.post(urlPath, params, httpCallback);
            break;
        case DELETE:
            httpClient.delete(urlPath, params, httpCallback);
            break;
        case GET:
            httpClient.get(urlPath, params, httpCallback);
            break;
        }
    }
    
    //Renews a user's token
    private void requestTokenRenewal(final Activity activity, final RequestMethod requestMethod, final String url,
            final ParameterMap params, final RequestCallback callback, final String userID, final String userToken) {
        //Callback for the token generation
        RequestCallback tokenCallback = new RequestCallback() {
            
            // Takes the new token from the response's result map, saves it into the stored user
            // details, and then queues the original request again with that token.
            @Override
            public void onCompleted(Map<String, Object> result) {
                //Get the new user token from the result
                Map<String, Object> data = (Map<String, Object>)result.get(DataField.RESULT.value());
                String newToken = (String)data.get(DataField.TOKEN.value());
                //Update the local token
                Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
                if (userDetails == null) {
                    // If no user details are stored, or saving them fails at 331, the method
                    // returns. The retry is not sent and the original callback is never called.
                    return;
                }
                userDetails.putString(PropellerSDKUserDetail.TOKEN.value(), newToken);
                if (!PropellerSDKStorage.storeUserDetails(activity, userDetails)) {
                    return;
                }
                //Retry the request
                WelnofenAPI.this.requestOnUiThread(activity, requestMethod, url, params, callback, userID, newToken);
            }
            
            // Renewal errors and failures go to the original caller's callback. Renewal exceptions
            // are not overridden, so they reach only the default logging in RequestCallback.
            @Override
            public void onError(Map<String, Object> result) {
                callback.onError(result);
            }
            
            @Override
            public void onFailed(HttpResponse httpResponse) {
                callback.onFailed(httpResponse);
            }
        };        
        //Generate the token
        String welnofenAPIURL = (String)PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
        // The renewal request posts the player id, game id, secret and old token to the games
        // endpoint of the Welnofen API. It goes out with no authentication parameters of its own.
        String requestURL = welnofenAPIURL + "/games/";
        ParameterMap requestParams = new ParameterMap();
        requestParams.add(Param.PID.value(), userID);
        requestParams.add(Param.GAME_ID.value(), mGameID);
        requestParams.add(Param.GAME_SECRET.value(), mGameSecret);
        requestParams.add(Param.OLD_TOKEN.value(), userToken);
        requestOnUiThread(activity, RequestMethod.POST, requestURL, requestParams, tokenCallback);
    }
    
    //Requests new user details
    public boolean requestUserInfo(Activity activity, String deviceID, String pushToken,
            String pushVersion, WelnofenAPI.RequestCallback callback) {
        // Login runs only when no usable pid and token are stored. Otherwise the method returns
        // false and contacts no server.
        if (!shouldRequestUserInfo(activity)) {
            return false;
        }
        String welnofenAPIURL = (String)PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
        String url = welnofenAPIURL + "/games/" + mGameID + "/login";
        ParameterMap params = new ParameterMap();
        params.add(Param.GAME_SECRET.value(), mGameSecret);
        params.add(Param.DEVICE_ID.value(), deviceID);
        //Get the user details
        String loginString = PropellerSDKStorage.loadSocialLoginData(activity);
        // Login data is chosen in order: the stored social login, then the default credentials,
        // then a harvest login with an empty email built below.
        if (loginString == null) {
            loginString = PropellerSDKUtil.getDefaultCredentials(activity, true);
        }
        if (loginString == null) {
            JSONObject loginJSON = new JSONObject();
            try {
                loginJSON.put("provider", "harvest");
                loginJSON.put("email", "");
                loginString = loginJSON.toString();
            } catch (JSONException e) {
                PropellerSDKUtil.log(LogLevel.WARN, e, "Unable to construct the unknown harvest user");
                return false;
            }
        }
        JSONObject pushJSON = new JSONObject();
        // The push object is filled only when both the token and the version are present;
        // otherwise an empty JSON object is sent as pushInfo.
        if (!TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(pushVersion)) {
            try {
                pushJSON.put("pushProvider", PropellerSDKConstant.PUSH_NOTIFICATION_PROVIDER);
                pushJSON.put("pushToken", pushToken);
                pushJSON.put("pushVersion", pushVersion);
            } catch (JSONException e) {
                PropellerSDKUtil.log(LogLevel.WARN, e, "Unable to construct the harvest push information");
                return false;
            }
        }
        String pushInfo = pushJSON.toString();
        params.add(Param.LOGIN.value(), loginString);
        params.add(Param.PUSH_INFO.value(), pushInfo);
        requestOnUiThread(activity, RequestMethod.POST, url, params, callback);
        // True means the request was queued on the UI thread, not that the server accepted it.
        return true;
    }

    //Requests the challenge counts for the given tournament id's
    public boolean requestChallengeCounts(Activity activity, List<String> tournamentIDs,
            WelnofenAPI.RequestCallback callback) {
        // Needs an expired challenge-count cooldown and a stored user that is not of harvest type
        // and has an id and token.
        if (!shouldRequestChallengeCounts()) {
            return false;
        }
        if (!hasValidUser(activity)) {
            return false;
        }
        //Start the challenge counts cooldown
        {
            PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
            PropellerSDKDynamicData cooldownKey = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
            // The dynamic value is in seconds and is scaled to milliseconds, so 30 becomes 30000.
            // The cooldown starts before user details are reloaded, so an early return below or a
            // failed request still waits out the full cooldown.
            cooldownManager.start(activity, cooldownKey.key(), (Long)cooldownKey.value(activity) * 1000);
        }
        //Create the http request
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails == null) {
            return false;
        }
        String pid = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        String challengeApiUrl = (String)PropellerSDKDynamicData.CHALLENGE_API_URL.value(activity);
        String url = challengeApiUrl + "/games/" + mGameID + "/groups/count/";
        ParameterMap params = new ParameterMap();
        params.add(Param.PID.value(), pid);
        // glist is a JSON array string such as ["a","b"]. The filter object sets both isTurn and
        // open to true.
        JSONArray tournamentsJSON = new JSONArray(tournamentIDs);
        params.add(Param.GLIST.value(), tournamentsJSON.toString());
        Map<String, Object> filterMap = new HashMap<String, Object>();
        filterMap.put("isTurn", true);
        filterMap.put("open", true);
        JSONObject filterJSON = new JSONObject(filterMap);
        params.add(Param.FILTER.value(), filterJSON.toString());
        // Passing the pid and token makes request add authentication and allows renewal if the
        // token is rejected.
        requestOnUiThread(activity, RequestMethod.POST, url, params, callback, pid, userToken);
        return true;
    }
    
    //Requests the tournament info
    public boolean requestTournamentInfo(Activity activity, WelnofenAPI.RequestCallback callback) {
        // Returns false while the tournament-info cooldown is still running.
        if (!shouldRequestTournamentInfo()) {
            return false;
        }
        //Start the cooldown
        {
            PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
            PropellerSDKDynamicData key = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
            String cooldownKey = key.key();
            cooldownManager.start(activity, cooldownKey, (Long)key.value(activity) * 1000);
            // After starting the cooldown, the manager's computed end date is also written to
            // storage under the same key.
            PropellerSDKStorage.storeCooldownData(activity, cooldownKey, cooldownManager.getEndDate(cooldownKey));
        }
        String cdnApiUrl = (String)PropellerSDKDynamicData.CDN_API_URL.value(activity);
        String requestURL = cdnApiUrl + "/games/" + mGameID + "/tournaments/presence";
        ParameterMap params = new ParameterMap();
        // Sent as a GET with an empty parameter map and no user authentication.
        requestOnUiThread(activity, RequestMethod.GET, requestURL, params, callback);
        return true;
    }
    
    //Requests dynamic data and dynamic config
    public boolean requestDynamicData(Activity activity, String dynamicDataChecksum, WelnofenAPI.RequestCallback callback) {
        // A request is due when no dynamic data is stored, when the stored data has no checksum,
        // or when the cooldown has expired.
        if (!shouldRequestDynamicData(activity)) {
            return false;
        }
        {
            PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
            PropellerSDKDynamicData key = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
            String cooldownKey = key.key();
            cooldownManager.start(activity, cooldownKey, (Long)key.value(activity) * 1000);
            PropellerSDKStorage.storeCooldownData(activity, cooldownKey, cooldownManager.getEndDate(cooldownKey));
        }
        String url = getDynamicDataUrl(activity, false);
        ParameterMap params = new ParameterMap();
        // The checksum parameter is left out when the caller passes null or an empty string.
        if (!TextUtils.isEmpty(dynamicDataChecksum)) {
            params.add(DataField.CHECKSUM.value(), dynamicDataChecksum);
        }
        requestOnUiThread(activity, RequestMethod.GET, url, params, callback);
        return true;
    }

    //Requests dynamic data using the static fallback url
    public boolean requestDynamicDataFallback(Activity activity, String dynamicDataChecksum, WelnofenAPI.RequestCallback callback) {
        // Has no cooldown or stored-data check, so it always queues a request and returns true.
        String url = getDynamicDataUrl(activity, true);
        ParameterMap params = new ParameterMap();
        if (!TextUtils.isEmpty(dynamicDataChecksum)) {
            params.add(DataField.CHECKSUM.value(), dynamicDataChecksum);
        }
        requestOnUiThread(activity, RequestMethod.GET, url, params, callback);
        return true;
    }
    
    /**
     * Registers push details for the stored user's device. It needs a stored id and token plus a
     * non-empty device id, and each push field is sent only when it is non-empty.
     */
    public boolean requestUpdatePushNotificationDetails(Activity activity, String pushToken, String pushProvider,
            String pushVersion, String deviceID, WelnofenAPI.RequestCallback callback) {
        if (!shouldRequestUpdatePushNotificationDetails(activity)) {
            return false;
        }
        if (TextUtils.isEmpty(deviceID)) {
            return false;
        }
        //Get the user details
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails == null) {
            return false;
        }
        String userID = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        //User details are valid
        String welnofenApiUrl = (String)PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
        // For example, user 7 gives a URL ending in /games/<game id>/users/7/devices. The same id
        // and token also authenticate the request.
        String requestURL = welnofenApiUrl + "/games/" + mGameID + "/users/" + userID + "/devices";
        ParameterMap params = new ParameterMap();
        if (!TextUtils.isEmpty(pushToken)) {
            params.add(Param.PUSH_TOKEN.value(), pushToken);
        }
        if (!TextUtils.isEmpty(pushProvider)) {
            params.add(Param.PUSH_PROVIDER.value(), pushProvider);
        }
        if (!TextUtils.isEmpty(pushVersion)) {
            params.add(Param.PUSH_VERSION.value(), pushVersion);
        }
        params.add(Param.DEVICE_ID_ALT.value(), deviceID);
        requestOnUiThread(activity, RequestMethod.POST, requestURL, params, callback, userID, userToken);
        return true;
    }


    
    /**
     * True once the cooldown started in requestChallengeCounts has run out.
     */
    private boolean shouldRequestChallengeCounts() {
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cooldownKey = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
        return cooldownManager.hasExpired(cooldownKey.key());
    }
    
    /**
     * A missing bundle or an empty checksum forces a fetch whatever the cooldown says.
     */
    private boolean shouldRequestDynamicData(Context context) {
        //Check for dynamic data
        Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);
        if (dynamicData == null) {
            return true;
        }
        String dynamicDataChecksum = dynamicData.getString(DataField.CHECKSUM.value());
        if (TextUtils.isEmpty(dynamicDataChecksum)) {
            return true;
        }
        //Check if the cooldown has expired
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        String key = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.key();
        return cooldownManager.hasExpired(key);
    }
    
    private boolean shouldRequestTournamentInfo() {
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cooldownKey = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
        return cooldownManager.hasExpired(cooldownKey.key());
    }
    
    /**
     * Mirrors the push check below except when nothing is stored: then this returns true so login
     * runs, while the push check returns false.
     */
    private boolean shouldRequestUserInfo(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails == null) {
            return true;
        }
        String pid = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String token = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        return (TextUtils.isEmpty(pid) || TextUtils.isEmpty(token));
    }
    
    /**
     * True only when a stored user has both a non-empty id and a non-empty token.
     */
    private boolean shouldRequestUpdatePushNotificationDetails(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails == null) {
            return false;
        }
        String pid = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String token = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        return !(TextUtils.isEmpty(pid) || TextUtils.isEmpty(token));
    }
    
    /**
     * Rejects a null context, missing details, a missing or harvest user type, and an empty id or
     * token. Harvest is also the provider used for the fallback login.
     */
    private boolean hasValidUser(Context context) {
        if (context == null) {
            return false;
        }
        Bundle userData = PropellerSDKStorage.loadUserDetails(context);
        if (userData == null) {
            return false;
        }
        String userType = userData.getString(PropellerSDKUserDetail.TYPE.value());
        if (userType == null || userType.equals("harvest")) {
            return false;
        }
        String userID = userData.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userData.getString(PropellerSDKUserDetail.TOKEN.value());
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userToken)) {
            return false;
        }
        return true;
    }
}
