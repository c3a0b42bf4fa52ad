package com.jalribex.lib_project;

import android.util.Patterns;

/** Input checks: the int ones return 1 when the text is valid. */
public class Validator {

    /** 1 when there is text, 0 when it is blank, -1 when null. */
    public static int checkForText(String text) {
        if (text == null) {
            return -1;
        }
        return text.trim().length() > 0 ? 1 : 0;
    }

    /** 1 valid, 0 malformed, -2 blank, -1 null. */
    public static int validateEmail(String email) {
        if (email == null) {
            return -1;
        }
        String s = email.trim();
        if (s.length() == 0) {
            return -2;
        }
        return Patterns.EMAIL_ADDRESS.matcher(s).matches() ? 1 : 0;
    }

    /** 1 for a ten-digit number; 0 wrong length, -3 not digits, -2 blank, -1 null. */
    public static int validatePhoneNumber(String number) {
        if (number == null) {
            return -1;
        }
        String s = number.trim();
        if (s.length() == 0) {
            return -2;
        }
        if (!s.matches("[0-9]+")) {
            return -3;
        }
        return s.length() == 10 ? 1 : 0;
    }

    /** True when the text is NOT made of letters and digits only (i.e. it fails the check). */
    public static boolean alfaNumericTextValidation(String text) {
        return text == null || !text.matches("[A-Za-z0-9]+");
    }
}
