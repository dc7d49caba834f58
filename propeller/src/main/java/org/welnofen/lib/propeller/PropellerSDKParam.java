/*
 * Maps each constant to the parameter key that value() returns, so code refers to the constant
 * while the exact key text lives in one place. Several keys differ from their constant's name:
 * SOUND_ID reads "id", WEBSITE "url", and REQUEST_GARBAGE_COLLECTION "requestGC".
 */
package org.welnofen.lib.propeller;

/**
 * Parameter keys of the page's protocol actions and of the SDK's server URL.
 */
enum PropellerSDKParam {
    SDK_ACTION("action"),
    GAME_ID("gameId"),
    SCREEN_DIMENSION_1("screenDimension1"),
    SCREEN_DIMENSION_2("screenDimension2"),
    ORIENTATION("orientation"),
    CACHE_BUST("cacheBust"),
    WIDTH("width"),
    HEIGHT("height"),
    SCALE("scale"),
    AMOUNT("amount"),
    SOUND_ID("id"),
    WHITELIST("whitelist"),
    WEBSITE("url"),
    EMAIL_TARGET("target"),
    EMAIL_SUBJECT("subject"),
    EMAIL_BODY("body"),
    MESSAGE("message"),
    CALLBACK("callback"),
    ENABLE("enable"),
    REQUEST_GARBAGE_COLLECTION("requestGC"),
    MY_TURN("myTurn"),
    STATUS("status"),
    SCORE("score"),
    ALLOW_CACHE("allowCache");

    /**
     * Set once by the constructor and never changed.
     */
    private String mValue;

    private PropellerSDKParam(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
