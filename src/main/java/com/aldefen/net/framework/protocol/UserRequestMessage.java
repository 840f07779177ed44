/*
 * User request bean; msgId and cacheCondition are copied into the UserResponseMessage reply.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserRequestMessage extends CommonMessage {
    byte stick;
    int msgId;
    byte cacheCondition;
    byte[] attachment;
}
