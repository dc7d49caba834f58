/*
 * Maps overlay button kinds to lowercase string values and back; a static map filled once when the
 * enum loads lets findByValue turn a string into its constant.
 */
package org.welnofen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * Overlay button types
 */
enum PropellerSDKOverlayButton {
    NONE("none"),
    BACK("back"),
    DISMISS("dismiss");

    private static Map<String, PropellerSDKOverlayButton> mValueEnumMap = new HashMap<String, PropellerSDKOverlayButton>();

    static {
        for (PropellerSDKOverlayButton button : PropellerSDKOverlayButton.values()) {
            mValueEnumMap.put(button.value(), button);
        }
    }

    PropellerSDKOverlayButton(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Exact, case-sensitive lookup that returns null for any unlisted string, e.g. "Back".
     */
    public static PropellerSDKOverlayButton findByValue(String value) {
        return mValueEnumMap.get(value);
    }

    private String mValue;
}
