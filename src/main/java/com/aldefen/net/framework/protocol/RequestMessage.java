/*
 * Internal-call request; hopCount and attachment come on top of the shared CommonMessage fields.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RequestMessage extends CommonMessage {
    int hopCount;
    byte[] attachment;
}
