package com.lansanix.tools.screcord.Utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a frame of a video as a thumbnail and saves bitmaps as PNG files.
 */
public class VideoUtils {
    private static final VideoUtils instance = new VideoUtils();

    public static VideoUtils getInstance() {
        return instance;
    }

    /**
     * The video's first sync frame scaled and cropped to width x height, or null when no frame can be
     * read. kind names the thumbnail kind (MediaStore.Images.Thumbnails); the size is given
     * explicitly.
     */
    public Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Time is in microseconds; 0 with CLOSEST_SYNC takes the key frame nearest the start.
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return frame == null ? null
                    : ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes dir + name + ".png", creating dir; a null bitmap writes nothing. */
    public boolean saveBitmap(Bitmap bitmap, String name, String dir) {
        if (bitmap == null) {
            return false;
        }
        // If dir can't be made, opening the file below fails and false is returned.
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality 100 is ignored; an existing file of that name is
            // overwritten.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
