package com.cylanix.tookbook.library.util;

import com.cylanix.tookbook.library.Config;

/**
 * Checks of what the user typed, with the limits of Config, before anything is sent to the server.
 */
public class ValidationHelper {

    /**
     * Only digits, MSISDN_LENGTH_MIN to MSISDN_LENGTH_MAX of them, starting with
     * MSISDN_REQUIRED_PREFIX. For example "385911234567" is valid, "0911234567" is not.
     */
    public static boolean isValidMsisdn(String msisdn) {
        return msisdn != null && msisdn.startsWith(Config.MSISDN_REQUIRED_PREFIX)
                && msisdn.matches("\\d{" + Config.MSISDN_LENGTH_MIN + "," + Config.MSISDN_LENGTH_MAX + "}");
    }

    /**
     * VOUCHER_MIN_LENGHT to VOUCHER_MAX_LENGHT characters without spaces.
     */
    public static boolean isValidVoucher(String voucher) {
        return voucher != null
                && voucher.matches("\\S{" + Config.VOUCHER_MIN_LENGHT + "," + Config.VOUCHER_MAX_LENGHT + "}");
    }
}
