package com.valnovik.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only when the resulting text is digits with at most one decimal point and at
 * most the given number of digits after it ("12", "12.", "12.5", "12.55" with 2).
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsAfterPoint) {
        mPattern = Pattern.compile("[0-9]*(\\.[0-9]{0," + digitsAfterPoint + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return mPattern.matcher(result).matches() ? null : "";
    }
}
