/*
 * Decodes a user request fragment into a new user request object and hands it to the parent's
 * shared handling, tagged as a user request. The object carries common fields, user identity,
 * stick, message id, cache condition, data and attachment. The server-id group is handled by an
 * overridable hook placed after the fixed fields and before the variable-length data.
 */
package com.aldefen.net.server.logic.fragment;

import com.aldefen.net.common.SbeKit;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.communication.CommunicationType;
import com.aldefen.net.framework.protocol.UserRequestMessage;
import com.aldefen.net.sbe.UserRequestMessageDecoder;

import io.aeron.logbuffer.Header;

import lombok.extern.slf4j.Slf4j;

import org.agrona.DirectBuffer;

/**
 * 用户请求数据统一处理
 *
 */
@Slf4j
public class UserRequestMessageOnFragment extends AbstractRequestOnFragment {

    /**
     * Protected so subclasses overriding decoderBindingLogicServerIds() can read the ids. It is
     * reused for each fragment, one thread at a time.
     */
    protected final UserRequestMessageDecoder decoder = new UserRequestMessageDecoder();

    @Override
    public void process(DirectBuffer buffer, int srcOffset, int actingBlockLength, int actingVersion, Header header) {
        // Later reads are relative to srcOffset, with the sender's block length and version
        // choosing the layout.
        decoder.wrap(buffer, srcOffset, actingBlockLength, actingVersion);

        UserRequestMessage userRequestMessage = new UserRequestMessage();
        SbeKit.decoderMessageCommon(userRequestMessage, decoder.common());
        SbeKit.decoderUserIdentity(userRequestMessage, decoder.userIdentity());

        // Stick, message id and cache condition are copied as decoded, ahead of the group hook
        // that moves the decoder onto the group.
        userRequestMessage.setStick(decoder.stick());

        userRequestMessage.setMsgId(decoder.msgId());
        userRequestMessage.setCacheCondition(decoder.cacheCondition());

        // 是否有节点路由
        this.decoderBindingLogicServerIds(userRequestMessage);

        {
            // The length is read first, then that many bytes are copied. Data comes before
            // attachment because each variable-length field starts where the previous one ended.
            int length = decoder.dataLength();
            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getData(bufferBytes, 0, length);
            userRequestMessage.setData(bufferBytes);
        }

        {
            int length = decoder.attachmentLength();
            byte[] bufferBytes = ByteKit.ofBytes(length);
            decoder.getAttachment(bufferBytes, 0, length);
            userRequestMessage.setAttachment(bufferBytes);
        }

        // 公共处理
        commonProcess(userRequestMessage, CommunicationType.USER_REQUEST);
    }

    /**
     * The base version calls the group accessor only to move the decoder onto the group. Overrides
     * that read the ids keep that step here, so that data and attachment are read from the right
     * place.
     */
    protected void decoderBindingLogicServerIds(UserRequestMessage userRequestMessage) {

        this.decoder.bindingLogicServerIds();
    }

    /**
     * Returns the template id of the user request type, which ties fragments of that type to this
     * handler.
     */
    @Override
    public int getTemplateId() {
        return UserRequestMessageDecoder.TEMPLATE_ID;
    }

}
