package com.aldefen.net.server;

import com.aldefen.net.framework.communication.FutureManager;
import com.aldefen.net.framework.protocol.CommonMessage;

import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 逻辑服配置
 */
@Getter
@Setter
@Accessors(fluent = true)
public class NetServerSetting {
    /** Aeron channel, 同一 channel 与 streamId 即一条总线 */
    String channel = "aeron:ipc";
    int streamId = 1;
    FutureManager futureManager = new FutureManager();
    /** 业务处理: 收到的请求 -> 回复的业务数据 */
    Function<CommonMessage, byte[]> requestHandler;
    /** 由 NetServer 设置, 用于发送回复 */
    NetServer netServer;
}
