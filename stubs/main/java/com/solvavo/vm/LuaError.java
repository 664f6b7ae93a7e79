// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// the error it raises in JavaScript.
package com.solvavo.vm;

public class LuaError extends RuntimeException {
    public final int code;

    public LuaError(int code, String name, String message) {
        super(name + ": " + message);
        this.code = code;
    }

    public LuaError(String message, int code) {
        super(message);
        this.code = code;
    }
}
