/*
 * Hands out one shared zero-length array, for null input or length 0, instead of allocating a new
 * one.
 */
package com.aldefen.net.common.kit;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ByteKit {

    /** 长度为 0 的数组共用一个 */
    final byte[] EMPTY = new byte[0];

    /** null 当作空数组 */
    public byte[] getBytes(byte[] bytes) {
        return bytes == null ? EMPTY : bytes;
    }

    public byte[] ofBytes(int length) {
        // A negative length still reaches new byte[] and throws NegativeArraySizeException.
        return length == 0 ? EMPTY : new byte[length];
    }
}
