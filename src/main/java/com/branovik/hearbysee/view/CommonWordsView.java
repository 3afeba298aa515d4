/*
 * Keeps an in-memory list of words for one language, loaded from Realm records whose content field
 * holds the language code, plus an adapter showing the part of that list that matches the current
 * filter. The list loads lazily: show reloads it when the text-input language has changed, and
 * filter and addWord load it on first use. Additions and long-press deletions are written to Realm
 * inside a transaction, then the in-memory list is updated and filtered again.
 */
package com.branovik.hearbysee.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.RealmManager;
import com.branovik.hearbysee.c.NamedTimestamp;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * The common words of the text input language, as RealmManager seeded them and the user added
 * them. Shown above the input bar; a long press deletes a word unless deleting is disabled.
 */
public class CommonWordsView extends ListView {
    /**
     * The full list for the loaded language; the adapter holds only the filtered part of it.
     */
    private final List<String> words = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private boolean disableDelete;
    /**
     * The language code the words were loaded for, null until the first load.
     */
    private String locale;

    public CommonWordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter is given its own list, so adapter.clear never empties words.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        setAdapter(adapter);
        setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning false leaves the long press unhandled.
            if (disableDelete) {
                return false;
            }
            // position indexes the filtered adapter, not words, so getWord is used to find the
            // text.
            deleteWord(getWord(position));
            return true;
        });
    }

    private String currentLocale() {
        Context context = getContext();
        // Maps the chosen input language to a supported code, which is also the value kept in each
        // word's content field.
        return AppPreferences.getSupportedLanguageCode(context, AppPreferences.getTextInputLanguage(context));
    }

    private void load() {
        locale = currentLocale();
        // The list is cleared first. With no Realm it stays empty, but locale is still set, so no
        // reload happens until the language changes.
        words.clear();
        Realm realm = RealmManager.getRealm();
        if (realm != null) {
            for (NamedTimestamp word : realm.where(NamedTimestamp.class).equalTo("content", locale).findAll()) {
                words.add(word.getName());
            }
        }
    }

    public boolean isWordListShown() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Reloads only when the language has changed since the last load, then drops any filter so
        // the full list shows.
        if (!currentLocale().equals(locale)) {
            load();
        }
        filter(null);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setDisableDelete(boolean disableDelete) {
        this.disableDelete = disableDelete;
    }

    public String getWord(int position) {
        return adapter.getItem(position);
    }

    public void addWord(String word) {
        // Empty text and words already in the list are ignored, so a loaded language gets no
        // repeated records.
        if (TextUtils.isEmpty(word) || words.contains(word)) {
            return;
        }
        if (locale == null) {
            load();
        }
        // Each record holds the word, the time it was added in milliseconds and the language code.
        NamedTimestamp item = new NamedTimestamp();
        item.updateName(word);
        item.updateTimestamp(System.currentTimeMillis());
        item.updateContent(locale);
        Realm realm = RealmManager.getRealm();
        realm.beginTransaction();
        realm.copyToRealm(item);
        realm.commitTransaction();
        words.add(word);
        filter(null);
    }

    private void deleteWord(String word) {
        Realm realm = RealmManager.getRealm();
        realm.beginTransaction();
        // Deletes every record with this word in the current language, so any repeats go too.
        realm.where(NamedTimestamp.class).equalTo("content", locale).equalTo("name", word).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // List.remove drops only the first equal entry.
        words.remove(word);
        filter(null);
    }

    /** Shows the words that contain the text, or all of them for null. */
    public void filter(CharSequence text) {
        if (locale == null) {
            load();
        }
        adapter.clear();
        for (String word : words) {
            // The match is a case-sensitive substring test: "ell" matches "hello" but "Hel" does
            // not.
            if (text == null || word.contains(text)) {
                adapter.add(word);
            }
        }
    }
}
