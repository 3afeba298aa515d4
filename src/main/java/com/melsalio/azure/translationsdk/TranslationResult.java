/*
 * Turns a translation response, a JSON array of result objects, into a list of TranslationResult,
 * each with an optional detected language and an optional list of translations. Parsing is
 * lenient: absent keys leave fields null or zero, and malformed JSON stops the parse and returns
 * the results collected so far.
 */
package com.melsalio.azure.translationsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析Azure Translate结果
 */
public class TranslationResult {
    /**
     * Null when the response object has no detectedLanguage key.
     */
    public DetectedLanguage detectedLanguage;
    /**
     * Null, not empty, when the translations key is absent.
     */
    public List<Translation> translations;

    /**
     * The language detected for the given text.
     */
    public static class DetectedLanguage {
        public String language;
        public float score;
    }

    public static class Translation {
        public String targetLanguage;
        public String text;
    }

    public static List<TranslationResult> parse(String result) {
        List<TranslationResult> translationResults = new ArrayList<>();
        // A null input gives an empty list, never null.
        if (result == null) {
            return translationResults;
        }

        try {
            JSONArray array = new JSONArray(result);
            // Example: [{"translations":[{"to":"fr","text":"Bonjour"}]}] gives one result whose
            // detectedLanguage is null and whose list holds one Translation with targetLanguage fr
            // and text Bonjour.
            for (int i = 0; i < array.length(); i++) {
                JSONObject translationResultJson = array.getJSONObject(i);
                TranslationResult translationResult = new TranslationResult();

                if (translationResultJson.has("detectedLanguage")) {
                    translationResult.detectedLanguage = new DetectedLanguage();
                    // has() only checks the key; getJSONObject still throws if the value is not an
                    // object, and that ends the whole parse.
                    JSONObject langJSON = translationResultJson.getJSONObject("detectedLanguage");
                    if (langJSON.has("language")) translationResult.detectedLanguage.language = langJSON.optString("language");
                    // The double score is narrowed to float; a missing score stays 0.
                    if (langJSON.has("score")) translationResult.detectedLanguage.score = (float)langJSON.optDouble("score");
                }

                if (translationResultJson.has("translations")) {
                    translationResult.translations = new ArrayList<>();
                    JSONArray translationsJSON = translationResultJson.getJSONArray("translations");
                    for (int j = 0; j < translationsJSON.length(); j++) {
                        Translation translation = new Translation();
                        JSONObject translationJSON = translationsJSON.getJSONObject(j);
                        if (translationJSON.has("to")) translation.targetLanguage = translationJSON.optString("to");
                        if (translationJSON.has("text")) translation.text = translationJSON.optString("text");
                        translationResult.translations.add(translation);
                    }
                }
                translationResults.add(translationResult);
            }
        } catch (JSONException ignored) {

        }
        // On a JSONException, results added before the failing element are kept, and the failing
        // element itself is dropped because it is added only at the end of its loop pass.
        return translationResults;
    }
}
