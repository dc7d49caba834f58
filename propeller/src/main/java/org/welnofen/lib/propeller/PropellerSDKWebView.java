package org.welnofen.lib.propeller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The SDK's web view: JavaScript on, since the page talks to the host through the
 * welnofenHostInterface object.
 */
final class PropellerSDKWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public PropellerSDKWebView(final Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void enableMultiTouch(final boolean enable) {
        final WebSettings settings = getSettings();
        settings.setSupportZoom(enable);
        settings.setBuiltInZoomControls(enable);
    }

    /**
     * Frees what can be reloaded; the web view stays usable.
     */
    public void free() {
        // false keeps the disk cache and clears only the in-memory one.
        clearCache(false);
    }

    /**
     * Stops and destroys the web view; it is not usable afterwards.
     */
    public void cleanUp() {
        // Stopping and detaching come before destroy, so the view is out of the layout when it is
        // destroyed.
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }
}
