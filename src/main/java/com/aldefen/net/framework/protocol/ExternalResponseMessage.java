/*
 * Lombok bean; FutureManager.complete reads futureId to find the waiting future. payload holds raw
 * bytes.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

/**
 * 来自外部服务的结果数据
 */
@Getter
@Setter
public class ExternalResponseMessage {
    long futureId;
    int errorCode;
    String errorMessage;
    int externalServerId;
    byte[] payload;
}
