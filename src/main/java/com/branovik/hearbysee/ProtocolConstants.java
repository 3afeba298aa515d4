/*
 * Defines MessageKind, a record with nine scalar fields, plus two enums for its type and engine
 * codes, a builder, and hand-written encoding to and from the protocol buffers wire format.
 * Records come from newBuilder or toBuilder, which wrap a private instance that the builder's
 * setters change in place; build hands out a separate copy. toByteArray first sums each field's
 * encoded size, allocates exactly that many bytes and writes only the fields that differ from zero
 * or the empty string. parseFrom reads tags until the input ends, fills the same fields and skips
 * field numbers it does not know.
 */
package com.branovik.hearbysee;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * The usage record kept by AudioLogger, in the protocol buffers wire format:
 * type = 1, engine = 2, timestamp = 3, source_language = 4, target_language = 5, duration = 6,
 * text = 7, extra_text = 8, end_offset = 9.
 */
public final class ProtocolConstants {
    /**
     * Private, so the outer class only serves as a holder for the nested types.
     */
    private ProtocolConstants() {
    }

    public static final class MessageKind {
        /**
         * TYPE_STT_DATA has number 0, the field's default, so a record of that type encodes no
         * type field at all.
         */
        public enum MessageKindType implements Internal.EnumLite {
            TYPE_STT_DATA(0), TYPE_TTS(1), TYPE_STT(2);

            private final int number;

            MessageKindType(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }

            /**
             * Linear search over the values; a number that no constant has, such as 3, gives null.
             */
            public static MessageKindType forNumber(int number) {
                for (MessageKindType value : values()) {
                    if (value.number == number) {
                        return value;
                    }
                }
                return null;
            }
        }

        /**
         * The constant numbered 0 is the field's default and so is never written to the wire.
         */
        public enum MessageKindEngine implements Internal.EnumLite {
            ENGINE_IFLYTEK(0), ENGINE_MICROSOFT(1);

            private final int number;

            MessageKindEngine(int number) {
                this.number = number;
            }

            @Override
            public int getNumber() {
                return number;
            }

            /**
             * Same search as in MessageKindType: null for any unknown number.
             */
            public static MessageKindEngine forNumber(int number) {
                for (MessageKindEngine value : values()) {
                    if (value.number == number) {
                        return value;
                    }
                }
                return null;
            }
        }

        /**
         * Holds the raw wire number rather than an enum, so a parsed record keeps numbers that
         * match no constant.
         */
        private int type;
        private int engine;
        private long timestamp;
        /**
         * String fields start empty, not null; the encoding tests them with isEmpty, so a null
         * passed to a builder setter makes toByteArray throw NullPointerException.
         */
        private String sourceLanguage = "";
        private String targetLanguage = "";
        private long duration;
        private String text = "";
        private String extraText = "";
        private long endOffset;

        private MessageKind() {
        }

        public static MessageKindBuilder newBuilder() {
            return new MessageKindBuilder(new MessageKind());
        }

        /**
         * The builder works on a copy, so its setters leave this record unchanged.
         */
        public MessageKindBuilder toBuilder() {
            return new MessageKindBuilder(copy());
        }

        /**
         * Field-by-field copy; the strings are shared, which is harmless because they are
         * immutable.
         */
        private MessageKind copy() {
            MessageKind m = new MessageKind();
            m.type = type;
            m.engine = engine;
            m.timestamp = timestamp;
            m.sourceLanguage = sourceLanguage;
            m.targetLanguage = targetLanguage;
            m.duration = duration;
            m.text = text;
            m.extraText = extraText;
            m.endOffset = endOffset;
            return m;
        }

        /**
         * Raw number; MessageKindType.forNumber turns it into a constant, or null if none matches.
         */
        public int getTypeValue() {
            return type;
        }

