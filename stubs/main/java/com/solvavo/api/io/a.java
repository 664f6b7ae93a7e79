// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// its file object, with only the members the module calls.
package com.solvavo.api.io;

import java.io.File;

public class a {
    private final File file;

    /** A file at path; the location type is not used here. */
    public a(String path, int locationType) {
        file = new File(path);
    }

    public boolean dP() {
        return file.exists();
    }

    public File dQ() {
        return file;
    }
}
