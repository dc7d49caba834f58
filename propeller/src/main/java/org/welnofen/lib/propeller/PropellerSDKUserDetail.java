package org.welnofen.lib.propeller;

/**
 * Keys of the stored user details; they are the user fields of the service's login answer.
 */
enum PropellerSDKUserDetail {
    /**
     * Each value is also the Bundle key the details are stored and read under, so renaming one
     * hides stored values.
     */
    ID("id"),
    TOKEN("token"),
    TYPE("userType"),
    ANALYTICS_ID("analyticsId"),
    START_DATE("createdAt"),
    AGE("daysSinceCreated"),
    COUNTRY("countryCode"),
    TESTING_GROUP("testingGroup"),
    ANALYTICS_DIVISOR("analyticsDivisor");

    private String mValue;

    private PropellerSDKUserDetail(final String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
