// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// the base of the libraries it offers to JavaScript.
package com.solvavo.libintf;

public abstract class JSLibrary {
    public abstract Object[] execute(String methodName, Object[] params);

    public abstract String[] getMethods();

    public abstract String getNameSpace();

    /** A library without a constructor of its own creates nothing. */
    public Object createInstance(Object[] params, long widgetRef) {
        return null;
    }
}
