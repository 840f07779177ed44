/*
 * Decodes an internal send fragment into a new send message and passes it to the parent's shared
 * handling, tagged as an internal send. The message carries common fields, user identity, hop
 * count, data and attachment. The server-id group is left to an overridable hook placed between
 * the fixed fields and the variable-length data.
 */
package com.aldefen.net.server.logic.fragment;

import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.communication.CommunicationType;
import com.aldefen.net.framework.protocol.SendMessage;
import com.aldefen.net.sbe.SendMessageDecoder;

import io.aeron.logbuffer.Header;

import org.agrona.DirectBuffer;

/**
 * 处理 {@link SendMessage}
 *
 */
public class SendMessageOnFragment extends AbstractRequestOnFragment {

    /**
     * Protected so subclasses overriding decoderBindingLogicServerIds() can read the group. It is
     * reused per fragment.
     */
    protected final SendMessageDecoder decoder = new SendMessageDecoder();

    @Override
    public void process(DirectBuffer buffer, int srcOffset, int actingBlockLength, int actingVersion, Header header) {
        // Later reads are relative to srcOffset, using the sender's block length and version.
        decoder.wrap(buffer, srcOffset, actingBlockLength, actingVersion);

        SendMessage sendMessage = new SendMessage();

        SbeKit.decoderMessageCommon(sendMessage, decoder.common());
        SbeKit.decoderUserIdentity(sendMessage, decoder.userIdentity());

        // Read before the group hook, since reading the group moves the decoder's position.
        sendMessage.setHopCount(decoder.hopCount());
        // 是否有节点路由
        this.decoderBindingLogicServerIds(sendMessage);

        {
            // Each variable-length field is read by taking its length, then copying that many
            // bytes. Data comes before attachment because each starts where the last ended.
            int length = decoder.dataLength();

            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getData(bufferBytes, 0, length);

            sendMessage.setData(bufferBytes);
        }
        {
            int length = decoder.attachmentLength();

            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getAttachment(bufferBytes, 0, length);

            sendMessage.setAttachment(bufferBytes);
        }

        // 公共处理
        commonProcess(sendMessage, CommunicationType.INTERNAL_SEND);
    }

    /**
     * The base version only calls the group accessor, which moves the decoder onto the group
     * without reading any entries.
     */
    protected void decoderBindingLogicServerIds(SendMessage sendMessage) {

        decoder.bindingLogicServerIds();
    }

    /**
     * Returns the template id of the decoded message type, which ties this handler to that type.
     */
    @Override
    public int getTemplateId() {
        return SendMessageDecoder.TEMPLATE_ID;
    }
}
