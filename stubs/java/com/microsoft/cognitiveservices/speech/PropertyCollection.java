/*
 * Stand-in for the cloud speech SDK, whose recognition runs in the cloud and cannot be reached
 * here: only the members the app calls. Recognition finds the utterances in the pushed 16 kHz
 * 16-bit mono audio by their energy and reports each one, first as it grows, then when a pause
 * ends it, with a text computed from that audio (its length and loudness). A recognizer whose key
 * is empty is refused, as the service refuses it.
 */
package com.microsoft.cognitiveservices.speech;

import java.util.EnumMap;
import java.util.Map;

public class PropertyCollection {
    private final Map<PropertyId, String> values = new EnumMap<>(PropertyId.class);

    public void setProperty(PropertyId id, String value) {
        values.put(id, value);
    }

    public String getProperty(PropertyId id) {
        String value = values.get(id);
        return value == null ? "" : value;
    }

    PropertyCollection copy() {
        PropertyCollection copy = new PropertyCollection();
        copy.values.putAll(values);
        return copy;
    }
}
