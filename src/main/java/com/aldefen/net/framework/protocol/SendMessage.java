/*
 * Same fields as RequestMessage, but a separate type for one-way sends, which get no reply.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SendMessage extends CommonMessage {
    int hopCount;
    byte[] attachment;
}
