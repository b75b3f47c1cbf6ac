// Stand-in for the ads SDK (not served here): no ad network is reached and every load reports no ad. See README.md.
package com.google.ads.mediation.admob;

/**
 * Names the network whose extras an AdRequest carries.
 */
public final class AdMobAdapter {
}
