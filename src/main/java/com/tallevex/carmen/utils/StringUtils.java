package com.tallevex.carmen.utils;

import java.util.Locale;

/**
 * Text helpers for names shown in the UI. A school channel is owned by a country's account, named
 * after the country ("romania", "united_states") or its ISO code ("ro").
 */
public class StringUtils {

    /**
     * "united_states" gives "United States".
     */
    public static String capitalizeSchoolCountryOwner(String owner) {
        if (owner == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (String word : owner.replace('_', ' ').trim().split("\\s+")) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(uppercaseFirstCharacter(word.toLowerCase(Locale.US)));
        }
        return result.toString();
    }

    /**
     * The flag of the owner's country ("ro" or "romania" gives the Romanian flag), or "" when the
     * owner names no country.
     */
    public static String getEmojiForCountry(String owner) {
        if (owner == null) {
            return "";
        }
        String name = owner.replace('_', ' ').trim();
        String isoCode = null;
        if (name.length() == 2) {
            isoCode = name.toUpperCase(Locale.US);
        } else {
            for (String code : Locale.getISOCountries()) {
                if (new Locale("", code).getDisplayCountry(Locale.US).equalsIgnoreCase(name)) {
                    isoCode = code;
                    break;
                }
            }
        }
        if (isoCode == null || !isoCode.matches("[A-Z]{2}")) {
            return "";
        }
        // A flag is the pair of regional indicator symbols for the two letters.
        StringBuilder flag = new StringBuilder();
        for (char letter : isoCode.toCharArray()) {
            flag.appendCodePoint(0x1F1E6 + letter - 'A');
        }
        return flag.toString();
    }

    public static String uppercaseFirstCharacter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }
}
