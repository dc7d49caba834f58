/*
 * Maps string orientation names to enum items and turns each item into either a coarse category
 * (LANDSCAPE or PORTRAIT) or an ActivityInfo screen-orientation constant. The six fixed items map
 * directly. CURRENT and CURRENT_AUTO first call current(), which combines the default display's
 * rotation with the resource configuration's orientation to find the device's present orientation,
 * and then hand off to that item. The static block fills a string lookup map from values() when
 * the class loads, and findByValue reads from it.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * PropellerSDK orientations.
 *
 */
enum PropellerSDKOrientation
{
    PORTRAIT ("portrait"),
    PORTRAIT_REVERSE ("portraitReverse"),
    PORTRAIT_AUTO ("portraitAuto"),
    LANDSCAPE ("landscape"),
    LANDSCAPE_REVERSE ("landscapeReverse"),
    LANDSCAPE_AUTO ("landscapeAuto"),
    CURRENT ("current"),
    CURRENT_AUTO ("currentAuto");

    /**
     * Keyed by each item's string value, so findByValue is one HashMap lookup; an unknown string,
     * or null, gives null.
     */
    private static Map<String, PropellerSDKOrientation> mValueEnumMap =
            new HashMap<String, PropellerSDKOrientation>();

    static {
        for(PropellerSDKOrientation orientation : PropellerSDKOrientation.values())
            mValueEnumMap.put(orientation.value(), orientation);
    }

    private String mValue;

    private PropellerSDKOrientation(String value)
    {
        mValue = value;
    }

    public String value()
    {
        return mValue;
    }

    /**
     * Returns LANDSCAPE or PORTRAIT for the six fixed items. CURRENT and CURRENT_AUTO recurse only
     * one level, because current() only returns PORTRAIT, PORTRAIT_REVERSE, LANDSCAPE or
     * LANDSCAPE_REVERSE. The result is null when current() cannot work out the orientation.
     */
    public PropellerSDKOrientation category(Context context)
    {
        PropellerSDKOrientation category = null;

        switch(this)
        {
        case LANDSCAPE:
        case LANDSCAPE_REVERSE:
        case LANDSCAPE_AUTO:
            category = PropellerSDKOrientation.LANDSCAPE;
            break;
        case PORTRAIT:
        case PORTRAIT_REVERSE:
        case PORTRAIT_AUTO:
            category = PropellerSDKOrientation.PORTRAIT;
            break;
        case CURRENT:
        case CURRENT_AUTO:
            // current() calls methods on context directly, so a null context throws here; the
            // fixed items never touch context.
            PropellerSDKOrientation current = PropellerSDKOrientation.current(context);
            if( current != null )
                category = current.category(context);
            break;
        }

        return category;
    }

    /**
     * Starts from SCREEN_ORIENTATION_UNSPECIFIED, which is returned when current() gives null. The
     * _AUTO items use the sensor variants, which let the screen turn between both rotations of one
     * category.
     */
    public int screenOrientation(Context context)
    {
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        switch(this)
        {
        case LANDSCAPE:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case LANDSCAPE_AUTO:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            break;
        case LANDSCAPE_REVERSE:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
        case PORTRAIT:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        case PORTRAIT_AUTO:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            break;
        case PORTRAIT_REVERSE:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        // Locks to the exact present rotation. For example, a portrait-natural phone at
        // ROTATION_90 gives LANDSCAPE, so the result is SCREEN_ORIENTATION_LANDSCAPE.
        case CURRENT:
            PropellerSDKOrientation current = PropellerSDKOrientation.current(context);
            if( current != null )
                screenOrientation = current.screenOrientation(context);
            break;
        // Keeps only the category. The same phone at ROTATION_90 has category LANDSCAPE, so the
        // result is SENSOR_LANDSCAPE, which allows either landscape rotation.
        case CURRENT_AUTO:
            current = PropellerSDKOrientation.current(context);
            if( current != null )
            {
                // current is one of the four fixed items here, so category() never returns null
                // and the switch cannot be given null.
                switch(current.category(context))
                {
                case LANDSCAPE:
                    screenOrientation = PropellerSDKOrientation.LANDSCAPE_AUTO.screenOrientation(context);
                    break;
                case PORTRAIT:
                    screenOrientation = PropellerSDKOrientation.PORTRAIT_AUTO.screenOrientation(context);
                    break;
                }
            }
            break;
        }

        return screenOrientation;
    }

    /**
     * Return the enumeration item matching the specified value.
     * 
     * @param other the value to match
     * @return the enumeration item matching the specified value, or null
     */
    public static PropellerSDKOrientation findByValue(String other) 
    {
        return mValueEnumMap.get(other);
    }

    /**
     * Return the current orientation.
     *
     * @param context a context
     * @return the current orientation
     */
    public static PropellerSDKOrientation current(Context context)
    {
        // Rotation is measured from the display's natural orientation, while
        // configuration.orientation is the present one. Their combination therefore shows what the
        // natural orientation is. At 0/180 the present orientation equals the natural one; at
        // 90/270 it is swapped. Any other configuration value, such as ORIENTATION_UNDEFINED,
        // leaves naturalOrientation undefined and the method returns null.
        PropellerSDKOrientation orientation = null;
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();          
        int rotation = display.getRotation();
        int naturalOrientation = Configuration.ORIENTATION_UNDEFINED;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        if( ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
            (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ) {
            // landscape natural rotation display
            naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if( ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
                   (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) ) {
            // landscape natural rotation display
            naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if( ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
                   (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) ) {
            // portrait natural rotation display
            naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else if( ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
                   (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ) {
            // portrait natural rotation display
            naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // Turns rotation into an item relative to the natural orientation. Example: a
        // landscape-natural tablet at ROTATION_270 reports portrait, so naturalOrientation is
        // LANDSCAPE and the result is PORTRAIT.
        switch(naturalOrientation)
        {
        case Configuration.ORIENTATION_LANDSCAPE:
            switch(rotation)
            {
            case Surface.ROTATION_0:
                orientation = PropellerSDKOrientation.LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                orientation = PropellerSDKOrientation.PORTRAIT_REVERSE;
                break;
            case Surface.ROTATION_180:
                orientation = PropellerSDKOrientation.LANDSCAPE_REVERSE;
                break;
            case Surface.ROTATION_270:
                orientation = PropellerSDKOrientation.PORTRAIT;
                break;
            }
            break;
        case Configuration.ORIENTATION_PORTRAIT:
            switch(rotation)
            {
            case Surface.ROTATION_0:
                orientation = PropellerSDKOrientation.PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = PropellerSDKOrientation.LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = PropellerSDKOrientation.PORTRAIT_REVERSE;
                break;
            case Surface.ROTATION_270:
                orientation = PropellerSDKOrientation.LANDSCAPE_REVERSE;
                break;
            }
            break;
        }

        return orientation;
    }
}
