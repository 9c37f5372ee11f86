// Stand-in for the banner ad SDK: the one size the app asks for.
package com.google.ads;

public class AdSize {

    /**
     * Holds no dimensions here, unlike the SDK's 320 by 50 dp banner.
     */
    public static final AdSize BANNER = new AdSize();
}
