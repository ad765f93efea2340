/*
 * Wraps libphonenumber for formatting, validation and dial-prefix lookup. Input is parsed with the
 * device locale's country as the default region, so a number without a leading + is read as a
 * national number of that region. Failures are logged through Logr and fall back: the input
 * unchanged, false, or null.
 */
package de.norrebex.joinr.utils;

import android.support.annotation.Nullable;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberUtils {

    public static String getFormattedPhoneNumberInternational(String phoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        String formattedPhoneNumber;
        try {
            Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber, Locale.getDefault().getCountry());
            formattedPhoneNumber = phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            Logr.e("PHONE_NUMBER", e.getLocalizedMessage());
            // On a parse failure the raw input is returned, so callers always get displayable
            // text; a null input comes back as null.
            formattedPhoneNumber = phoneNumber;
        }

        return formattedPhoneNumber;
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        boolean isValid;
        try {
            Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber, Locale.getDefault().getCountry());
            // Parsing only checks the shape of the input; isValidNumber additionally checks the
            // number against the region's numbering rules.
            isValid = phoneNumberUtil.isValidNumber(phone);
        } catch (Exception e) {
            Logr.e("PHONE_NUMBER", e.getLocalizedMessage());
            isValid = false;
        }

        return isValid;
    }

    @Nullable
    public static String getDefaultCountryCode() {
        String code = null;

        try {
            code = getLocaleCountryCode(Locale.getDefault());
        } catch (Exception e) {
            // Do nothing for now
        }

        return code;
    }

    public static String getLocaleCountryCode(Locale locale) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        String countryCode;
        try {
            // Example: Locale.GERMANY gives "+49" and Locale.US gives "+1". A locale with an empty
            // or unknown country makes the library return 0, which gives "+0" rather than null.
            countryCode = "+" + phoneNumberUtil.getCountryCodeForRegion(locale.getCountry());
        } catch (Exception e) {
            Logr.e("PHONE_NUMBER", e.getLocalizedMessage());
            countryCode = null;
        }

        return countryCode;
    }

}
