/*
 * Encodes a send message: header, common fields, hop count, a server-id group written through an
 * overridable hook, then data and attachment. Unlike the request encoder, it writes no user
 * identity block. limit gives the encoded length after encoder has run.
 */
package com.aldefen.net.server.logic.codec;

import com.aldefen.net.common.MessageSbe;
import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.protocol.SendMessage;
import com.aldefen.net.sbe.MessageHeaderEncoder;
import com.aldefen.net.sbe.SendMessageEncoder;

import org.agrona.MutableDirectBuffer;

/**
 * @see com.aldefen.net.sbe.SendMessageEncoder
 */
@SuppressWarnings("ClassEscapesDefinedScope")
public class SendMessageSbe implements MessageSbe<SendMessage> {

    /**
     * Shared with subclasses that fill the group; its write position carries from encoder to
     * limit.
     */
    protected final SendMessageEncoder encoder = new SendMessageEncoder();

    @Override
    public void encoder(SendMessage arg, MessageHeaderEncoder messageHeaderEncoder, MutableDirectBuffer directBuffer) {

        encoder.wrapAndApplyHeader(directBuffer, 0, messageHeaderEncoder);

        // 消息公共实体
        SbeKit.encoderMessageCommon(arg, encoder.common());

        // Only the low byte survives the cast, so a hop count of 300 is written as 44.
        encoder.hopCount((byte) arg.getHopCount());

        // 是否需要访问 bindingLogicServerIds 对象
        encoderBindingLogicServerIds(arg);

        byte[] data = ByteKit.getBytes(arg.getData());
        encoder.putData(data, 0, data.length);

        byte[] attachment = ByteKit.getBytes(arg.getAttachment());
        encoder.putAttachment(attachment, 0, attachment.length);
    }

    /**
     * The base version writes a count of 0, leaving the group empty. It runs after the fixed
     * fields and before data, because the group sits ahead of the variable-length fields.
     */
    protected void encoderBindingLogicServerIds(SendMessage arg) {
        encoder.bindingLogicServerIdsCount(0);
    }

    public int limit() {
        return encoder.limit();
    }
}
