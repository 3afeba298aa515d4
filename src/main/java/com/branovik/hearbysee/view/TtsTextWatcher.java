package com.branovik.hearbysee.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * While text is typed the favourite button offers to keep it, and the common words are filtered
 * by it.
 */
class TtsTextWatcher implements TextWatcher {
    final NormalSeeView seeView;

    TtsTextWatcher(NormalSeeView seeView) {
        this.seeView = seeView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean empty = TextUtils.isEmpty(s.toString().trim());
        seeView.favoriteButton.setSelected(!empty);
        seeView.commonWords.filter(empty ? null : s);
    }
}
