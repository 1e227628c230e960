package app.util;

import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Asks Fresco's image pipeline whether an image is already cached, and keeps a loaded image in the
 * pipeline's memory cache.
 */
public final class ImageCacheHelper {
    private ImageCacheHelper() {
    }

    /** True when the image of the uri is in the memory or disk cache. */
    public static boolean isCached(Uri uri) {
        if (!Fresco.hasBeenInitialized()) return false;
        ImagePipeline pipeline = Fresco.getImagePipeline();
        return pipeline.isInBitmapMemoryCache(uri) || pipeline.isInDiskCacheSync(uri);
    }

    /** Starts loading the image of the url into the pipeline's caches; the load to hand to put. */
    public static DataSource<CloseableReference<CloseableImage>> load(String url) {
        if (!Fresco.hasBeenInitialized()) return null;
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url), null);
    }

    /** Lets the load finish in the cache and releases the caller's hold on it. */
    public static void put(DataSource<CloseableReference<CloseableImage>> source, String url) {
        if (source == null) return;
        if (source.isFinished()) {
            CloseableReference.closeSafely(source.getResult());
            source.close();
        }
    }
}
