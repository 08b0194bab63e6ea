/*
 * Returns false for null; otherwise returns whether the whole string matches Android's
 * EMAIL_ADDRESS pattern.
 */
package com.zalvilor.notifybox.common.utils;

import android.util.Patterns;

/**
 * Checks the form of an email address, such as name@example.com.
 */
public class EmailValidator {

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
