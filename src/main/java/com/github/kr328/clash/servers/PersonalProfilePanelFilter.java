package com.github.kr328.clash.servers;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public final class PersonalProfilePanelFilter implements InputFilter {
    private final EditText text;

    public PersonalProfilePanelFilter(EditText text) {
        this.text = text;
    }

    @Override
    public CharSequence filter(
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend
    ) {
        int length = dest.length() - (dend - dstart) + (end - start);
        boolean fits = length <= 7;
        if (!fits) {
            // reject the edit by keeping the replaced text
            text.setError("名字最多 7 个字");
            return dest.subSequence(dstart, dend);
        }
        text.setError(null);
        return null;
    }
}
