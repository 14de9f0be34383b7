// Stand-in for the Google Mobile Ads (AdMob) SDK, which no registry serves here: there is no ad service, so no ad is ever loaded.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
