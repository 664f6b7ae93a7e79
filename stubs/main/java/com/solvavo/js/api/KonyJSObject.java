// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// the base of objects handed to JavaScript.
package com.solvavo.js.api;

public class KonyJSObject {
    /** The persistent handle of the JavaScript object, 0 when there is none. */
    protected long aOO;
}
