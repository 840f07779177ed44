/*
 * Encodes a broadcast message as an SBE header followed by the command merge value and the data
 * bytes, and limit then reports where the encoding ended.
 */
package com.aldefen.net.server.logic.codec;

import com.aldefen.net.common.MessageSbe;
import com.aldefen.net.common.kit.ByteKit;
import com.aldefen.net.framework.protocol.BroadcastMulticastMessage;
import com.aldefen.net.sbe.BroadcastMulticastMessageEncoder;
import com.aldefen.net.sbe.MessageHeaderEncoder;

import org.agrona.MutableDirectBuffer;

/**
 * @see com.aldefen.net.sbe.BroadcastMulticastMessageEncoder
 */
@SuppressWarnings("ClassEscapesDefinedScope")
public final class BroadcastMulticastMessageSbe implements MessageSbe<BroadcastMulticastMessage> {

    /**
     * One encoder is reused for every call, so encoder and limit must run on one thread, with
     * limit read after encoder.
     */
    final BroadcastMulticastMessageEncoder encoder = new BroadcastMulticastMessageEncoder();

    @Override
    public void encoder(BroadcastMulticastMessage arg, MessageHeaderEncoder messageHeaderEncoder, MutableDirectBuffer directBuffer) {
        // Writes the header at offset 0 and moves the encoder just past it, so every later field
        // lands behind the header.
        encoder.wrapAndApplyHeader(directBuffer, 0, messageHeaderEncoder);
        encoder.cmdMerge(arg.getCmdMerge());

        byte[] data = ByteKit.getBytes(arg.getData());
        encoder.putData(data, 0, data.length);
    }

    /**
     * Returns the offset just past the last byte written, which from offset 0 is the whole encoded
     * length.
     */
    public int limit() {
        return encoder.limit();
    }
}
