package com.branovik.hearbysee.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A whole number typed in and stored as an int, as AppPreferences reads it with getInt. Text that
 * is not a whole number is refused, and the stored number stays.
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
        return persistInt(Integer.parseInt(value));
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        try {
            Integer.parseInt((String) newValue);
        } catch (NumberFormatException e) {
            return false;
        }
        return super.callChangeListener(newValue);
    }
}
