// Stand-in for Tiny (com.zxy.tiny, not served): compresses a picture (Uri, File or Bitmap) to a JPEG file in its compress folder.
package com.zxy.tiny;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zxy.tiny.callback.FileCallback;
import com.zxy.tiny.core.AppContext;
import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decodes the source scaled down so its longer side is at most {@link #MAX_SIDE} pixels, turns it
 * upright as its EXIF orientation says, and writes it as a JPEG of quality {@link #QUALITY}.
 * The work runs on a background thread; the callback comes on the main thread.
 */
public final class Tiny {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 76;
    private static final Tiny INSTANCE = new Tiny();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger counter = new AtomicInteger();

    private Tiny() {
    }

    public static Tiny getInstance() {
        return INSTANCE;
    }

    /**
     * This stub takes only a Uri, File or Bitmap; Tiny also accepts a file path, byte array,
     * InputStream or resource id.
     */
    public Source source(Uri uri) {
        return new Source(uri, null, null);
    }

    public Source source(File file) {
        return new Source(null, file, null);
    }

    public Source source(Bitmap bitmap) {
        return new Source(null, null, bitmap);
    }

    /** Deletes every file in the compress folder; true when all went. */
    public boolean clearCompressDirectory() {
        boolean ok = true;
        File[] files = FileKit.getDefaultFileCompressDirectory().listFiles();
        if (files != null) {
            for (File f : files) ok &= f.delete();
        }
        return ok;
    }

    public final class Source {
        private final Uri uri;
        private final File file;
        private final Bitmap bitmap;

        Source(Uri uri, File file, Bitmap bitmap) {
            this.uri = uri;
            this.file = file;
            this.bitmap = bitmap;
        }

        /**
         * Unlike Tiny, whose file compressor takes options through withOptions, this stub always
         * compresses with its fixed size limit and quality.
         */
        public FileCompressor asFile() {
            return new FileCompressor(this);
        }
    }

    public final class FileCompressor {
        private final Source source;

        FileCompressor(Source source) {
            this.source = source;
        }

        public void compress(final FileCallback callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String out = null;
                    Throwable error = null;
                    try {
                        out = compressNow(source);
                    } catch (Throwable t) {
                        error = t;
                    }
                    final String outfile = out;
                    final Throwable t = error;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.callback(t == null, outfile, t);
                        }
                    });
                }
            });
        }
    }

    private String compressNow(Source source) throws IOException {
        Bitmap bitmap;
        int rotation = 0;
        if (source.bitmap != null) {
            bitmap = scaleDown(source.bitmap);
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(source, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("not a picture: " + (source.uri != null ? source.uri : source.file));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded = decode(source, options);
            if (decoded == null) throw new IOException("cannot decode " + (source.uri != null ? source.uri : source.file));
            bitmap = scaleDown(decoded);
            rotation = rotation(source);
        }
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        File out = new File(FileKit.getDefaultFileCompressDirectory(),
                "tiny-" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".jpg");
        OutputStream os = new FileOutputStream(out);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) {
                throw new IOException("JPEG encoding failed");
            }
        } finally {
            os.close();
        }
        return out.getAbsolutePath();
    }

    private static Bitmap scaleDown(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int max = Math.max(w, h);
        if (max <= MAX_SIDE) return bitmap;
        float scale = MAX_SIDE / (float) max;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    private static InputStream open(Source source) throws IOException {
        if (source.file != null) return new FileInputStream(source.file);
        InputStream in = AppContext.get().getContentResolver().openInputStream(source.uri);
        if (in == null) throw new IOException("cannot open " + source.uri);
        return in;
    }

    private static Bitmap decode(Source source, BitmapFactory.Options options) throws IOException {
        InputStream in = open(source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Degrees the picture must turn to stand upright, from its EXIF orientation; 0 when unknown. */
    private static int rotation(Source source) {
        try {
            ExifInterface exif;
            if (source.file != null) {
                exif = new ExifInterface(source.file.getAbsolutePath());
            } else if ("file".equals(source.uri.getScheme()) && source.uri.getPath() != null) {
                exif = new ExifInterface(source.uri.getPath());
            } else if (Build.VERSION.SDK_INT >= 24) {
                InputStream in = open(source);
                try {
                    exif = new ExifInterface(in);
                } finally {
                    in.close();
                }
            } else {
                return 0;
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
