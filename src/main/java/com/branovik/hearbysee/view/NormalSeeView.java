/*
 * A RelativeLayout screen for two-way conversation: a status line, a terminal view of recognised
 * text, a text field that is spoken or translated, a list of common words, a hold-to-record audio
 * button and a gesture area. onFinishInflate looks up the child views and wires their listeners,
 * and refresh and showText dereference views found there, so they need inflation to have finished.
 * Typed text goes through an RxJava Single that translates on an io thread and passes the result
 * to TranslateObserver on the main thread; untranslated text is spoken and recorded through
 * submitSpoken. Gesture and speech-engine callbacks become numeric codes sent to the UIManager.
 */
package com.branovik.hearbysee.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.melsalio.azure.translationsdk.Translate;
import com.melsalio.azure.translationsdk.TranslationResult;
import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.R;
import com.branovik.hearbysee.SpeechManager;
import com.branovik.hearbysee.UIManager;
import com.branovik.hearbysee.c.EventRecord;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public class NormalSeeView extends RelativeLayout implements SeeCallbacks, GestureCallback {
    /**
     * Returns the view's bounds in screen coordinates for comparison with raw touch positions; a
     * 50 x 40 view located at (100, 200) gives (100, 200, 150, 240).
     */
    public static RectF getViewRect(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return new RectF(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
    }

    private TextView statusView;
    private NetworkSpeedView statusImage;
    private TerminalScreenView terminalView;
    private ImageButton inputSwitch;
    private Button audioInputButton;
    private AudioInputView audioInputView;
    private boolean recording;
    /**
     * Receives start, cancel and end of hold-to-record input; when null, recording only shows and
     * hides the overlay view.
     */
    private AudioInputListener audioInputListener;

    EditText ttsEditText;
    ImageButton favoriteButton;
    View commonWordsMask;
    CommonWordsView commonWords;

    private boolean showAsFloat;
    private View touchArea;
    /**
     * Set by the layout listener when this view is taller than two thirds of the screen.
     */
    private boolean touchAreaVisible;
    private int screenHeight;
    private boolean audioInputMode;
    View translationContainer;
    TextView translationText;
    Disposable subscription;
    /**
     * Set by refresh: true only when translation display is on and the text input and translation
     * languages differ.
     */
    boolean translating;

    public NormalSeeView(Context context) {
        this(context, null);
    }

    public NormalSeeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * The four-argument RelativeLayout constructor passes defStyleRes 0 and needs API 21 or later.
     */
    public NormalSeeView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle, 0);
    }

    /**
     * Forwards a status code to the UIManager if one exists; without one the code is dropped.
     */
    private void notifyUi(int status) {
        UIManager ui = UIManager.peekInstance();
        if (ui != null) {
            ui.sendTouchEvent(status);
        }
   }

    /**
     * In audio input mode the audio button replaces the text field, the favourite button and
     * the send button. Otherwise the text field is shown and focused.
     */
    private void updateInputMode() {
        inputSwitch.setImageResource(audioInputMode ? R.drawable.ic_input_method : R.drawable.ic_record);
        if (audioInputMode) {
            ttsEditText.setEnabled(false);
            ttsEditText.setVisibility(View.GONE);
            audioInputButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.GONE);
            findViewById(R.id.id_tts_send).setVisibility(View.GONE);
        }
        else {
            ttsEditText.setEnabled(true);
            ttsEditText.setVisibility(View.VISIBLE);
            ttsEditText.requestFocus();
            audioInputButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.VISIBLE);
            findViewById(R.id.id_tts_send).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        // Rereads the preferences on each call, the translation flag, touch-area setting and input
        // mode, then redraws the input row to match.
        Context context = getContext();
        if (AppPreferences.isDisplaysTranslation(context)
                && AppPreferences.getTextInputLanguage(context) != AppPreferences.getTextTranslationLanguage(context)) {
            translating = true;
        }
        else {
            translating = false;
        }
        int visible = View.GONE;
        if (AppPreferences.isTouchArea(context) && touchAreaVisible) {
            visible = View.VISIBLE;
        }
        if (touchArea.getVisibility() != visible) {
            touchArea.setVisibility(visible);
        }
        audioInputMode = AppPreferences.isHostAudioInputMode(getContext());
        updateInputMode();
    }

    @Override
    public void setStatus(int resId, int level) {
        if (statusImage != null) {
            // View.post queues the update on the UI thread; a missing status image means the
            // update is skipped.
            statusImage.post(() -> statusImage.showSpeed(resId, level));
        }
    }

    @Override
    public void showText(String str) {
        statusView.post(() -> statusView.setText(str));
    }

    @Override
    public void showResult(String recognised, String translated, String language) {
        if (terminalView != null ) {
            terminalView.post(() -> terminalView.addNotification(recognised, translated, language));
        }
    }

    @Override
    public void showRecognised(String text, boolean partial, boolean scroll) {
        if (terminalView != null ) {
            // The terminal receives the inverse of partial.
            terminalView.post(() -> terminalView.appendText(text, !partial, scroll));
        }
    }

    @Override
    public void setActive(boolean active) {
        if (terminalView != null) {
            // Called directly, not posted, so it runs on the caller's thread, as feedAudio and
            // clearScreen do.
            terminalView.startRecording(active);
        }
    }

    @Override
    public void feedAudio(byte[] audio, int offset, int length, int sampleRate) {
        if (terminalView != null) {
            terminalView.appendAudio(audio, offset, length, sampleRate);
        }
    }

    @Override
    public void clearScreen() {
        if (terminalView != null) {
            terminalView.stopRecording();
        }
    }

    /**
     * Null or empty input is ignored; otherwise the text and its translation, which may be null,
     * are saved with the current time, shown in the terminal and sent to the UIManager when one
     * exists.
     */
    public void submitText(String input, String translation) {
        if (TextUtils.isEmpty(input)) {
            return;
        }
        EventRecord.saveRecordWithAddressAndNote(System.currentTimeMillis(), false, input, translation);

        if (terminalView != null) {
            terminalView.post(() -> terminalView.addMessageWithSubtext(input, translation, false));
        }

        UIManager ui = UIManager.peekInstance();
        if (ui != null) {
            ui.sendTextMessage(input, translation);
        }
    }

    /**
     * For text that was spoken instead of translated, so no translation is stored.
     */
    public void submitSpoken(String input) {
        this.submitText(input, null);
    }

    @Override
    public boolean isShowing() {
        return true;
    }

    @Override
    public void hideAll() {

    }

    @Override
    public void onSpeechEngineStart() {
        notifyUi(3);
    }

    @Override
    public void onSpeechEngineStop() {
        notifyUi(12);
    }

    @Override
    public void onSpeechEngineError() {
        notifyUi(4);
    }

    @Override
    public void onSpeechEngineReady() {
        notifyUi(10);
    }

    @Override
    public void onSpeechEngineBusy() {
        notifyUi(5);
    }

    @Override
    public void onSpeechEngineIdle() {
        notifyUi(8);
    }

    @Override
    public void onSpeechEngineDone() {
        notifyUi(2);
    }

    @Override
    public void onSpeechEngineStarted() {
        notifyUi(1);
    }

    @Override
    public void onSpeechEngineStopping() {
        notifyUi(7);
    }

    @Override
    public void onSpeechEngineCancel() {
        notifyUi(11);
    }

    @Override
    public void onSpeechEngineFinish() {
        notifyUi(9);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after each layout pass; touchAreaVisible is true when height * 3 > screenHeight *
        // 2, so on a 1920 px screen 1300 px shows the area (3900 > 3840) and 1280 px does not. In
        // float mode the value is only recorded here and refresh applies it.
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            touchAreaVisible = getHeight() * 3 > screenHeight * 2;
            if (!showAsFloat) {
                    int visible = View.GONE;
                    if (AppPreferences.isTouchArea(getContext()) && touchAreaVisible) {
                        visible = View.VISIBLE;
                    }
                    if (touchArea.getVisibility() != visible) {
                        touchArea.setVisibility(visible);
                    }
            }
        });
        // Set before any layout pass, so the listener above always sees it.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        statusView = findViewById(R.id.status_view);
        terminalView = findViewById(R.id.recognised_result_view);

        commonWordsMask = findViewById(R.id.common_words_mask);
        // commonWords is looked up below but read only when the mask is clicked.
        commonWordsMask.setOnClickListener((view) -> {
            if (commonWords.isWordListShown()) {
                commonWords.hide();
                commonWordsMask.setVisibility(GONE);
            }
        });
        commonWords = findViewById(R.id.common_words);
        // During inflation showAsFloat is still false; setShowAsFloat passes the real value on
        // afterwards.
        commonWords.setDisableDelete(showAsFloat);

        touchArea = findViewById(R.id.touch_area_container);
        // No layout has happened yet, so touchAreaVisible is false and the area starts hidden.
        touchArea.setVisibility(touchAreaVisible ? View.VISIBLE : View.GONE);

        translationContainer = findViewById(R.id.translation_container);
        translationText = findViewById(R.id.text_translation_text);

        audioInputMode = AppPreferences.isHostAudioInputMode(getContext());
        audioInputView = findViewById(R.id.audio_input_view);
        inputSwitch = findViewById(R.id.id_input_switch);
        // The switch works only with the default speech engine and when the speech languages
        // differ; otherwise a toast is shown and the mode stays. A successful toggle is saved to
        // preferences and the row redrawn.
        inputSwitch.setOnClickListener((view) -> {
            if (!AppPreferences.isDefaultSpeechEngine(getContext())) {
                Toast.makeText(getContext(), R.string.speech_engine_not_support, Toast.LENGTH_SHORT).show();
            }
            else if (!AppPreferences.isSpeechLanguageDifferent(getContext())) {
                Toast.makeText(getContext(), R.string.available_at_translation, Toast.LENGTH_SHORT).show();
            }
            else {
                audioInputMode = !audioInputMode;
                AppPreferences.setHostAudioInputMode(getContext(), audioInputMode);
                updateInputMode();
            }
        });
        audioInputButton = findViewById(R.id.audio_input_button);
        audioInputButton.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                // While recording, leaving the button's screen rect sets the overlay's will-cancel
                // state and coming back clears it.
                case MotionEvent.ACTION_MOVE: {
                    if (recording) {
                        float x = event.getRawX(), y = event.getRawY();
                        if (NormalSeeView.getViewRect(view).contains(x, y)) {
                            audioInputView.setWillCancel(false);
                        }
                        else {
                            audioInputView.setWillCancel(true);
                        }
                    }
                }

                break;
                case MotionEvent.ACTION_DOWN: {
                    // With the default engine, a config that is empty or lacks " = " blocks
                    // recording; the event is still consumed.
                    String config = AppPreferences.getAzureSpeechConfig(getContext());
                    if ((TextUtils.isEmpty(config) || !config.contains(" = "))
                        && AppPreferences.isDefaultSpeechEngine(getContext())) {
                        Toast.makeText(getContext(), getResources().getString(R.string.hint_unuse_service), Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Repeated DOWN events while recording do not restart it.
                    if (!recording) {
                        recording = true;
                        audioInputView.setVisibility(VISIBLE);
                        if (audioInputListener != null) {
                            audioInputListener.onAudioInputStart(audioInputView);
                        }
                    }

                    audioInputButton.setPressed(true);
                }

                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:{
                    // On release, the listener's cancel or end callback is chosen by whether the
                    // raw point lies within the button's screen rect; the overlay is then reset
                    // and hidden.
                    if (recording) {
                        if (audioInputListener != null) {
                            float x = event.getRawX(), y = event.getRawY();
                            if (NormalSeeView.getViewRect(view).contains(x, y)) {
                                audioInputListener.onAudioInputCancel();
                            } else {
                                audioInputListener.onAudioInputEnd();
                            }
                        }
                        recording = false;
                        audioInputView.setWillCancel(false);
                        audioInputView.setVisibility(GONE);
                    }
                    audioInputButton.setPressed(false);
                }

                break;
                default:break;
            }
            return true;
        });

        ttsEditText = findViewById(R.id.tts_edit_text);
        ttsEditText.addTextChangedListener(new TtsTextWatcher(this));

        GestureView gestureView = findViewById(R.id.gesture_view);
        gestureView.setListener(this);

        findViewById(R.id.id_tts_send).setOnClickListener((view) -> {
            String text = ttsEditText.getText().toString().trim();
            // Same config check as the audio button; it returns before the field is cleared, so on
            // failure the typed text stays.
            String config = AppPreferences.getAzureSpeechConfig(getContext());
            if ((TextUtils.isEmpty(config) || !config.contains(" = "))
                    && AppPreferences.isDefaultSpeechEngine(getContext())) {
                Toast.makeText(getContext(), getResources().getString(R.string.hint_unuse_service), Toast.LENGTH_LONG).show();
                return;
            }
            if (!TextUtils.isEmpty(text)) {
                // Differing input and translation languages send the text for translation; equal
                // ones speak it and record it without translation. Whitespace-only text is
                // skipped, but the field is still cleared.
                if (AppPreferences.getTextInputLanguage(getContext()) !=
                        AppPreferences.getTextTranslationLanguage(getContext()) ) {
                    // The request runs on an io scheduler thread, and the observer, given the
                    // original text, is called on the main thread.
                    Single.create((SingleOnSubscribe<String>) emitter -> {
                        // Emission is skipped whenever emitter.isDisposed() reports true, both before the
                        // request and after it.
                        if (emitter.isDisposed()) {
                            return;
                        }
                        // The target is the code the preferences map the translation language to.
                        String target = AppPreferences.getSupportedLanguageCode(getContext(), AppPreferences.getTextTranslationLanguage(getContext()));
                        try {
                            String response = Translate.translate(text, target);
                            // All translations of all results are joined with newlines: two
                            // results carrying "Hola" and "Mundo" give "Hola\nMundo"; a null
                            // response gives an empty string.
                            StringBuilder translated = new StringBuilder();
                            if (response != null) {
                                List<TranslationResult> results = TranslationResult.parse(response);
                                if (results != null && results.size() > 0) {
                                    for (TranslationResult result : results) {
                                        if(result != null && result.translations != null && result.translations.size() > 0) {
                                            for (TranslationResult.Translation trans : result.translations) {
                                                String str = trans.text;
                                                if (translated.length() > 0) {
                                                    translated.append("\n");
                                                }
                                                translated.append(str);
                                            }
                                        }
                                    }
                                }
                            }
                            if (!emitter.isDisposed()) {
                                emitter.onSuccess(translated.toString());
                            }
                        }
                        catch (Exception e) {
                            // Any exception from the request or from parsing goes to onError.
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new TranslateObserver(this, text));
                }
                else {
                    SpeechManager.speak(text);
                    this.submitSpoken(text);
                }
            }
            ttsEditText.setText("");
        });

        commonWords.setOnItemClickListener((adapterView, view, index, id) -> {
            // Without a SpeechManager instance a common word is not spoken; otherwise the trimmed
            // word is spoken and recorded, and the field is cleared.
            if (SpeechManager.getInstance() == null) {
                Toast.makeText(getContext(), getResources().getString(R.string.hint_unuse_service), Toast.LENGTH_LONG).show();
            }
            else {
                String text = this.commonWords.getWord(index).trim();
                if (!TextUtils.isEmpty(text)) {
                    SpeechManager.speak(text);
                    this.submitSpoken(text);
                }
                ttsEditText.setText("");
            }
        });

        favoriteButton = findViewById(R.id.id_tts_favorite);
        favoriteButton.setOnClickListener((view) -> {
            // In the selected state the button saves the field's text as a common word; otherwise
            // it toggles the list together with its mask.
            if (favoriteButton.isSelected()) {
                commonWords.addWord(ttsEditText.getText().toString());
            }
            else if (commonWords.isWordListShown()) {
                commonWords.hide();
                commonWordsMask.setVisibility(GONE);
            }
            else {
                commonWords.show();
                commonWordsMask.setVisibility(VISIBLE);
            }
        });

        // Applies the mode read from preferences above.
        updateInputMode();
    }

    @Override
    public void onTranslateDone() {
        notifyUi(6);
    }

    public void clearTerminal() {
        if (terminalView != null) {
            terminalView.resetWave();
        }
    }

    public void clearCommonWords() {
        commonWords.filter(null);
    }

    public void setAudioInputListener(AudioInputListener listener) {
        this.audioInputListener = listener;
    }

    /**
     * commonWords is null until inflation has finished, hence the check.
     */
    public void setShowAsFloat(boolean showAsFloat) {
        this.showAsFloat = showAsFloat;
        if (commonWords != null) {
            commonWords.setDisableDelete(this.showAsFloat);
        }
    }

    public void setStatusImageView(NetworkSpeedView networkSpeedView) {
        this.statusImage = networkSpeedView;
    }

    public interface AudioInputListener {
        void onAudioInputStart(AudioInputView view);
        void onAudioInputCancel();
        void onAudioInputEnd();
    }
}
