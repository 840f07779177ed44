/*
 * Abstract Lombok bean for the shared fields. SbeKit never touches communicationType;
 * AbstractRequestOnFragment sets it before the handler runs.
 */
package com.aldefen.net.framework.protocol;

import com.aldefen.net.framework.communication.CommunicationType;

import lombok.Getter;
import lombok.Setter;

/**
 * 经由 SbeKit 编解码的消息: 消息公共实体, 用户身份与业务数据
 */
@Getter
@Setter
public abstract class CommonMessage {
    int cmdMerge;
    long futureId;
    long userId;
    CommunicationType communicationType;
    byte[] data;
}
