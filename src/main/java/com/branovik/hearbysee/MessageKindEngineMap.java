package com.branovik.hearbysee;

import com.google.protobuf.Internal;

/**
 * Maps the wire numbers of the record's enum back to its values.
 */
final class MessageKindEngineMap implements Internal.EnumLiteMap<ProtocolConstants.MessageKind.MessageKindEngine> {
    @Override
    public ProtocolConstants.MessageKind.MessageKindEngine findValueByNumber(int number) {
        return ProtocolConstants.MessageKind.MessageKindEngine.forNumber(number);
    }
}
