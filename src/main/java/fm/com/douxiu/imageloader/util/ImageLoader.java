/*
 * Loads bitmaps into ImageViews through a process-wide singleton, with a byte-sized LruCache in
 * front. loadImage tags the view with the path and serves a cache hit at once. On a miss it queues
 * a task on a fixed pool whose queue hands out the newest task first. The worker downloads or
 * decodes the file, caches the bitmap and posts to the main thread. There the bitmap is set only
 * if the view's tag still equals the path.
 */
package fm.com.douxiu.imageloader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures into ImageViews on a pool of threads, newest request first, with an in-memory
 * cache. A picture is set only while its (recycled) view still waits for that path.
 */
public class ImageLoader {
    /**
     * Only one value exists, and getInstance does not read its type argument.
     */
    public enum Type {
        LIFO
    }

    /**
     * Created once, inside the synchronized getInstance.
     */
    private static ImageLoader mInstance;

    private final ThreadPoolExecutor mThreadPool;
    /**
     * The budget is an eighth of the maximum heap in bytes, since sizeOf counts bytes. For
     * example, a 256 MB heap allows 32 MB of bitmaps before the least recently used are evicted.
     */
    private final LruCache<String, Bitmap> mLruCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * Core and maximum are both threadCount and the queue is unbounded, so the pool never grows
     * past threadCount threads and execute never rejects a task.
     */
    private ImageLoader(int threadCount) {
        // offer puts each task at the head, so the threads take the newest request first
        mThreadPool = new ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>() {
                    @Override
                    public boolean offer(Runnable r) {
                        // The executor only queues once all core threads exist. The first
                        // threadCount tasks start at once; each later one goes to the head, so the
                        // most recent scroll position loads first.
                        return offerFirst(r);
                    }
                });
    }

    /**
     * threadCount only matters on the first call; every later caller shares that pool.
     */
    public static synchronized ImageLoader getInstance(int threadCount, Type type) {
        if (mInstance == null) {
            mInstance = new ImageLoader(threadCount);
        }
        return mInstance;
    }

    public void loadImage(final String path, final ImageView imageView, final boolean isFromNet) {
        // The tag is set before the cache lookup so that any older task still running for this
        // view sees a different path and skips setting its bitmap.
        imageView.setTag(path);
        Bitmap cached = mLruCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Two misses for the same path each queue their own load; only after one finishes does the
        // next call hit the cache.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = isFromNet ? download(path) : BitmapFactory.decodeFile(path);
                // A failed download or decode caches nothing, so a later loadImage for this path
                // tries again.
                if (bm == null) {
                    return;
                }
                mLruCache.put(path, bm);
                // Views may only be touched on the main thread, hence the post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against recycled rows: if a row was bound to path A and then to
                        // B, A's bitmap arrives with the tag already B and is dropped.
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bm);
                        }
                    }
                });
            }
        });
    }

    /**
     * Any exception, including a bad URL or a timeout, yields null.
     */
    private static Bitmap download(String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream is = conn.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which loadImage treats like
                // a failed download.
                return BitmapFactory.decodeStream(is);
            } finally {
                // Runs after the stream is closed, whether decoding succeeded or threw.
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
