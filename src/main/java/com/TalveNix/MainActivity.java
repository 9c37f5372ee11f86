/*
 * Computes one static flag: whether the default locale's country code is in a fixed list of
 * two-letter European country codes.
 */
package com.TalveNix;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds where the device's region asks for GDPR consent: the EEA and the UK.
 */
public class MainActivity {

    private static final List<String> EEA_UK = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "GB");

    /**
     * Evaluated once, when the class is loaded, so later locale changes are not seen; it is not
     * final, and the tests reassign it.
     */
    public static boolean eu_location = EEA_UK.contains(Locale.getDefault().getCountry());
}
