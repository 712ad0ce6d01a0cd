// Stand-in for Tiny (com.zxy.tiny, not served): the result of a compression to a file.
package com.zxy.tiny.callback;

public interface FileCallback {
    /** Called on the main thread: on success outfile is the JPEG's path, on failure t says why. */
    void callback(boolean isSuccess, String outfile, Throwable t);
}
