package org.welnofen.lib.propeller;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * PropellerSDK notification manager.
 * 
 */
final class PropellerSDKNotificationManager
{
    private PropellerSDKNotificationListener mNotificationListener;

    /**
     * Create a new notification manager with an optional notification listener.
     * 
     * @param notificationListener a notification event listener
     */
    public PropellerSDKNotificationManager(PropellerSDKNotificationListener notificationListener)
    {
        mNotificationListener = notificationListener;
    }

    /**
     * Set the enabled state a notification type or a list of notification types.
     * 
     * @param context the application context
     * @param enable a boolean indicating whether to set the enabled or disabled state
     * @param notifyNotificationListener whether to call notification listener callback
     * @param notificationTypes the notification types
     * @return true if successful, else false
     */
    public boolean setEnabled(Context context, boolean enable, boolean notifyNotificationListener,
            PropellerSDKNotificationType... notificationTypes)
    {
        if( (context != null) && (notificationTypes != null) )
        {
            // The stored mask is the starting point, so types not named in this call keep their
            // current state.
            int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
            boolean allTypesSet = false;
            Set<PropellerSDKNotificationType> processedNotificationTypes = new HashSet<PropellerSDKNotificationType>();

            for(PropellerSDKNotificationType notificationType : notificationTypes)
            {
                // Null entries are skipped and a type named twice is applied only once.
                if( (notificationType != null) && !processedNotificationTypes.contains(notificationType) )
                {
                    switch(notificationType)
                    {
                    // ALL carries both the PUSH and LOCAL bits, so applying it covers every type
                    // and ends the loop once the mask is updated.
                    case ALL:
                        allTypesSet = true;
                        break;
                    case NONE:
                        // NONE has value 0, so it would leave the mask unchanged; it is skipped
                        // without being recorded as processed.
                        continue;
                    default:
                        break;
                    }

                    if( enable )
                        mask |= notificationType.value();
                    else
                        mask &= ~notificationType.value();

                    // After ALL nothing else can change the mask, so later entries are not
                    // examined.
                    if( allTypesSet )
                        break;
                    else
                        processedNotificationTypes.add(notificationType);
                }
            }

            // store and validate the updated notification configuration
            if( !PropellerSDKStorage.storeEnabledNotificationsMask(context, mask) )
                return false;

            // notify the notification listener of this change
            //
            // the following conditions apply:
            //  - if a notification listener has been configured
            //  - if a notification listener callback notification has been requested
            //
            // only the validated notification types will be processed
            if( (mNotificationListener != null) && notifyNotificationListener )
            {
                // When ALL was applied, every type is reported; the loop below drops ALL and NONE,
                // leaving one callback each for PUSH and LOCAL.
                if( allTypesSet )
                    notificationTypes = PropellerSDKNotificationType.values();
                else
                {
                    // get a simple list of notification types
                    int numTypes = processedNotificationTypes.size();
                    // The listener only hears about types that actually changed the mask in this
                    // call, with duplicates and nulls already removed.
                    notificationTypes = new PropellerSDKNotificationType[numTypes];
                    processedNotificationTypes.toArray(notificationTypes);
                }

                for(PropellerSDKNotificationType notificationType : notificationTypes)
                {
                    switch(notificationType)
                    {
                    case ALL:
                    case NONE:
                        break;
                    default:
                        if( enable )
                            mNotificationListener.sdkOnNotificationEnabled(context, notificationType);
                        else
                            mNotificationListener.sdkOnNotificationDisabled(context, notificationType);
                        break;
                    }
                }
            }

            // An empty or all-null type list still stores the unchanged mask and returns true.
            return true;
        }

        // A null context or a null type array fails without touching storage or the listener.
        return false;
    }

    /**
     * Check if the notification specified by the notification type is enabled or disabled inside the app.
     *
     * @param context the application context
     * @param notificationType the notification type
     * @return true if the notification is enabled, otherwise false
     */
    public static boolean isEnabled(Context context, PropellerSDKNotificationType notificationType)
    {
        if( (context != null) && (notificationType != null) )
        {
            int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
            // Any overlapping bit counts as enabled, so ALL reports true if either PUSH or LOCAL
            // is on, and NONE always reports false.
            return ((mask & notificationType.value()) != 0);
        }
        return false;
    }
}
