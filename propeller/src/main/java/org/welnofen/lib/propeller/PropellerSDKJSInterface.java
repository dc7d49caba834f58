/*
 * Bridge exposed to WebView JavaScript. message() is invoked off the UI thread, so it posts each
 * message to the activity's UI thread, where handleProtocolAction() processes it.
 */
package org.welnofen.lib.propeller;

import android.webkit.JavascriptInterface;

/**
 * PropellerSDKJSInterface
 * <p/>
 * Instance of webview javascript interface class.
 *
 * @hide
 */

final class PropellerSDKJSInterface {
    private PropellerSDKActivity mActivity;

    public PropellerSDKJSInterface(final PropellerSDKActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void message(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.handleProtocolAction(message);
            }
        });
    }
}
