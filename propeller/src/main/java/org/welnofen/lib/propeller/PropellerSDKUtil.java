/*
 * Collects stateless static helpers used across the SDK. log writes through android.util.Log under
 * one tag, and its stackDepth forms prefix the caller's place, taken from a fresh stack trace. The
 * value helpers parse flags, copy collections and compute digests. getHttpClient builds a client
 * that runs each request on a new thread and posts the outcome back to the main looper, and the
 * rest query the display, network, accounts and memory. Apart from the tag constant there is no
 * shared state, so the methods can be called in any order.
 */
package org.welnofen.lib.propeller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the SDK and its push module: logging, value parsing, display and
 * network queries, and the HTTP client.
 */
public final class PropellerSDKUtil {
    private static final String LOG_TAG = "PropellerSDK";

    /**
     * Maps each level to the android.util.Log priority that log hands to Log.println.
     */
    public enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);

        private int mPriority;

        private LogLevel(int priority) {
            mPriority = priority;
        }

        public int priority() {
            return mPriority;
        }
    }

    /**
     * Throwing here keeps the class static-only, even when it is reached through reflection.
     */
    private PropellerSDKUtil() {
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /*
     * Logging
     */

    public static void log(final LogLevel logLevel, final String message) {
        log(logLevel, null, message);
    }

    /**
     * The message-only and throwable-only forms both funnel into the three-argument log, which
     * accepts either part as null.
     */
    public static void log(final LogLevel logLevel, final Throwable throwable) {
        log(logLevel, throwable, null);
    }

    public static void log(final LogLevel logLevel, final Throwable throwable, final String message) {
        // Verbose output is only written when verbose logging is enabled for the build.
        if (logLevel == LogLevel.VERBOSE && !PropellerSDKConstant.VERBOSE_LOGGING_ENABLED) {
            return;
        }
        // A null message becomes empty, so a throwable-only call logs a newline followed by the
        // stack trace.
        String logMessage = (message == null ? "" : message);
        if (throwable != null) {
            logMessage += '\n' + Log.getStackTraceString(throwable);
        }
        // Log.println takes the numeric priority, so this one call serves every level.
        Log.println(logLevel.priority(), LOG_TAG, logMessage);
    }

    /**
     * The stackDepth forms prefix the message with the place of the caller that many frames up.
     */
    public static void log(final LogLevel logLevel, final String message, final int stackDepth) {
        // Adding 1 accounts for this overload's own frame, so a caller passing 0 gets its own
        // class, method and line in the prefix.
        log(logLevel, null, getLogString(message, stackDepth + 1));
    }

    public static void log(final LogLevel logLevel, final Throwable throwable, final String message, final int stackDepth) {
        log(logLevel, throwable, getLogString(message, stackDepth + 1));
    }

    /**
     * Returns the message prefixed with the class, method and line of the caller stackDepth
     * frames above the caller of this method.
     */
    public static String getLogString(final String message, final int stackDepth) {
        // The trace of a new Throwable starts at this method: index 0 is getLogString and index 1
        // is its direct caller, hence the +1. Example: log(level, msg, 0) calls getLogString(msg,
        // 1), index 2, which is the frame that called log.
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        final int index = stackDepth + 1;
        // Depths that fall outside the trace return the bare message instead of throwing.
        if (index < 0 || index >= stackTrace.length) {
            return message;
        }
        final StackTraceElement element = stackTrace[index];
        final String className = element.getClassName();
        // Keeps only the simple class name; when there is no dot, lastIndexOf gives -1 and the +1
        // keeps the whole name. A result looks like
        // "PropellerSDKActivity.handleProtocolAction(120): Missing protocol action".
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName()
                + "(" + element.getLineNumber() + "): " + message;
    }

    /*
     * Values
     */

    public static boolean isTrue(final String value) {
        // Case-insensitive, and null gives false because the literal is the receiver. Text such as
        // "maybe" makes both isTrue and isFalse false, which lets callers reject it.
        return "true".equalsIgnoreCase(value);
    }

    public static boolean isFalse(final String value) {
        return "false".equalsIgnoreCase(value);
    }

    public static float dipsToPx(final DisplayMetrics displayMetrics, final float dips) {
        // Scales by the density in the given metrics; for example, 10 dips at density 2.0 give 20
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
    }

    public static <T> Set<T> arrayToSet(final T[] array) {
        // A null array gives null, not an empty set; duplicate elements collapse into one entry.
        if (array == null) {
            return null;
        }
        return new HashSet<T>(Arrays.asList(array));
    }

    public static Map<String, Object> toMap(final Bundle bundle) {
        final Map<String, Object> map = new HashMap<String, Object>();
        // Expects a non-null bundle; each value keeps the type it was stored with.
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    public static List<Object> toList(final ArrayList<?> arrayList) {
        // Returns a new list, so changes to the result leave the argument untouched.
        return new ArrayList<Object>(arrayList);
    }

    /**
     * Returns the hexadecimal MD5 digest of the UTF-8 bytes of the given text.
     */
    public static String md5(final String text) {
        try {
            // getBytes can throw UnsupportedEncodingException, which is an IOException, so the
            // catch covers it alongside a missing MD5 algorithm; both cases return null.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger(1, …) reads the 16 digest bytes as unsigned, and %032x pads with zeros so
            // the result is always 32 hex digits; a digest whose first byte is 0x00 would
            // otherwise come out shorter.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            log(LogLevel.ERROR, e, "Unable to compute MD5");
            return null;
        }
    }

    public static Bitmap getBitmapFromBase64String(final String base64String) {
        // decodeByteArray returns null when the decoded bytes are not an image.
        final byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /*
     * URLs and HTTP
     */

    public static String getBaseUrl(final Uri uri) {
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    public static String getUrlPath(final Uri uri) {
        return uri.getEncodedPath();
    }

    /**
     * Returns an HTTP client for the given base URL whose requests run off the UI thread and whose
     * callbacks come back on it.
     */
    public static AsyncHttpClient getHttpClient(final String baseUrl) {
        // Each executor this factory makes runs its request on a fresh thread and delivers the
        // outcome on the main looper, so callbacks can touch views.
        final AsyncHttpClient httpClient = new AsyncHttpClient(new AsyncRequestExecutorFactory() {
            @Override
            public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client, final AsyncCallback callback) {
                return new AsyncRequestExecutor() {
                    @Override
                    public void execute(final HttpRequest request) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HttpResponse httpResponse = null;
                                Exception exception = null;
                                try {
                                    // Exceptions are captured rather than thrown, so the thread
                                    // always reaches the posting step below.
                                    httpResponse = client.tryMany(request);
                                } catch (final Exception e) {
                                    exception = e;
                                }
                                // A null response with no exception becomes an IOException naming
                                // the base URL, so exactly one of onComplete and onError runs, and
                                // onComplete never receives null.
                                if (httpResponse == null && exception == null) {
                                    exception = new IOException("No response from " + baseUrl);
                                }
                                // Final copies let the posted Runnable capture the outcome.
                                final HttpResponse response = httpResponse;
                                final Exception error = exception;
                                // Posting to the main looper runs the callback on the UI thread,
                                // after whatever is already queued there.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (error == null) {
                                            callback.onComplete(response);
                                        } else {
                                            callback.onError(error);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                };
            }
        }, baseUrl);
        // Timeouts and the retry count come from PropellerSDKDefault and apply to every request
        // made through this client.
        httpClient.setConnectionTimeout(PropellerSDKDefault.HTTP_CONNECTION_TIMEOUT);
        httpClient.setReadTimeout(PropellerSDKDefault.HTTP_READ_TIMEOUT);
        httpClient.setMaxRetries(PropellerSDKDefault.HTTP_MAX_RETRIES);
        return httpClient;
    }

    public static boolean hasNetworkConnection(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline; a network that is still
        // connecting also gives false.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /*
     * Application and display
     */

    public static int getApplicationIconResId(final Context context) {
        // Zero when the application declares no icon.
        return context.getApplicationInfo().icon;
    }

    public static Point getDisplaySize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Point displaySize = new Point();
        // getSize writes the display's width into x and its height into y, in pixels.
        windowManager.getDefaultDisplay().getSize(displaySize);
        return displaySize;
    }

    public static void hideSystemUi(final Window window) {
        // Hides the status and navigation bars; the sticky immersive flag lets them reappear
        // briefly on a swipe, and the layout flags lay content out as if the bars were hidden, so
        // it does not shift.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static String getDefaultCredentials(final Context context) {
        // Defaults to the page's form, in which the account keeps its own provider.
        return getDefaultCredentials(context, false);
    }

    /**
     * Returns login JSON for the device's own account, or null when the device has none.
     *
     * @param harvest true for the service login, which takes the account as a "harvest" user;
     *                false for the page, which gets it as the account's own provider
     */
    public static String getDefaultCredentials(final Context context, final boolean harvest) {
        // Only accounts of type com.google count, and when there are several only the first is
        // used.
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts == null || accounts.length == 0) {
            return null;
        }
        final JSONObject loginJSON = new JSONObject();
        try {
            loginJSON.put("provider", harvest ? "harvest" : "google");
            // The account name goes into the email field; the result is a JSON object with just
            // the provider and email keys.
            loginJSON.put("email", accounts[0].name);
        } catch (final JSONException e) {
            log(LogLevel.WARN, e, "Unable to construct the default credentials");
            return null;
        }
        return loginJSON.toString();
    }

    /*
     * Memory
     */

    public static void dumpMemoryInfo(final boolean requestGC) {
        final Runtime runtime = Runtime.getRuntime();
        if (requestGC) {
            // gc() only requests a collection, so the figures that follow need not reflect a
            // finished one.
            runtime.gc();
        }
        // Used memory is total minus free; max is the upper limit the heap may grow to.
        log(LogLevel.INFO, "Memory: max " + runtime.maxMemory() + ", total " + runtime.totalMemory()
                + ", free " + runtime.freeMemory() + " bytes");
    }
}
