// Stand-in for Tiny (com.zxy.tiny, not served): where compressed files go.
package com.zxy.tiny.core;

import java.io.File;

public final class FileKit {

    private FileKit() {
    }

    /** The folder Tiny writes its JPEGs to (in the app's cache folder); made when missing. */
    public static File getDefaultFileCompressDirectory() {
        File dir = new File(AppContext.get().getCacheDir(), "tiny");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
