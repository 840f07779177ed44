/*
 * Decodes an internal request fragment into a new request object and passes it to the parent's
 * shared handling as an internal call. The object carries common fields, user identity, hop count,
 * data and attachment. The server-id group is handled by an overridable hook that runs between the
 * fixed fields and the variable-length data. The decoder is rewrapped on each fragment, so each
 * instance decodes one message at a time.
 */
package com.aldefen.net.server.logic.fragment;

import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.communication.CommunicationType;
import com.aldefen.net.framework.protocol.RequestMessage;
import com.aldefen.net.sbe.RequestMessageDecoder;

import io.aeron.logbuffer.Header;

import org.agrona.DirectBuffer;

/**
 * 处理 {@link RequestMessage}
 *
 */
public class RequestMessageOnFragment extends AbstractRequestOnFragment {

    /**
     * Protected so subclasses overriding decoderBindingLogicServerIds() can read the ids. It is
     * reused per fragment.
     */
    protected final RequestMessageDecoder decoder = new RequestMessageDecoder();

    @Override
    public void process(DirectBuffer buffer, int srcOffset, int actingBlockLength, int actingVersion, Header header) {
        // Later reads are relative to srcOffset; actingBlockLength and actingVersion let the
        // decoder read a message laid out by another schema version.
        decoder.wrap(buffer, srcOffset, actingBlockLength, actingVersion);

        RequestMessage requestMessage = new RequestMessage();

        SbeKit.decoderMessageCommon(requestMessage, decoder.common());
        SbeKit.decoderUserIdentity(requestMessage, decoder.userIdentity());

        // The hop count is read before the group hook, because reading the group moves the
        // decoder's position onto it.
        requestMessage.setHopCount(decoder.hopCount());
        // 是否有节点路由
        this.decoderBindingLogicServerIds(requestMessage);

        {
            // Data and attachment are read after the group and in this order, since each
            // variable-length field starts where the previous one ended; a length of 12 copies 12
            // bytes from the current position.
            int length = decoder.dataLength();

            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getData(bufferBytes, 0, length);

            requestMessage.setData(bufferBytes);
        }
        {
            int length = decoder.attachmentLength();

            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getAttachment(bufferBytes, 0, length);

            requestMessage.setAttachment(bufferBytes);
        }

        // 公共处理
        commonProcess(requestMessage, CommunicationType.INTERNAL_CALL);
    }

    /**
     * The base version calls the group accessor only to move the decoder onto the group, ignoring
     * its entries. Overrides keep this step so that data and attachment are read from the right
     * place.
     */
    protected void decoderBindingLogicServerIds(RequestMessage requestMessage) {
        decoder.bindingLogicServerIds();
    }

    @Override
    public int getTemplateId() {
        return RequestMessageDecoder.TEMPLATE_ID;
    }
}
