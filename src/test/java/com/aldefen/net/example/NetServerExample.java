/*
 * Demo main: for each argument it runs, in order, a user request, an internal call, a one-way
 * send, a broadcast, an external response and an empty external response, printing what comes
 * back. Replies addressed to the external side are read with stub.receive(). Results that end at
 * the logic server are awaited on FutureManager futures with a 5-second limit, which throw
 * TimeoutException if nothing arrives. The handler upper-cases request data, so the word "ab"
 * comes back as "AB" for the user request and the internal call.
 */
package com.aldefen.net.example;

import com.aldefen.net.external.ExternalServerStub;
import com.aldefen.net.framework.protocol.BroadcastMulticastMessage;
import com.aldefen.net.framework.protocol.EmptyExternalResponseMessage;
import com.aldefen.net.framework.protocol.ExternalResponseMessage;
import com.aldefen.net.framework.protocol.RequestMessage;
import com.aldefen.net.framework.protocol.ResponseMessage;
import com.aldefen.net.framework.protocol.SendMessage;
import com.aldefen.net.framework.protocol.UserRequestMessage;
import com.aldefen.net.framework.protocol.UserResponseMessage;
import com.aldefen.net.server.NetServer;
import com.aldefen.net.server.NetServerSetting;
import com.aldefen.net.server.logic.codec.BroadcastMulticastMessageSbe;
import com.aldefen.net.server.logic.codec.RequestMessageSbe;
import com.aldefen.net.server.logic.codec.SendMessageSbe;

import java.util.concurrent.TimeUnit;

/**
 * 启动一个 NetServer, 对每个命令行单词经外部服替身跑一遍各个任务
 */
public class NetServerExample {

    public static void main(String[] args) throws Exception {
        NetServerSetting setting = new NetServerSetting().requestHandler(message -> {
            System.out.println("handler: " + message.getCommunicationType() + " " + new String(message.getData()));
            // Byte and String conversions use the platform default charset on both sides.
            return new String(message.getData()).toUpperCase().getBytes();
        });
        // try-with-resources closes the server even when a future.get times out.
        try (NetServer netServer = new NetServer(setting)) {
            netServer.start();
            // Created after start(), because it takes the server's Aeron client through
            // getAeron().
            ExternalServerStub stub = new ExternalServerStub(setting);
            // Each wait uses a fresh id: the first word uses 1, 2 and 3, the second 4, 5 and 6.
            long futureId = 0;
            for (String word : args) {
                UserRequestMessage userRequest = new UserRequestMessage();
                userRequest.setMsgId(1);
                userRequest.setData(word.getBytes());
                userRequest.setAttachment(new byte[0]);
                stub.sendUserRequest(userRequest);
                // receive() gives null after 5 seconds without a matching message, and the cast
                // passes null through.
                UserResponseMessage userResponse = (UserResponseMessage) stub.receive();
                System.out.println("user response: msgId " + userResponse.getMsgId() + ", " + new String(userResponse.getData()));

                RequestMessage request = new RequestMessage();
                request.setFutureId(++futureId);
                request.setData(word.getBytes());
                // Registered before publishing, so the reply cannot arrive before its future
                // exists.
                var future = setting.futureManager().ofFuture(futureId);
                // The server's own subscription receives this request on the shared stream and
                // answers it as an INTERNAL_CALL.
                netServer.publish(new RequestMessageSbe(), request);
                ResponseMessage response = (ResponseMessage) future.get(5, TimeUnit.SECONDS);
                System.out.println("internal call response: " + new String(response.getData()));

                SendMessage send = new SendMessage();
                send.setData(word.getBytes());
                // The handler prints INTERNAL_SEND for this, but nothing is awaited because no
                // reply is sent.
                netServer.publish(new SendMessageSbe(), send);

                BroadcastMulticastMessage broadcast = new BroadcastMulticastMessage();
                broadcast.setCmdMerge(7);
                broadcast.setData(word.getBytes());
                netServer.publish(new BroadcastMulticastMessageSbe(), broadcast);
                // The stub's receive() decodes the broadcast from the same stream.
                broadcast = (BroadcastMulticastMessage) stub.receive();
                System.out.println("external server got broadcast " + broadcast.getCmdMerge() + ": " + new String(broadcast.getData()));

                ExternalResponseMessage externalResponse = new ExternalResponseMessage();
                // For the first word this is id 2, following the internal call's 1.
                externalResponse.setFutureId(++futureId);
                externalResponse.setPayload(word.getBytes());
                future = setting.futureManager().ofFuture(futureId);
                stub.sendExternalResponse(externalResponse);
                // The payload printed is the word unchanged; it never passes through the request
                // handler.
                externalResponse = (ExternalResponseMessage) future.get(5, TimeUnit.SECONDS);
                System.out.println("external response: " + new String(externalResponse.getPayload()));

                // The increment happens here, so the next line passes the new id, 3 for the first
                // word.
                future = setting.futureManager().ofFuture(++futureId);
                stub.sendEmptyExternalResponse(futureId, 0, null);
                System.out.println("empty external response: errorCode " + ((EmptyExternalResponseMessage) future.get(5, TimeUnit.SECONDS)).getErrorCode());
            }
        }
    }
}
