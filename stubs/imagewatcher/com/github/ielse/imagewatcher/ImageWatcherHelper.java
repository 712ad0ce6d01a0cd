// Stand-in for ImageWatcher (com.github.ielse.imagewatcher, not served): shows images full-screen over an Activity.
package com.github.ielse.imagewatcher;

import android.app.Activity;
import android.net.Uri;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImageWatcherHelper {

    private final Activity activity;
    private final ImageWatcher.Loader loader;
    private ImageWatcher watcher;

    private ImageWatcherHelper(Activity activity, ImageWatcher.Loader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    public static ImageWatcherHelper with(Activity activity, ImageWatcher.Loader loader) {
        return new ImageWatcherHelper(activity, loader);
    }

    /**
     * Opens the images of {@code urlList} over the Activity's content, starting at the position
     * under which {@code i} is kept in {@code imageGroupList} (its key), or at 0.
     */
    public void show(ImageView i, SparseArray<ImageView> imageGroupList, List<Uri> urlList) {
        if (urlList == null || urlList.isEmpty()) return;
        int position = 0;
        if (imageGroupList != null) {
            for (int k = 0; k < imageGroupList.size(); k++) {
                if (imageGroupList.valueAt(k) == i) {
                    position = imageGroupList.keyAt(k);
                    break;
                }
            }
        }
        position = Math.max(0, Math.min(position, urlList.size() - 1));

        close();
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        watcher = new ImageWatcher(activity, loader);
        watcher.show(urlList, position, new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        root.addView(watcher, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Closes the viewer; returns whether it was open. */
    public boolean handleBackPressed() {
        return close();
    }

    private boolean close() {
        ImageWatcher open = watcher;
        watcher = null;
        if (open == null || open.getParent() == null) return false;
        ((ViewGroup) open.getParent()).removeView(open);
        return true;
    }
}
