/*
 * Encodes an internal request as an SBE message in this order: header, common fields, user
 * identity, hop count, a server-id group, then data and attachment bytes. The group is written
 * through an overridable hook, so subclasses can fill it while the rest of the layout stays fixed.
 * limit reports the total length once encoding is done.
 */
package com.aldefen.net.server.logic.codec;

import com.aldefen.net.common.MessageSbe;
import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.protocol.RequestMessage;
import com.aldefen.net.sbe.MessageHeaderEncoder;
import com.aldefen.net.sbe.RequestMessageEncoder;

import org.agrona.MutableDirectBuffer;

@SuppressWarnings("ClassEscapesDefinedScope")
public class RequestMessageSbe implements MessageSbe<RequestMessage> {

    /**
     * Reused across calls and shared with subclasses, which write the group through it; its write
     * position carries from encoder to limit.
     */
    protected final RequestMessageEncoder encoder = new RequestMessageEncoder();

    @Override
    public void encoder(RequestMessage arg, MessageHeaderEncoder messageHeaderEncoder, MutableDirectBuffer directBuffer) {

        encoder.wrapAndApplyHeader(directBuffer, 0, messageHeaderEncoder);

        // 消息公共实体
        SbeKit.encoderMessageCommon(arg, encoder.common());
        // 用户身份实体
        SbeKit.encoderUserIdentity(arg, encoder.userIdentity());

        // The narrowing cast keeps only the low byte, so a hop count of 200 is written as -56.
        encoder.hopCount((byte) arg.getHopCount());

        // 是否需要处理 bindingLogicServerIds 对象
        encoderBindingLogicServerIds(arg);

        byte[] data = ByteKit.getBytes(arg.getData());
        encoder.putData(data, 0, data.length);

        byte[] attachment = ByteKit.getBytes(arg.getAttachment());
        encoder.putAttachment(attachment, 0, attachment.length);
    }

    /**
     * The base version writes a group count of 0. An override still has to write the group here so
     * that data and attachment follow it in the buffer.
     */
    protected void encoderBindingLogicServerIds(RequestMessage arg) {
        encoder.bindingLogicServerIdsCount(0);
    }

    public int limit() {
        return encoder.limit();
    }
}
