// Stand-in for Google's ads SDK (not served by any registry here): the key of AdMob's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
