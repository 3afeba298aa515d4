package com.branovik.hearbysee.view;

import android.widget.Toast;

import com.branovik.hearbysee.R;
import com.branovik.hearbysee.SpeechManager;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Receives the translation of a typed text on the main thread: the original is shown and kept
 * with its translation, and the translation is spoken.
 */
class TranslateObserver implements SingleObserver<String> {
    final NormalSeeView seeView;
    final String original;

    TranslateObserver(NormalSeeView seeView, String original) {
        this.seeView = seeView;
        this.original = original;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        seeView.subscription = disposable;
    }

    @Override
    public void onSuccess(String translated) {
        seeView.subscription = null;
        seeView.submitText(original, translated);
        SpeechManager.speak(translated);
        seeView.onTranslateDone();
    }

    @Override
    public void onError(Throwable e) {
        seeView.subscription = null;
        Toast.makeText(seeView.getContext(), R.string.hint_request_fail, Toast.LENGTH_SHORT).show();
    }
}
