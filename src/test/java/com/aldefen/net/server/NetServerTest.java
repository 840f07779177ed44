/*
 * JUnit 4 tests that run a real NetServer on the default IPC stream and drive it from two sides:
 * the server's own publish(), whose messages come back to its poll loop, and an ExternalServerStub
 * on the same Aeron client. The handler records each request in handled and answers "re:" plus the
 * request data, so tests can check both what the handler saw and what came back. Waits use
 * FutureManager futures registered before sending, or stub.receive() for user responses and
 * broadcasts. Every wait has a timeout, so a lost message fails the test instead of hanging it.
 */
package com.aldefen.net.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.aldefen.net.external.ExternalServerStub;
import com.aldefen.net.framework.communication.CommunicationType;
import com.aldefen.net.framework.protocol.BroadcastMulticastMessage;
import com.aldefen.net.framework.protocol.CommonMessage;
import com.aldefen.net.framework.protocol.EmptyExternalResponseMessage;
import com.aldefen.net.framework.protocol.ExternalResponseMessage;
import com.aldefen.net.framework.protocol.RequestMessage;
import com.aldefen.net.framework.protocol.ResponseMessage;
import com.aldefen.net.framework.protocol.SendMessage;
import com.aldefen.net.framework.protocol.UserRequestMessage;
import com.aldefen.net.framework.protocol.UserResponseMessage;
import com.aldefen.net.server.logic.codec.BroadcastMulticastMessageSbe;
import com.aldefen.net.server.logic.codec.RequestMessageSbe;
import com.aldefen.net.server.logic.codec.ResponseMessageSbe;
import com.aldefen.net.server.logic.codec.SendMessageSbe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetServerTest {

    /** 业务处理收到的请求 */
    final BlockingQueue<CommonMessage> handled = new LinkedBlockingQueue<>();
    /**
     * Runs on the poll thread; the queue hands each message to the test thread.
     */
    final NetServerSetting setting = new NetServerSetting().requestHandler(message -> {
        handled.add(message);
        return ("re:" + new String(message.getData())).getBytes();
    });
    /**
     * JUnit 4 builds a new instance for every test method, so each test gets its own server,
     * setting and queue.
     */
    final NetServer netServer = new NetServer(setting);
    ExternalServerStub stub;

    @Before
    public void start() {
        netServer.start();
        // Must follow start(), since the stub takes the Aeron client that start() creates.
        stub = new ExternalServerStub(setting);
    }

    @After
    public void close() throws InterruptedException {
        // The stub's publication and subscription belong to the server's Aeron client and close
        // along with it.
        netServer.close();
    }

    /**
     * Fills fixed values so tests can check echoes: cmdMerge 0x10002, userId 42 and the given
     * futureId and data.
     */
    static <T extends CommonMessage> T message(T message, long futureId, String data) {
        message.setCmdMerge(0x10002);
        message.setFutureId(futureId);
        message.setUserId(42);
        message.setData(data.getBytes());
        return message;
    }

    void call(long futureId, String data) {
        RequestMessage requestMessage = message(new RequestMessage(), futureId, data);
        // Two bytes, checked later on the handled request to show the attachment arrives intact.
        requestMessage.setAttachment(new byte[]{7, 8});
        netServer.publish(new RequestMessageSbe(), requestMessage);
    }

    @Test
    public void internalCall() throws Exception {
        // Registered before call(1, ...), so the reply cannot arrive before its future exists.
        var future = setting.futureManager().ofFuture(1);
        call(1, "ping");
        ResponseMessage response = (ResponseMessage) future.get(10, SECONDS);
        assertEquals("re:ping", new String(response.getData()));
        // cmdMerge comes back from reply(), unchanged from the request.
        assertEquals(0x10002, response.getCmdMerge());
        // ResponseMessageSbe 不写 userIdentity
        assertEquals(0, response.getUserId());

        // The request as the handler saw it; userId 42 arrives here even though the reply carries
        // 0.
        RequestMessage request = (RequestMessage) handled.poll(10, SECONDS);
        assertEquals(CommunicationType.INTERNAL_CALL, request.getCommunicationType());
        assertEquals(42, request.getUserId());
        assertArrayEquals(new byte[]{7, 8}, request.getAttachment());
    }

    @Test
    public void errorResponse() throws Exception {
        // No request is sent: the published ResponseMessage itself comes back over the shared
        // stream, and the test expects it to complete future 2 with its error fields intact.
        var future = setting.futureManager().ofFuture(2);
        ResponseMessage responseMessage = message(new ResponseMessage(), 2, "");
        responseMessage.setErrorCode(404);
        // Non-ASCII text checks that the error message survives encoding and decoding unchanged.
        responseMessage.setErrorMessage("没有找到");
        netServer.publish(new ResponseMessageSbe(), responseMessage);

        ResponseMessage response = (ResponseMessage) future.get(10, SECONDS);
        assertEquals(404, response.getErrorCode());
        assertEquals("没有找到", response.getErrorMessage());
    }

    @Test
    public void internalSendHasNoReply() throws Exception {
        // Registered only to show later that nothing completes it.
        var sendFuture = setting.futureManager().ofFuture(3);
        netServer.publish(new SendMessageSbe(), message(new SendMessage(), 3, "fire"));

        SendMessage send = (SendMessage) handled.poll(10, SECONDS);
        assertEquals(CommunicationType.INTERNAL_SEND, send.getCommunicationType());
        assertEquals("fire", new String(send.getData()));
        // SendMessageSbe 不写 userIdentity
        assertEquals(0, send.getUserId());
        // 消息按顺序到达: 之后的调用已回复时, 发送仍没有回复
        var callFuture = setting.futureManager().ofFuture(4);
        // Uses id 4, so its reply cannot complete sendFuture, and it is handled after the send
        // because the stream delivers in order.
        call(4, "after");
        callFuture.get(10, SECONDS);
        assertFalse(sendFuture.isDone());
    }

    @Test
    public void userRequest() {
        // No future is registered for id 5; the user reply is read directly through
        // stub.receive().
        UserRequestMessage userRequestMessage = message(new UserRequestMessage(), 5, "hi");
        userRequestMessage.setMsgId(9);
        userRequestMessage.setCacheCondition((byte) 2);
        userRequestMessage.setAttachment(new byte[0]);
        stub.sendUserRequest(userRequestMessage);

        // receive() waits up to 5 seconds; a null result would make the first assertion fail.
        UserResponseMessage response = (UserResponseMessage) stub.receive();
        assertEquals(0x10002, response.getCmdMerge());
        assertEquals(42, response.getUserId());
        assertEquals(9, response.getMsgId());
        // The byte 2 widens to int for the comparison.
        assertEquals(2, response.getCacheCondition());
        assertEquals("re:hi", new String(response.getData()));
    }

    @Test
    public void broadcast() {
        BroadcastMulticastMessage broadcastMulticastMessage = new BroadcastMulticastMessage();
        broadcastMulticastMessage.setCmdMerge(0x20001);
        broadcastMulticastMessage.setData("all".getBytes());
        // Published by the server and read back by the stub on the same stream.
        netServer.publish(new BroadcastMulticastMessageSbe(), broadcastMulticastMessage);

        BroadcastMulticastMessage received = (BroadcastMulticastMessage) stub.receive();
        assertEquals(0x20001, received.getCmdMerge());
        assertEquals("all", new String(received.getData()));
    }

    @Test
    public void externalResponse() throws Exception {
        // Registered before the stub sends, so the result has somewhere to land.
        var future = setting.futureManager().ofFuture(6);
        ExternalResponseMessage externalResponseMessage = new ExternalResponseMessage();
        externalResponseMessage.setFutureId(6);
        // The stub encodes errorCode as a short, and 3 fits.
        externalResponseMessage.setErrorCode(3);
        externalResponseMessage.setErrorMessage("partial");
        externalResponseMessage.setExternalServerId(11);
        externalResponseMessage.setPayload("out".getBytes());
        stub.sendExternalResponse(externalResponseMessage);

        ExternalResponseMessage response = (ExternalResponseMessage) future.get(10, SECONDS);
        assertEquals("out", new String(response.getPayload()));
        assertEquals(11, response.getExternalServerId());
        assertEquals(3, response.getErrorCode());
        assertEquals("partial", response.getErrorMessage());
    }

    @Test
    public void emptyExternalResponse() throws Exception {
        // Ids 7, 8 and 9 are registered; 99 is deliberately left unregistered.
        var first = setting.futureManager().ofFuture(7);
        stub.sendEmptyExternalResponse(7, 0, null);
        // 没有注册 future 的结果被丢弃
        stub.sendEmptyExternalResponse(99, 500, "lost");
        var failed = setting.futureManager().ofFuture(8);
        stub.sendEmptyExternalResponse(8, 500, "busy");
        var second = setting.futureManager().ofFuture(9);
        stub.sendEmptyExternalResponse(9, 0, null);

        // Messages are handled in send order, so future 7 has completed before future 8.
        EmptyExternalResponseMessage error = (EmptyExternalResponseMessage) failed.get(10, SECONDS);
        assertEquals(500, error.getErrorCode());
        assertEquals("busy", error.getErrorMessage());
        // 错误码 0 是共用的 success
        assertSame(first.get(10, SECONDS), second.get(10, SECONDS));
    }
}
