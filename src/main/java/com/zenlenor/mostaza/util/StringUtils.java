/*
 * Text checks: blank text counts as empty after trimming, and email validity uses Android's
 * EMAIL_ADDRESS pattern.
 */
package com.zenlenor.mostaza.util;

import android.util.Patterns;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean emailIsNotValid(String email) {
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
