// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// its application settings, with only the members the module calls.
package com.solvavo.android;

public class a {
    private static final a instance = new a();

    public static a g() {
        return instance;
    }

    /** The app's folder: the running activity's files folder. */
    public String q() {
        return KonyMain.getActivityContext().getFilesDir().getPath();
    }
}
