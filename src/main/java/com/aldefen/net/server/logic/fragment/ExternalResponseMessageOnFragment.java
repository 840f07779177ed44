/*
 * Decodes a response from an external service into a new message carrying future id, error code,
 * error message, external server id and payload bytes. It then hands that message to the future
 * manager to complete. The manager comes from setNetServerSetting, which therefore has to run
 * before any fragment is processed.
 */
package com.aldefen.net.server.logic.fragment;

import com.aldefen.net.common.OnFragment;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.communication.FutureManager;
import com.aldefen.net.framework.protocol.ExternalResponseMessage;
import com.aldefen.net.sbe.ExternalResponseMessageDecoder;
import com.aldefen.net.server.NetServerSetting;
import com.aldefen.net.server.NetServerSettingAware;

import io.aeron.logbuffer.Header;

import org.agrona.DirectBuffer;

/**
 * 来自外部服务的结果数据, 这里的处理, 比较像 {@link ResponseMessageOnFragment}
 *
 */
public final class ExternalResponseMessageOnFragment implements OnFragment, NetServerSettingAware {

    /**
     * Rewrapped on every fragment, so concurrent calls to process would share one read position.
     */
    final ExternalResponseMessageDecoder decoder = new ExternalResponseMessageDecoder();
    FutureManager futureManager;

    @Override
    public void setNetServerSetting(NetServerSetting netServerSetting) {
        this.futureManager = netServerSetting.futureManager();
    }

    @Override
    public void process(DirectBuffer buffer, int srcOffset, int actingBlockLength, int actingVersion, Header header) {
        // Wraps at srcOffset with the sender's block length and version, so fields are read
        // according to the layout the sender used.
        decoder.wrap(buffer, srcOffset, actingBlockLength, actingVersion);

        ExternalResponseMessage externalResponseMessage = new ExternalResponseMessage();
        externalResponseMessage.setFutureId(decoder.futureId());
        externalResponseMessage.setErrorCode(decoder.errorCode());
        // The error message is variable length and is read before the payload, because SBE
        // variable-length fields are read in the order they were written.
        externalResponseMessage.setErrorMessage(decoder.errorMessage());
        externalResponseMessage.setExternalServerId(decoder.externalServerId());

        {
            // The payload length is read first to size the array, then that many bytes are copied;
            // a length of 16 copies 16 bytes into positions 0 to 15.
            int length = decoder.payloadLength();

            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getPayload(bufferBytes, 0, length);

            externalResponseMessage.setPayload(bufferBytes);
        }

        // Completion is left to the manager, which receives the whole message including its future
        // id.
        futureManager.complete(externalResponseMessage);
    }

    @Override
    public int getTemplateId() {
        return ExternalResponseMessageDecoder.TEMPLATE_ID;
    }
}
