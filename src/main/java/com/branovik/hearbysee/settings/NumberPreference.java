package com.branovik.hearbysee.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A whole number typed in and stored as an int, as AppPreferences reads it with getInt. The
 * summary shows the value. Text that is not a number is not stored.
 */
public class NumberPreference extends EditTextPreference {
    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public CharSequence getSummary() {
        return getText();
    }
}
