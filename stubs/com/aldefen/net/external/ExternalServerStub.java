/*
 * Test helper on the NetServer's own Aeron client. Each send method encodes one SBE message from
 * offset 0 of a shared buffer and spins on offer until it is accepted. receive() polls one
 * fragment at a time until onFragment decodes a matching message into received. The buffer, the
 * encoders and received are shared without locks.
 */
package com.aldefen.net.external;

import com.aldefen.net.common.SbeKit;
import com.aldefen.net.framework.protocol.BroadcastMulticastMessage;
import com.aldefen.net.framework.protocol.ExternalResponseMessage;
import com.aldefen.net.framework.protocol.UserRequestMessage;
import com.aldefen.net.framework.protocol.UserResponseMessage;
import com.aldefen.net.sbe.BroadcastMulticastMessageDecoder;
import com.aldefen.net.sbe.EmptyExternalResponseMessageEncoder;
import com.aldefen.net.sbe.ExternalResponseMessageEncoder;
import com.aldefen.net.sbe.MessageHeaderDecoder;
import com.aldefen.net.sbe.MessageHeaderEncoder;
import com.aldefen.net.sbe.UserRequestMessageEncoder;
import com.aldefen.net.sbe.UserResponseMessageDecoder;
import com.aldefen.net.server.NetServerSetting;

import io.aeron.FragmentAssembler;
import io.aeron.Publication;
import io.aeron.Subscription;
import io.aeron.logbuffer.Header;

import java.util.concurrent.TimeUnit;

import org.agrona.DirectBuffer;
import org.agrona.ExpandableArrayBuffer;

/**
 * Stand-in for the external (user-facing) server, which is another program and not in this
 * project. It joins the NetServer's Aeron client on the same channel and stream, sends what the
 * external server sends to a logic server, and receives what a logic server sends to it.
 */
public final class ExternalServerStub {

    final MessageHeaderEncoder headerEncoder = new MessageHeaderEncoder();
    final MessageHeaderDecoder headerDecoder = new MessageHeaderDecoder();
    final UserRequestMessageEncoder userRequestEncoder = new UserRequestMessageEncoder();
    final ExternalResponseMessageEncoder externalResponseEncoder = new ExternalResponseMessageEncoder();
    final EmptyExternalResponseMessageEncoder emptyExternalResponseEncoder = new EmptyExternalResponseMessageEncoder();
    final UserResponseMessageDecoder userResponseDecoder = new UserResponseMessageDecoder();
    final BroadcastMulticastMessageDecoder broadcastDecoder = new BroadcastMulticastMessageDecoder();
    final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer();
    final FragmentAssembler fragmentAssembler = new FragmentAssembler(this::onFragment);
    final Publication publication;
    final Subscription subscription;
    Object received;

    /** 在 NetServer start() 之后创建 */
    public ExternalServerStub(NetServerSetting setting) {
        var aeron = setting.netServer().getAeron();
        publication = aeron.addPublication(setting.channel(), setting.streamId());
        subscription = aeron.addSubscription(setting.channel(), setting.streamId());
    }

    public void sendUserRequest(UserRequestMessage message) {
        userRequestEncoder.wrapAndApplyHeader(buffer, 0, headerEncoder);
        SbeKit.encoderMessageCommon(message, userRequestEncoder.common());
        SbeKit.encoderUserIdentity(message, userRequestEncoder.userIdentity());
        userRequestEncoder.stick(message.getStick()).msgId(message.getMsgId()).cacheCondition(message.getCacheCondition());
        userRequestEncoder.bindingLogicServerIdsCount(0);
        userRequestEncoder.putData(message.getData(), 0, message.getData().length);
        userRequestEncoder.putAttachment(message.getAttachment(), 0, message.getAttachment().length);
        offer(userRequestEncoder.limit());
    }

    public void sendExternalResponse(ExternalResponseMessage message) {
        externalResponseEncoder.wrapAndApplyHeader(buffer, 0, headerEncoder)
                .futureId(message.getFutureId())
                .errorCode((short) message.getErrorCode())
                .externalServerId(message.getExternalServerId())
                .errorMessage(message.getErrorMessage())
                .putPayload(message.getPayload(), 0, message.getPayload().length);
        offer(externalResponseEncoder.limit());
    }

    public void sendEmptyExternalResponse(long futureId, int errorCode, String errorMessage) {
        emptyExternalResponseEncoder.wrapAndApplyHeader(buffer, 0, headerEncoder)
                .futureId(futureId)
                .errorCode((short) errorCode)
                .errorMessage(errorMessage);
        offer(emptyExternalResponseEncoder.limit());
    }

    void offer(int length) {
        while (publication.offer(buffer, 0, length) < 0) {
            Thread.onSpinWait();
        }
    }

    /** 下一条 UserResponseMessage 或 BroadcastMulticastMessage, 其他跳过; 最多等 5 秒, 超时返回 null */
    public Object receive() {
        received = null;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (received == null && System.nanoTime() < deadline) {
            if (subscription.poll(fragmentAssembler, 1) == 0) {
                Thread.yield();
            }
        }
        return received;
    }

    void onFragment(DirectBuffer buffer, int offset, int length, Header header) {
        headerDecoder.wrap(buffer, offset);
        int bodyOffset = offset + headerDecoder.encodedLength();
        if (headerDecoder.templateId() == UserResponseMessageDecoder.TEMPLATE_ID) {
            UserResponseMessageDecoder decoder = userResponseDecoder.wrap(buffer, bodyOffset, headerDecoder.blockLength(), headerDecoder.version());
            UserResponseMessage message = new UserResponseMessage();
            SbeKit.decoderMessageCommon(message, decoder.common());
            SbeKit.decoderUserIdentity(message, decoder.userIdentity());
            message.setMsgId(decoder.msgId());
            message.setCacheCondition(decoder.cacheCondition());
            message.setErrorCode(decoder.errorCode());
            message.setErrorMessage(decoder.errorMessage());
            message.setData(new byte[decoder.dataLength()]);
            decoder.getData(message.getData(), 0, message.getData().length);
            received = message;
        } else if (headerDecoder.templateId() == BroadcastMulticastMessageDecoder.TEMPLATE_ID) {
            BroadcastMulticastMessageDecoder decoder = broadcastDecoder.wrap(buffer, bodyOffset, headerDecoder.blockLength(), headerDecoder.version());
            BroadcastMulticastMessage message = new BroadcastMulticastMessage();
            message.setCmdMerge(decoder.cmdMerge());
            message.setData(new byte[decoder.dataLength()]);
            decoder.getData(message.getData(), 0, message.getData().length);
            received = message;
        }
    }
}
