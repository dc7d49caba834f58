/*
 * Holds, for each SDK environment, a display name, a set of service endpoint URLs and an analytics
 * id, with a lookup from display name to constant built once at class load. The hosted constants
 * are fixed. DEBUG starts with empty strings and is filled in at runtime through
 * setDebugEnvironment(), which mutates the single shared DEBUG constant so every later reader sees
 * the new endpoints. toString() gives a lowercase label, which for DEBUG is derived from its
 * online SDK URL.
 */
package org.welnofen.lib.propeller;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PropellerSDKEnvironment
 * <p/>
 * Collection of service endpoint URLs for each environment the SDK can be set to. Debug is set at
 * runtime via setDebugEnvironment(); the other environments are hosted instances of the service.
 *
 * @hide
 */
enum PropellerSDKEnvironment {
    /**
     * Field order: name, online SDK, Welnofen API, tournament API, challenge API, CDN, transaction,
     * analytics id.
     */
    PRODUCTION                       ("Production", "https://api.gameservice.example/sdk/", "https://api.gameservice.example/api/v1", "https://api.gameservice.example/api/v1", "https://challenge.gameservice.example/v1", "http://cdn.gameservice.example/api/v1", "https://transaction.gameservice.example/api", "ANALYTICS_ID_PRODUCTION"),
    SANDBOX                          ("Sandbox", "https://api-sandbox.gameservice.example/sdk/", "https://api-sandbox.gameservice.example/api/v1", "https://api-sandbox.gameservice.example/api/v1", "https://challenge-sandbox.gameservice.example/v1", "http://cdn-sandbox.gameservice.example/api/v1", "https://transaction-sandbox.gameservice.example/api", "ANALYTICS_ID_SANDBOX"),
    /**
     * Until setDebugEnvironment() runs, every DEBUG endpoint is empty, so its toString() finds no
     * match and returns an empty string.
     */
    DEBUG                            ("Debug", "", "", "", "", "", "", "");

    /**
     * Group 1 captures the host label just before the service's domain suffix, containing no
     * slashes or dots. Group 2 captures whatever follows the suffix up to the next slash,
     * typically a port. A host labelled dev with :8080 after the suffix yields dev and :8080.
     */
    private static Pattern PATTERN_ONLINE_SDK_URL = Pattern.compile("([^\\/\\.]*)\\.gameservice\\.example([^\\/]*)", Pattern.CASE_INSENSITIVE);

    private static Map<String, PropellerSDKEnvironment> mValueEnumMap = new HashMap<String, PropellerSDKEnvironment>();

    static {
        // Runs after all constants exist and keys each one by its display name. Lookups are
        // case-sensitive, so findByValue("Sandbox") finds SANDBOX but findByValue("sandbox")
        // returns null.
        for (PropellerSDKEnvironment environment : values()) {
            mValueEnumMap.put(environment.value(), environment);
        }
    }

    private String mValue;
    private String mOnlineSdkUrl;
    private String mWelnofenApiUrl;
    private String mTournamentApiUrl;
    private String mChallengeApiUrl;
    private String mCdnApiUrl;
    private String mTransactionApiUrl;
    private String mAnalyticsId;

    private PropellerSDKEnvironment(final String value,
                                    final String onlineSdkUrl,
                                    final String welnofenApiUrl,
                                    final String tournamentApiUrl,
                                    final String challengeApiUrl,
                                    final String cdnApiUrl,
                                    final String transactionApiUrl,
                                    final String analyticsId) {
        mValue = value;
        mOnlineSdkUrl = onlineSdkUrl;
        mWelnofenApiUrl = welnofenApiUrl;
        mTournamentApiUrl = tournamentApiUrl;
        mChallengeApiUrl = challengeApiUrl;
        mCdnApiUrl = cdnApiUrl;
        mTransactionApiUrl = transactionApiUrl;
        mAnalyticsId = analyticsId;
    }

    @Override @SuppressLint("DefaultLocale")
    public String toString() {
        // Hosted environments lowercase their display name, so SANDBOX gives sandbox.
        if (this != DEBUG) {
            return value().toLowerCase();
        }

        // For debug, the name is derived from the subdomain and port of the online SDK URL

        final Matcher matcher = PATTERN_ONLINE_SDK_URL.matcher(mOnlineSdkUrl);
        if (!matcher.find()) {
            return "";
        }

        final StringBuilder stringBuilder = new StringBuilder();

        String subdomain = null;
        try {
            subdomain = matcher.group(1);
        } catch (Exception ignored) {
            // Explicitly empty
        }

        // A missing label or a www host falls back to the production name, so such a URL labels
        // DEBUG as production plus any port, for example production:8080.
        if (TextUtils.isEmpty(subdomain) || subdomain.equalsIgnoreCase("www")) {
            subdomain = PRODUCTION.value();
        }
        stringBuilder.append(subdomain.toLowerCase());

        String port = null;
        try {
            port = matcher.group(2);
        } catch (Exception ignored) {
            // Explicitly empty
        }
        if (port == null) {
            port = "";
        }
        stringBuilder.append(port.toLowerCase());

        return stringBuilder.toString();
    }

    public String value() {
        return mValue;
    }

    public String onlineSdkUrl() {
        return mOnlineSdkUrl;
    }

    public String welnofenApiUrl() {
        return mWelnofenApiUrl;
    }

    public String tournamentApiUrl() {
        return mTournamentApiUrl;
    }

    public String challengeApiUrl() {
        return mChallengeApiUrl;
    }

    public String cdnApiUrl() {
        return mCdnApiUrl;
    }

    public String transactionApiUrl() {
        return mTransactionApiUrl;
    }

    public String analyticsId() {
        return mAnalyticsId;
    }

    /**
     * Overwrites the fields of the shared DEBUG constant without validating them. The new values
     * take effect for every caller reading DEBUG, including the runtime URL defaults in
     * PropellerSDKDynamicData when the SDK environment is DEBUG.
     */
    public static void setDebugEnvironment(final String onlineSdkUrl,
                                           final String welnofenApiUrl,
                                           final String tournamentApiUrl,
                                           final String challengeApiUrl,
                                           final String cdnApiUrl,
                                           final String transactionApiUrl,
                                           final String analyticsId) {
        DEBUG.mOnlineSdkUrl = onlineSdkUrl;
        DEBUG.mWelnofenApiUrl = welnofenApiUrl;
        DEBUG.mTournamentApiUrl = tournamentApiUrl;
        DEBUG.mChallengeApiUrl = challengeApiUrl;
        DEBUG.mCdnApiUrl = cdnApiUrl;
        DEBUG.mTransactionApiUrl = transactionApiUrl;
        DEBUG.mAnalyticsId = analyticsId;
    }

    public static PropellerSDKEnvironment findByValue(final String value) {
        return mValueEnumMap.get(value);
    }
}
