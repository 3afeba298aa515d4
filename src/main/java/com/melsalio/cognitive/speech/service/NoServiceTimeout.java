/*
 * Runnable posted to the main-thread handler: if a no-service broadcast is still marked as sent,
 * it clears the flag and broadcasts that service is back.
 */
package com.melsalio.cognitive.speech.service;

class NoServiceTimeout implements Runnable {
    final TranslationRecognizer parent;
    NoServiceTimeout(TranslationRecognizer parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (parent.noServiceSent) {
            parent.noServiceSent = false;
            parent.sendNoService(false);
        }
    }
}
