package com.branovik.hearbysee;

import com.google.protobuf.Internal;

/**
 * Maps the wire numbers of the record's enum back to its values.
 */
final class MessageKindTypeMap implements Internal.EnumLiteMap<ProtocolConstants.MessageKind.MessageKindType> {
    @Override
    public ProtocolConstants.MessageKind.MessageKindType findValueByNumber(int number) {
        return ProtocolConstants.MessageKind.MessageKindType.forNumber(number);
    }
}
