/*
 * Lombok bean with no futureId field, unlike ExternalResponseMessage.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

/**
 * 来自外部服务的空结果, 只有错误码与错误信息
 */
@Getter
@Setter
public class EmptyExternalResponseMessage {
    int errorCode;
    String errorMessage;
}
