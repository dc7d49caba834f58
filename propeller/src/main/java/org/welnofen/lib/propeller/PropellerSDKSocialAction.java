package org.welnofen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * PropellerSDK social operation.
 * 
 */
enum PropellerSDKSocialAction
{
    /**
     * The string values are the external action names; the dialog capitalises the first character
     * for its title.
     */
    LOGIN ("login"),
    INVITE ("invite"),
    SHARE ("share");

    private static Map<String, PropellerSDKSocialAction> mValueEnumMap =
            new HashMap<String, PropellerSDKSocialAction>();

    static {
        for(PropellerSDKSocialAction action : PropellerSDKSocialAction.values())
            mValueEnumMap.put(action.value(), action);
    }

    private String mValue;

    private PropellerSDKSocialAction(String value)
    {
        mValue = value;
    }

    public String value()
    {
        return mValue;
    }

    /**
     * Return the enumeration item matching the specified value.
     * 
     * @param other the value to match
     * @return the enumeration item matching the specified value, or null
     */
    public static PropellerSDKSocialAction findByValue(String other) 
    {
        // Returns null for unknown or null names.
        return mValueEnumMap.get(other);
    }
}
