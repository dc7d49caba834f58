/*
 * Maps overlay button positions to lowercase string values and back, using a static map built at
 * enum load so findByValue resolves a string in one lookup.
 */
package org.welnofen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * Overlay button position
 */
enum PropellerSDKOverlayButtonPosition {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private static Map<String, PropellerSDKOverlayButtonPosition> mValueEnumMap = new HashMap<String, PropellerSDKOverlayButtonPosition>();

    static {
        // Runs after every constant is constructed, so value() already holds its string; distinct
        // values keep entries from overwriting one another.
        for (PropellerSDKOverlayButtonPosition position : PropellerSDKOverlayButtonPosition.values()) {
            mValueEnumMap.put(position.value(), position);
        }
    }

    PropellerSDKOverlayButtonPosition(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static PropellerSDKOverlayButtonPosition findByValue(String value) {
        return mValueEnumMap.get(value);
    }

    private String mValue;
}
