package com.branovik.hearbysee;

import b.b.b.ia;

/**
 * Has no body, so it compiles only while the implemented type has no abstract methods.
 */
final class MessageTypeAdapterC implements ia.b_2<ProtocolConstants.MessageKind.MessageKindB> {
}
