/*
 * Base for request handlers. commonProcess takes an already decoded message and its
 * CommunicationType, runs the setting's requestHandler, and turns the returned bytes into a reply.
 * A user request gets a UserResponseMessage that echoes msgId and cacheCondition, an internal call
 * gets a ResponseMessage, and a one-way send gets nothing. Every reply goes out through the
 * NetServer held in the setting.
 */
package com.aldefen.net.server.logic.fragment;

import com.aldefen.net.common.OnFragment;
import com.aldefen.net.framework.communication.CommunicationType;
import com.aldefen.net.framework.protocol.CommonMessage;
import com.aldefen.net.framework.protocol.ResponseMessage;
import com.aldefen.net.framework.protocol.UserRequestMessage;
import com.aldefen.net.framework.protocol.UserResponseMessage;
import com.aldefen.net.server.NetServerSetting;
import com.aldefen.net.server.NetServerSettingAware;
import com.aldefen.net.server.logic.codec.ResponseMessageSbe;
import com.aldefen.net.server.logic.codec.UserResponseMessageSbe;

/**
 * 请求的公共处理: 交给业务处理, 再按通讯类型回复
 */
public abstract class AbstractRequestOnFragment implements OnFragment, NetServerSettingAware {

    /**
     * Reused for every reply, so commonProcess() must run on one thread at a time.
     */
    final UserResponseMessageSbe userResponseMessageSbe = new UserResponseMessageSbe();
    final ResponseMessageSbe responseMessageSbe = new ResponseMessageSbe();
    /**
     * Set by NetServer's constructor through setNetServerSetting; commonProcess needs it, and its
     * requestHandler, to be non-null.
     */
    NetServerSetting netServerSetting;

    @Override
    public void setNetServerSetting(NetServerSetting netServerSetting) {
        this.netServerSetting = netServerSetting;
    }

    protected void commonProcess(CommonMessage message, CommunicationType communicationType) {
        // Set before the handler runs so the handler can tell where the message came from.
        message.setCommunicationType(communicationType);
        // The handler runs for every type, INTERNAL_SEND included, even though only two types get
        // a reply.
        byte[] data = netServerSetting.requestHandler().apply(message);

        switch (communicationType) {
            case USER_REQUEST -> {
                // The cast holds only when callers pass USER_REQUEST with a UserRequestMessage;
                // any other subclass throws ClassCastException here.
                UserRequestMessage userRequestMessage = (UserRequestMessage) message;
                // errorCode stays 0 and errorMessage null, because this path never sets them.
                UserResponseMessage userResponseMessage = reply(message, new UserResponseMessage(), data);
                userResponseMessage.setMsgId(userRequestMessage.getMsgId());
                userResponseMessage.setCacheCondition(userRequestMessage.getCacheCondition());
                netServerSetting.netServer().publish(userResponseMessageSbe, userResponseMessage);
            }
            // Reply fields come only from reply(): cmdMerge, futureId, userId and data.
            case INTERNAL_CALL -> netServerSetting.netServer().publish(responseMessageSbe, reply(message, new ResponseMessage(), data));
            // INTERNAL_SEND: 单向发送, 不回复
        }
    }

    /** 回复带上请求的 cmdMerge, futureId, userId */
    static <T extends CommonMessage> T reply(CommonMessage request, T response, byte[] data) {
        // Example: a request with cmdMerge 0x10002, futureId 5 and userId 42 gives a reply with
        // those three values and the handler's array, stored without copying.
        response.setCmdMerge(request.getCmdMerge());
        response.setFutureId(request.getFutureId());
        response.setUserId(request.getUserId());
        response.setData(data);
        return response;
    }
}
