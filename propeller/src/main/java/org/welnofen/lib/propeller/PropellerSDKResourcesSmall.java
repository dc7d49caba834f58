/*
 * Small resource variant that forwards the display size to the base constructor and suggests fixed
 * 480 by 320 content dimensions.
 */
package org.welnofen.lib.propeller;

class PropellerSDKResourcesSmall extends PropellerSDKResources {

    // attributes

    public static final int CONTENT_SIZE_LONG = 480;
    public static final int CONTENT_SIZE_SHORT = 320;

    protected PropellerSDKResourcesSmall(int displayWidth, int displayHeight) {
        super(displayWidth, displayHeight);
    }

    protected int getSuggestedLongContentDimension() {
        return CONTENT_SIZE_LONG;
    }

    /**
     * The short side suggestion stays 320 whatever display size was given to the constructor.
     */
    protected int getSuggestedShortContentDimension() {
        return CONTENT_SIZE_SHORT;
    }
}
