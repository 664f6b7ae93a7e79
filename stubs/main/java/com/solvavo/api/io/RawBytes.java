// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// its raw bytes object, with only the members the module calls.
package com.solvavo.api.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RawBytes {
    private final byte[] bytes;

    public RawBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public InputStream ee() {
        return new ByteArrayInputStream(bytes);
    }
}
