/*
 * Plain holder of public service URLs and an analytics id, each null until assigned.
 */
package org.welnofen.lib.propeller;

/**
 * Propeller SDK setup
 */
class PropellerSDKSetup {
    public String sdkUrl;
    public String welnofenAPIUrl;
    public String tournamentAPIUrl;
    public String challengeAPIUrl;
    public String analyticsId;
}