        public int getEngineValue() {
            return engine;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSourceLanguage() {
            return sourceLanguage;
        }

        public String getTargetLanguage() {
            return targetLanguage;
        }

        public long getDuration() {
            return duration;
        }

        public byte[] toByteArray() {
            try {
                // The array is sized by serializedSize, which must test the same fields under the
                // same conditions as the writes below, or the output will overflow or leave bytes
                // unused.
                byte[] out = new byte[serializedSize()];
                CodedOutputStream output = CodedOutputStream.newInstance(out);
                // Fields equal to their default are skipped; for example, TYPE_TTS writes tag byte
                // 8 (field 1, varint) and then the value 1, two bytes in all.
                if (type != 0) output.writeEnum(1, type);
                if (engine != 0) output.writeEnum(2, engine);
                if (timestamp != 0) output.writeInt64(3, timestamp);
                if (!sourceLanguage.isEmpty()) output.writeString(4, sourceLanguage);
                if (!targetLanguage.isEmpty()) output.writeString(5, targetLanguage);
                if (duration != 0) output.writeInt64(6, duration);
                if (!text.isEmpty()) output.writeString(7, text);
                if (!extraText.isEmpty()) output.writeString(8, extraText);
                if (endOffset != 0) output.writeInt64(9, endOffset);
                // Throws if the writes left any of the array unfilled, which catches drift between
                // this method and serializedSize.
                output.checkNoSpaceLeft();
                return out;
            } catch (IOException e) {
                // Writing into an array of the computed size is not expected to raise IOException,
                // so any that occurs is turned into an unchecked exception.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Adds tag plus payload for each non-default field; sourceLanguage "en" costs 1 tag byte,
         * 1 length byte and 2 data bytes, and a negative int64 costs 11 bytes, tag plus a ten-byte
         * varint.
         */
        private int serializedSize() {
            int size = 0;
            if (type != 0) size += CodedOutputStream.computeEnumSize(1, type);
            if (engine != 0) size += CodedOutputStream.computeEnumSize(2, engine);
            if (timestamp != 0) size += CodedOutputStream.computeInt64Size(3, timestamp);
            if (!sourceLanguage.isEmpty()) size += CodedOutputStream.computeStringSize(4, sourceLanguage);
            if (!targetLanguage.isEmpty()) size += CodedOutputStream.computeStringSize(5, targetLanguage);
            if (duration != 0) size += CodedOutputStream.computeInt64Size(6, duration);
            if (!text.isEmpty()) size += CodedOutputStream.computeStringSize(7, text);
            if (!extraText.isEmpty()) size += CodedOutputStream.computeStringSize(8, extraText);
            if (endOffset != 0) size += CodedOutputStream.computeInt64Size(9, endOffset);
            return size;
        }

        public static MessageKind parseFrom(byte[] data) throws InvalidProtocolBufferException {
            MessageKind m = new MessageKind();
            CodedInputStream input = CodedInputStream.newInstance(data);
            try {
                int tag;
                // readTag returns 0 at the end of the data; an empty array therefore yields a
                // record with every field at its default.
                while ((tag = input.readTag()) != 0) {
                    // The low three bits of a tag hold the wire type, so shifting them off leaves
                    // the field number; the wire type itself is not checked.
                    switch (tag >>> 3) {
                        // A field that appears twice keeps its last value.
                        case 1: m.type = input.readEnum(); break;
                        case 2: m.engine = input.readEnum(); break;
                        case 3: m.timestamp = input.readInt64(); break;
                        // A string that is not valid UTF-8 throws InvalidProtocolBufferException.
                        case 4: m.sourceLanguage = input.readStringRequireUtf8(); break;
                        case 5: m.targetLanguage = input.readStringRequireUtf8(); break;
                        case 6: m.duration = input.readInt64(); break;
                        case 7: m.text = input.readStringRequireUtf8(); break;
                        case 8: m.extraText = input.readStringRequireUtf8(); break;
                        case 9: m.endOffset = input.readInt64(); break;
                        // Unknown field numbers are skipped according to their wire type and
                        // dropped, so they are lost on a round trip.
                        default: input.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Rethrown unchanged, so that only other IOExceptions get wrapped below.
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }

        public static final class MessageKindBuilder {
            private final MessageKind m;

            private MessageKindBuilder(MessageKind m) {
                this.m = m;
            }

            /**
             * The enum setters store getNumber(); a null argument throws NullPointerException.
             */
            public MessageKindBuilder setType(MessageKindType value) { m.type = value.getNumber(); return this; }
            public MessageKindBuilder setEngine(MessageKindEngine value) { m.engine = value.getNumber(); return this; }
            public MessageKindBuilder setTimestamp(long value) { m.timestamp = value; return this; }
            public MessageKindBuilder setSourceLanguage(String value) { m.sourceLanguage = value; return this; }
            public MessageKindBuilder setTargetLanguage(String value) { m.targetLanguage = value; return this; }
            public MessageKindBuilder setDuration(long value) { m.duration = value; return this; }
            public MessageKindBuilder setText(String value) { m.text = value; return this; }
            public MessageKindBuilder setExtraText(String value) { m.extraText = value; return this; }
            public MessageKindBuilder setEndOffset(long value) { m.endOffset = value; return this; }

            /**
             * Returns a copy, so setters called after build do not alter records already built.
             */
            public MessageKind build() {
                return m.copy();
            }
        }
    }
}
