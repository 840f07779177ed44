/*
 * Reply to a user request; it echoes msgId and cacheCondition and adds the error fields.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserResponseMessage extends CommonMessage {
    int msgId;
    byte cacheCondition;
    int errorCode;
    String errorMessage;
}
