/*
 * The static with() methods make a fresh loader per call, so url and placeholder are never shared
 * between views. into() stamps the view with its url, runs the download on a shared background
 * pool, and posts the decoded bitmap back to the main thread. There the stamp is compared again,
 * which is what lets the newest url win.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.abglvcha.main.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an http(s) image off the main thread and sets it on an ImageView, showing the
 * placeholder meanwhile: ImageLoader.with(context).load(url).placeholder(resId).into(imageView).
 * A view that was handed another url in the meantime keeps the newer one.
 */
public class ImageLoader {
    /**
     * Shared by every loader: at most three downloads run at once, and the rest wait in the pool's
     * queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, AppUtils.newThreadFactory("image-loader", true));

    public Context context;
    public String url;
    public int placeholderId;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /**
     * Only the view's context is kept; the view itself must still be passed to into().
     */
    public static ImageLoader with(ImageView view) {
        return new ImageLoader(view.getContext());
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader placeholder(int resId) {
        this.placeholderId = resId;
        return this;
    }

    public void into(final ImageView view) {
        // 0 means no placeholder was set, so the view keeps its current image until a bitmap
        // arrives.
        if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
        final String link = url;
        // Tagged even for a null or non-http url, so a download still running for an earlier url
        // finds the tag changed and is dropped.
        view.setTag(R.id.image_loader_url, link);
        if (link == null || !(link.startsWith("http://") || link.startsWith("https://"))) {
            return;
        }
        executor.execute(() -> {
            final Bitmap bitmap = download(link);
            if (bitmap != null) {
                AppHelper.runOnUiThread(() -> {
                    // For example, a view given url A and then url B: when A's bitmap arrives the
                    // tag is B, so A is not shown.
                    if (link.equals(view.getTag(R.id.image_loader_url))) {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Null for a status other than 200, for any exception, or when the stream does not decode; the
     * connection is disconnected in every case.
     */
    private static Bitmap download(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
