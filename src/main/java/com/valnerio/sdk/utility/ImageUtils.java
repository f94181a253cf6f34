/*
 * Fetches images and video thumbnails for display, using FileUtils' base directory as a disk cache
 * keyed by the URL's last path segment. AsyncImageLoader's background task calls
 * getVideoThumbnail, getNetworkBitmap or getBitmap. Each returns the copy on disk when there is
 * one, and otherwise downloads or extracts the image and saves it there. loadImage and loadHead
 * turn values without a scheme into attachment URLs on the configured host, then pass them to one
 * lazily created AsyncImageLoader shared by both.
 */
package com.valnerio.sdk.utility;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.EweiDeskInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageUtils {
    /**
     * Static, so it holds only the URL built by the most recent loadImage call.
     */
    private static String currentUrl;
    private static AsyncImageLoader imageLoader;

    public static Bitmap getVideoThumbnail(String currentUrlString, int width, int height) {
        Bitmap bitmap;

        // The cache key is the last URL segment, so two URLs ending in the same file name share
        // one cached file.
        String fileName = FileUtils.getFileName(currentUrlString);
        if (FileUtils.fileExistsInBaseDir(fileName)) {
            // A cached file is returned as Utils.getSmallBitmap decodes it, and width and height
            // are not applied on this path.
            return Utils.getSmallBitmap(FileUtils.getBaseFile(fileName).getPath());
        }
        bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // From API 14 the header-map overload is used. The empty map adds no request
                // headers.
                retriever.setDataSource(currentUrlString, new HashMap<String, String>());
            } else {
                retriever.setDataSource(currentUrlString);
            }
            // 取得视频帧
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            LogUtils.i("getVideoThumbnail", e.toString());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogUtils.i("getVideoThumbnail", e.toString());
            }
        }

        if (bitmap != null) {
            // OPTIONS_RECYCLE_INPUT recycles the full frame once the cropped thumbnail exists.
            // From AsyncImageLoader the target is 180x120.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The PNG is written under the video's own file name, so the next call for this URL
            // takes the cached branch above. PNG is lossless, so the quality value of 100 has no
            // effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            FileUtils.saveStreamToFile(fileName, new ByteArrayInputStream(baos.toByteArray()));
        } catch (Exception e) {
            LogUtils.i("getVideoThumbnail", e.toString());
        }
        return bitmap;
    }

    public static Bitmap getNetworkBitmap(String currentUrlString, int width, int height) {
        Bitmap bitmap = null;
        String fileName = FileUtils.getFileName(currentUrlString);
        if (FileUtils.fileExistsInBaseDir(fileName)) {
            return Utils.getSmallBitmap(FileUtils.getBaseFile(fileName).getPath());
        } else {
            // 从网络下载
            try {
                LogUtils.i("PicUtil", currentUrlString);
                HttpURLConnection conn = (HttpURLConnection) new URL(currentUrlString).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // A bitmap is produced only when the save succeeded, and it is decoded back from
                // the saved file. A failed save leaves it null.
                if (FileUtils.saveStreamToFile(fileName, is)) {
                    bitmap = Utils.getSmallBitmap(FileUtils.getBaseFile(fileName).getPath());
                }

                is.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 缩放处理
        if (width != 0 && height != 0) {
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        }

        return bitmap;
    }

    public static boolean downloadToCache(String fileName, String currentUrlString) {
        boolean success = false;
        // Unlike the methods above, the cache name here is the caller's fileName, not one taken
        // from the URL. An existing file returns true without any network call.
        if (FileUtils.fileExistsInBaseDir(fileName)) {
            success = true;
        } else {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(currentUrlString).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                success = FileUtils.saveStreamToFile(fileName, is);
                if (!success) {
                    // saveStreamToFile closes the stream only when it succeeds, so the stream is
                    // closed here on failure.
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public static Bitmap getBitmap(String urlString) {
        return getNetworkBitmap(urlString, 0, 0);
    }

    public static void loadImage(ImageView imageView, int defaultRes, String value, boolean isVideo) {
        // A value with no http or https scheme is put into the /api/attachment/{contentUrl}
        // template and prefixed with the host from EweiDeskInfo.
        if (!value.contains("http://") && !value.contains("https://")) {
            currentUrl = EweiDeskInfo.getmHost() + Utils.replaceURL("/api/attachment/{contentUrl}", value);
        } else {
            currentUrl = value;
        }
        if (!TextUtils.isEmpty(currentUrl)) {
            // display sets the same tag again, and its BitmapLoadTask compares against it when the
            // bitmap arrives.
            imageView.setTag(currentUrl);
            // One AsyncImageLoader, and so one memory cache, is shared by loadImage and loadHead.
            if (imageLoader == null) {
                imageLoader = new AsyncImageLoader();
            }
            imageLoader.display(imageView, currentUrl, defaultRes, isVideo);
        }
    }

    public static void loadHead(ImageView imageView, String header) {
        String url = resolveHeadUrl(header);
        if (!TextUtils.isEmpty(url)) {
            imageView.setTag(url);
            if (imageLoader == null) {
                imageLoader = new AsyncImageLoader();
            }
            imageLoader.display(imageView, url, R.mipmap.head, false);
        } else {
            imageView.setImageResource(R.mipmap.head);
        }
    }

    /**
     * An empty header falls back to getOemPhoto. If that is empty too, resolveUrl returns "" and
     * loadHead shows R.mipmap.head without starting a load.
     */
    private static String resolveHeadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            return resolveUrl(url);
        } else {
            return resolveUrl(EweiDeskInfo.getOemPhoto());
        }
    }

    private static String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (!url.contains("http://") && !url.contains("https://")) {
            return EweiDeskInfo.getmHost() + Utils.replaceURL("/api/attachment/{contentUrl}", url);
        } else {
            return url;
        }
    }
}
