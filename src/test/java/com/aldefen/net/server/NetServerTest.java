package com.aldefen.net.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aldefen.net.framework.communication.CommunicationType;
import com.aldefen.net.framework.protocol.CommonMessage;
import com.aldefen.net.framework.protocol.RequestMessage;
import com.aldefen.net.framework.protocol.ResponseMessage;
import com.aldefen.net.framework.protocol.SendMessage;
import com.aldefen.net.server.logic.codec.RequestMessageSbe;
import com.aldefen.net.server.logic.codec.ResponseMessageSbe;
import com.aldefen.net.server.logic.codec.SendMessageSbe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetServerTest {

    /** 业务处理收到的请求 */
    final BlockingQueue<CommonMessage> handled = new LinkedBlockingQueue<>();
    final NetServerSetting setting = new NetServerSetting().requestHandler(message -> {
        handled.add(message);
        return ("re:" + new String(message.getData())).getBytes();
    });
    final NetServer netServer = new NetServer(setting);

    @Before
    public void start() {
        netServer.start();
    }

    @After
    public void close() throws InterruptedException {
        netServer.close();
    }

    void call(long futureId, String data) {
        RequestMessage requestMessage = new RequestMessage();
        requestMessage.setCmdMerge(0x10002);
        requestMessage.setFutureId(futureId);
        requestMessage.setUserId(42);
        requestMessage.setData(data.getBytes());
        requestMessage.setAttachment(new byte[]{7, 8});
        netServer.publish(new RequestMessageSbe(), requestMessage);
    }

    @Test
    public void internalCall() throws Exception {
        var future = setting.futureManager().ofFuture(1);
        call(1, "ping");
        ResponseMessage response = (ResponseMessage) future.get(10, TimeUnit.SECONDS);
        assertEquals("re:ping", new String(response.getData()));
        assertEquals(0x10002, response.getCmdMerge());
        // ResponseMessageSbe 不写 userIdentity
        assertEquals(0, response.getUserId());

        RequestMessage request = (RequestMessage) handled.poll(10, TimeUnit.SECONDS);
        assertEquals(CommunicationType.INTERNAL_CALL, request.getCommunicationType());
        assertEquals(42, request.getUserId());
        assertArrayEquals(new byte[]{7, 8}, request.getAttachment());
    }

    @Test
    public void errorResponse() throws Exception {
        var future = setting.futureManager().ofFuture(2);
        ResponseMessage responseMessage = new ResponseMessage();
        responseMessage.setFutureId(2);
        responseMessage.setErrorCode(404);
        responseMessage.setErrorMessage("没有找到");
        netServer.publish(new ResponseMessageSbe(), responseMessage);

        ResponseMessage response = (ResponseMessage) future.get(10, TimeUnit.SECONDS);
        assertEquals(404, response.getErrorCode());
        assertEquals("没有找到", response.getErrorMessage());
    }

    @Test
    public void internalSendHasNoReply() throws Exception {
        var sendFuture = setting.futureManager().ofFuture(3);
        SendMessage sendMessage = new SendMessage();
        sendMessage.setFutureId(3);
        sendMessage.setUserId(42);
        sendMessage.setData("fire".getBytes());
        netServer.publish(new SendMessageSbe(), sendMessage);

        SendMessage send = (SendMessage) handled.poll(10, TimeUnit.SECONDS);
        assertEquals(CommunicationType.INTERNAL_SEND, send.getCommunicationType());
        assertEquals("fire", new String(send.getData()));
        // SendMessageSbe 不写 userIdentity
        assertEquals(0, send.getUserId());
        // 消息按顺序到达: 之后的调用已回复时, 发送仍没有回复
        var callFuture = setting.futureManager().ofFuture(4);
        call(4, "after");
        callFuture.get(10, TimeUnit.SECONDS);
        assertFalse(sendFuture.isDone());
    }
}
