package app.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The MIME type of a file from its extension. */
public final class MimeUtils {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] pairs = {"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
                "wav", "audio/wav", "mp4", "video/mp4", "m4v", "video/mp4", "webm", "video/webm", "3gp", "video/3gpp",
                "mkv", "video/x-matroska", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                "gif", "image/gif", "webp", "image/webp", "pdf", "application/pdf", "txt", "text/plain",
                "html", "text/html", "zip", "application/zip"};
        for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
    }

    private MimeUtils() {
    }

    /** The MIME type for the path's extension, or null when it has none or it is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) return null;
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        String type = TYPES.get(ext);
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
