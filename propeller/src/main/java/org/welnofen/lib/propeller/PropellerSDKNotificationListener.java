package org.welnofen.lib.propeller;

import android.content.Context;

/**
 * PropellerSDKNotificationListener
 * <p/>
 * Interface of callbacks to notify of remote notification push registration changes.
 */
public interface PropellerSDKNotificationListener {
    /**
     * Both callbacks receive the notification type whose push registration changed.
     */
    public void sdkOnNotificationEnabled(final Context context, final PropellerSDKNotificationType type);
    public void sdkOnNotificationDisabled(final Context context, final PropellerSDKNotificationType type);
}
