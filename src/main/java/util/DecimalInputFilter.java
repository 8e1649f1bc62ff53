package util;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets a text box hold only a number with at most the given count of decimals. */
public class DecimalInputFilter implements InputFilter {
    private final int digits;

    public DecimalInputFilter(int digits) {
        this.digits = digits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
            + dest.subSequence(dend, dest.length());
        return result.matches("\\d*(\\.\\d{0," + digits + "})?") ? null : "";
    }
}
