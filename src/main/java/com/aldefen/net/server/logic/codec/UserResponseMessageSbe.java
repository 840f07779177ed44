/*
 * Encodes a response addressed to a user. It writes the header, common fields, user identity,
 * message id, cache condition, a short error code, the error message and data, and limit then
 * gives the encoded length.
 */
package com.aldefen.net.server.logic.codec;

import com.aldefen.net.common.MessageSbe;
import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.protocol.UserResponseMessage;
import com.aldefen.net.sbe.MessageHeaderEncoder;
import com.aldefen.net.sbe.UserResponseMessageEncoder;

import org.agrona.MutableDirectBuffer;

/**
 * @see com.aldefen.net.sbe.UserResponseMessageEncoder
 */
@SuppressWarnings("ClassEscapesDefinedScope")
public final class UserResponseMessageSbe implements MessageSbe<UserResponseMessage> {

    /**
     * Reused for every message, so encoding and reading limit belong to one thread and happen in
     * that order.
     */
    final UserResponseMessageEncoder encoder = new UserResponseMessageEncoder();

    @Override
    public void encoder(UserResponseMessage arg, MessageHeaderEncoder messageHeaderEncoder, MutableDirectBuffer directBuffer) {

        encoder.wrapAndApplyHeader(directBuffer, 0, messageHeaderEncoder);
        SbeKit.encoderMessageCommon(arg, encoder.common());
        SbeKit.encoderUserIdentity(arg, encoder.userIdentity());

        // These setters write fields one after another ahead of the data, so moving one changes
        // where the later ones land. The error code keeps only its low 16 bits.
        encoder
                .msgId(arg.getMsgId())
                .cacheCondition(arg.getCacheCondition())
                .errorCode((short) arg.getErrorCode())
                .errorMessage(arg.getErrorMessage());

        byte[] data = ByteKit.getBytes(arg.getData());
        encoder.putData(data, 0, data.length);
    }

    /**
     * Returns the offset past the last byte written, which from offset 0 is the message length.
     */
    public int limit() {
        return encoder.limit();
    }
}
