/*
 * Withdraws a lost-service report: if the recognizer's canceled flag is still set when this runs,
 * clears it and calls sendNoService(false).
 */
package com.melsalio.cognitive.speech.service;

class CancelResetTask implements Runnable {
    final AzureSpeechRecognizer recognizer;

    CancelResetTask(AzureSpeechRecognizer recognizer) {
        this.recognizer = recognizer;
    }

    @Override
    public void run() {
        if (this.recognizer.canceled) {
            this.recognizer.canceled = false;
            this.recognizer.sendNoService(false);
        }
    }
}
