/*
 * Stand-in for the MMSC's phone number formatter, handing on to libphonenumber.
 */
package com.nextenso.utils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class MMSCPhoneNumberFormat {
    public static String toInternational(String isoCountry, String number) {
        return PhoneNumberFormat.toInternational(isoCountry, number);
    }

    /**
     * Returns the national number, or null when the number can't be read.
     */
    public static String toRawNumber(String isoCountry, String number) {
        PhoneNumber parsed = PhoneNumberFormat.parse(isoCountry, number);
        return parsed == null ? null : PhoneNumberUtil.getInstance().getNationalSignificantNumber(parsed);
    }
}
