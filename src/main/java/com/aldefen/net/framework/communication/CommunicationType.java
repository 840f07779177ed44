package com.aldefen.net.framework.communication;

/**
 * 请求的来源
 */
public enum CommunicationType {
    /** 来自用户, 经外部服转来, 需要回复 UserResponseMessage */
    USER_REQUEST,
    /** 逻辑服之间的调用, 需要回复 ResponseMessage */
    INTERNAL_CALL,
    /** 逻辑服之间的单向发送, 不回复 */
    INTERNAL_SEND
}
