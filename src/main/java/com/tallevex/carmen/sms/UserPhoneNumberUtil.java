package com.tallevex.carmen.sms;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tallevex.carmen.utils.Log;

import java.util.HashSet;

/**
 * This class handles the phone numbers verification w.r.t. the region that the phone number
 * belongs to.
 * 
 */
public class UserPhoneNumberUtil {

    private static final String TAG = UserPhoneNumberUtil.class.getSimpleName();

    /**
     * PhoneNumberUtil.getInstance() returns one shared library instance, so keeping it here costs
     * nothing per object.
     */
    private final PhoneNumberUtil phoneUtil;



    public UserPhoneNumberUtil(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneUtil = PhoneNumberUtil.getInstance();
    }

    /**
     * A new set is built on each call. Matching is an exact string compare, so a number is
     * recognised only in this same "+" form with no spaces or separators.
     */
    private HashSet<String> getTestersPhoneNumbers() {
        HashSet<String> testerPhoneNumbers = new HashSet<String>();
        testerPhoneNumbers.add("+12025550101");
        testerPhoneNumbers.add("+12025550102");
        testerPhoneNumbers.add("+12025550103");
        testerPhoneNumbers.add("+12025550104");
        testerPhoneNumbers.add("+12025550105");
        testerPhoneNumbers.add("+12025550106");
        return testerPhoneNumbers;
    }

    /**
     * Extract the country code from the phone number itself given that the number is verified.
     * <p>
     * That is, having the verified phone number mean, the phone number is parsed and its
     * corresponding country code is returned. The country code is the two-letter region code (e.g.
     * "NL") from the ISO 3166-1 two-letter country code that indicates the country or region where
     * the number is from in the description file.
     * 
     * @param phoneNumber the phone number string from which the country code is extracted
     *        from.
     * 
     * @return a string containing the two-letter region code (e.g. "NL") from the ISO 3166-1
     *         two-letter country code that indicates the country or region where the number is from
     *         in the description file. If the number is a test number from the hard coded list,
     *         will be forced to have country code as "US". Or <code>null</code> if could not be
     *         determined!
     */
    public String getCountryCodeFromVerifiedPhoneNumber(String phoneNumber) {
        String countryCode = null;
        // Only international "+" numbers are handled. Null or any other form returns null without
        // parsing.
        if ((phoneNumber != null) && (phoneNumber.startsWith("+"))) {
            try {
                // here the phone number is hard coded check from the test users
                // and makes sure in that case phone number to belong to
                // the US region.
                HashSet<String> testPhoneNumbers = getTestersPhoneNumbers();
                if (testPhoneNumbers.contains(phoneNumber)) {
                    Log.d(TAG, "IS A TEST USER -> SET COUNTRY CODE AS US");
                    countryCode = "US";
                } else {

                    // With an empty default region, the library can take the country only from the
                    // leading "+". That is why the check above is required: without "+", parse
                    // throws and the result stays null.
                    Phonenumber.PhoneNumber pn = phoneUtil.parse(phoneNumber, "");
                    // This can still be null when no region matches the parsed number.
                    countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(pn);
                }
            } catch (NumberParseException e) {
                // if some exception occurred, assign null to the country code
                // for the safety of the further algorithm.
                Log.e(TAG, "NumberParseException was thrown: " + e.toString());
            }
        }
        return countryCode;
    }

}
