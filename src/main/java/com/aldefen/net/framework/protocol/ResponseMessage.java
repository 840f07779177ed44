/*
 * Internal-call reply; errorCode stays 0 and errorMessage null unless set.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResponseMessage extends CommonMessage {
    int errorCode;
    String errorMessage;
}
