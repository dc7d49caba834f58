/*
 * Large resource variant that forwards the display size to the base constructor and suggests fixed
 * content dimensions.
 */
package org.welnofen.lib.propeller;

class PropellerSDKResourcesLarge extends PropellerSDKResources {

    // attributes

    public static final int CONTENT_SIZE_LONG = 1280;
    public static final int CONTENT_SIZE_SHORT = 800;

    protected PropellerSDKResourcesLarge(int displayWidth, int displayHeight) {
        super(displayWidth, displayHeight);
    }

    /**
     * Returns the constant whatever the display size; no scaling is applied here.
     */
    protected int getSuggestedLongContentDimension() {
        return CONTENT_SIZE_LONG;
    }

    protected int getSuggestedShortContentDimension() {
        return CONTENT_SIZE_SHORT;
    }
}
