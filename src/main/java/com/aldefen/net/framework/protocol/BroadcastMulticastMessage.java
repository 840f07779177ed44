/*
 * Lombok bean; unlike CommonMessage subclasses it has no futureId or userId.
 */
package com.aldefen.net.framework.protocol;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BroadcastMulticastMessage {
    int cmdMerge;
    byte[] data;
}
