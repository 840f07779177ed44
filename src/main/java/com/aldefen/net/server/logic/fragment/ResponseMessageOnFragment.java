/*
 * Decodes a response fragment into a new response object with common fields, user identity, error
 * code, error message and data. It then gives that object to the future manager to complete.
 * setNetServerSetting has to be called first, because process relies on the manager it stores.
 */
package com.aldefen.net.server.logic.fragment;

import com.aldefen.net.common.OnFragment;
import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.communication.FutureManager;
import com.aldefen.net.framework.protocol.ResponseMessage;
import com.aldefen.net.sbe.ResponseMessageDecoder;
import com.aldefen.net.server.NetServerSetting;
import com.aldefen.net.server.NetServerSettingAware;

import io.aeron.logbuffer.Header;

import lombok.extern.slf4j.Slf4j;

import org.agrona.DirectBuffer;

/**
 * 处理 {@link ResponseMessage}
 *
 */
@Slf4j
public final class ResponseMessageOnFragment implements OnFragment, NetServerSettingAware {

    /**
     * Rewrapped over each fragment; concurrent process calls would share its read position.
     */
    final ResponseMessageDecoder decoder = new ResponseMessageDecoder();
    FutureManager futureManager;

    @Override
    public void setNetServerSetting(NetServerSetting netServerSetting) {
        this.futureManager = netServerSetting.futureManager();
    }

    @Override
    public void process(DirectBuffer buffer, int srcOffset, int actingBlockLength, int actingVersion, Header header) {
        decoder.wrap(buffer, srcOffset, actingBlockLength, actingVersion);

        ResponseMessage responseMessage = new ResponseMessage();

        SbeKit.decoderMessageCommon(responseMessage, decoder.common());
        SbeKit.decoderUserIdentity(responseMessage, decoder.userIdentity());

        // The error message is a variable-length field, so it is read before data, following their
        // order in the buffer.
        responseMessage.setErrorCode(decoder.errorCode());
        responseMessage.setErrorMessage(decoder.errorMessage());

        {
            // The length sizes the array from ofBytes, and the whole field is copied into it from
            // index 0.
            int length = decoder.dataLength();

            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getData(bufferBytes, 0, length);

            responseMessage.setData(bufferBytes);
        }

        // Matching the response to its waiting caller is left to the manager.
        futureManager.complete(responseMessage);
    }

    @Override
    public int getTemplateId() {
        return ResponseMessageDecoder.TEMPLATE_ID;
    }
}
