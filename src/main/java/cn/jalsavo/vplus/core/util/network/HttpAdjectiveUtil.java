/*
 * Classifies URLs. isHttpOrHttpsUrl checks the scheme prefix of a raw string. The is…Res methods
 * take a parsed Uri and compare the extension of its path's last segment with a fixed list, "js"
 * or "css". A missing path, or a last segment without a dot, gives the empty extension, which
 * matches none of them.
 */
package cn.jalsavo.vplus.core.util.network;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells what kind of web address or resource a URL is, from its scheme and its path's extension.
 */
public final class HttpAdjectiveUtil {

    private static final Set<String> MEDIA_EXTENSIONS = new HashSet<>(Arrays.asList(
            "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "ico",
            "mp3", "wav", "ogg", "aac", "m4a", "amr",
            "mp4", "webm", "3gp", "avi", "mov", "flv", "mkv", "m3u8"));

    private HttpAdjectiveUtil() {
    }

    /**
     * True for an http:// or https:// address (any case).
     */
    public static boolean isHttpOrHttpsUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * An image, audio or video file.
     */
    public static boolean isMediaRes(Uri uri) {
        return MEDIA_EXTENSIONS.contains(extensionOf(uri));
    }

    public static boolean isJsRes(Uri uri) {
        return "js".equals(extensionOf(uri));
    }

    public static boolean isCSSRes(Uri uri) {
        return "css".equals(extensionOf(uri));
    }

    /**
     * The lower-case extension of the uri's path (query and fragment left out), or "".
     */
    private static String extensionOf(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash. For /a.b/c, dot 2 is before slash 4, giving "".
        // For /x/app.JS, the result is "js".
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
