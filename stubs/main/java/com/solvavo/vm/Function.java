// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// a JavaScript function handed to the module.
package com.solvavo.vm;

public interface Function {
    Object[] execute(Object[] args);
}
