/*
 * Immutable pair of subscription key and service region taken from the recognizer's key string.
 */
package com.melsalio.cognitive.speech.service;

class Credentials {
    final String subscriptionKey;
    final String region;

    Credentials(String subscriptionKey, String region) {
        this.subscriptionKey = subscriptionKey;
        this.region = region;
    }
}
