/*
 * Encodes a response as an SBE message: header, a short error code, the error message, the common
 * fields and finally the data bytes, with limit reporting the total encoded length.
 */
package com.aldefen.net.server.logic.codec;

import com.aldefen.net.common.MessageSbe;
import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.protocol.ResponseMessage;
import com.aldefen.net.sbe.MessageHeaderEncoder;
import com.aldefen.net.sbe.ResponseMessageEncoder;

import lombok.extern.slf4j.Slf4j;

import org.agrona.MutableDirectBuffer;

/**
 * @see com.aldefen.net.sbe.ResponseMessageEncoder
 */
@Slf4j
@SuppressWarnings("ClassEscapesDefinedScope")
public final class ResponseMessageSbe implements MessageSbe<ResponseMessage> {

    /**
     * Reused for every call, so limit only means something after encoder has run on the same
     * thread.
     */
    final ResponseMessageEncoder encoder = new ResponseMessageEncoder();

    @Override
    public void encoder(ResponseMessage responseMessage, MessageHeaderEncoder messageHeaderEncoder, MutableDirectBuffer directBuffer) {

        encoder.wrapAndApplyHeader(directBuffer, 0, messageHeaderEncoder);
        // The short cast keeps the low 16 bits, so an error code of 40000 is written as -25536.
        encoder.errorCode((short) responseMessage.getErrorCode())
                .errorMessage(responseMessage.getErrorMessage());

        // 消息公共实体
        SbeKit.encoderMessageCommon(responseMessage, encoder.common());

        // 业务内容数据
        byte[] data = ByteKit.getBytes(responseMessage.getData());
        // Data is the last field written, so limit afterwards is the full length counted from
        // offset 0.
        encoder.putData(data, 0, data.length);
    }

    public int limit() {
        return encoder.limit();
    }
}
