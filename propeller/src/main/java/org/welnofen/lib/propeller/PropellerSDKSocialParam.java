package org.welnofen.lib.propeller;

/**
 * Parameter keys of the page's social invite and share actions.
 */
enum PropellerSDKSocialParam {
    /**
     * The strings are the exact keys of a social action; the page must send these names.
     */
    SUBJECT("subject"),
    LONG_MESSAGE("longMessage"),
    SHORT_MESSAGE("shortMessage"),
    LINK_URL("linkUrl");

    private String mValue;

    private PropellerSDKSocialParam(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
