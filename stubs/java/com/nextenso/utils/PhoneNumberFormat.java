/*
 * Stand-in for the gateway platform's phone number formatter, handing on to libphonenumber.
 */
package com.nextenso.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class PhoneNumberFormat {
    /**
     * Returns "+", the country code and the national number, or null when the number can't be
     * read as a possible number of isoCountry.
     */
    public static String toInternational(String isoCountry, String number) {
        PhoneNumber parsed = parse(isoCountry, number);
        return parsed == null ? null
                : PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    static PhoneNumber parse(String isoCountry, String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber parsed = util.parse(number, isoCountry);
            return util.isPossibleNumber(parsed) ? parsed : null;
        } catch (NumberParseException e) {
            return null;
        }
    }
}
