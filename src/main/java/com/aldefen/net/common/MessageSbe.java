package com.aldefen.net.common;

import com.aldefen.net.sbe.MessageHeaderEncoder;

import org.agrona.MutableDirectBuffer;

/**
 * 把消息编码到 buffer 的 offset 0, 之后 limit() 即要发送的长度
 */
public interface MessageSbe<T> {

    void encoder(T arg, MessageHeaderEncoder messageHeaderEncoder, MutableDirectBuffer directBuffer);

    int limit();
}
