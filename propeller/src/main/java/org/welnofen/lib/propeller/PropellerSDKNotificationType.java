package org.welnofen.lib.propeller;

import android.util.SparseArray;

/**
 * PropellerSDK notification types.
 * 
 */
public enum PropellerSDKNotificationType
{
    /**
     * Values are bit flags; ALL (0x0003) is the union of PUSH (0x0001) and LOCAL (0x0002).
     */
    NONE (0x0000),
    ALL (0x0003),
    PUSH (0x0001),
    LOCAL (0x0002);

    /**
     * Keys are the flag values, so findByValue resolves only exact values 0 to 3; other
     * combinations return null.
     */
    private static SparseArray<PropellerSDKNotificationType> mValueEnumMap =
            new SparseArray<PropellerSDKNotificationType>();

    static {
        for(PropellerSDKNotificationType type : PropellerSDKNotificationType.values())
            mValueEnumMap.put(type.value(), type);
    }

    private int mValue;

    private PropellerSDKNotificationType(int value)
    {
        mValue = value;
    }

    public int value()
    {
        return mValue;
    }

    /**
     * Return the enumeration item matching the specified value.
     * 
     * @param other the value to match
     * @return the enumeration item matching the specified value, or null
     */
    public static PropellerSDKNotificationType findByValue(int other) 
    {
        return mValueEnumMap.get(other);
    }
}
