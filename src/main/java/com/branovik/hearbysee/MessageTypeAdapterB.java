package com.branovik.hearbysee;

import b.b.b.ia;

/**
 * Has no body, so it compiles only while the implemented type has no abstract methods.
 */
final class MessageTypeAdapterB implements ia.b_2<ProtocolConstants.MessageKind.MessageKindA> {
}
