package app.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Loads a server image into an ImageView through Glide.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * onShown runs once the image shows; onFailed (may be null) runs after a failed load. With
     * useCache false the load skips Glide's caches and goes to the server again.
     */
    public static void load(String url, ImageView view, Runnable onShown, @Nullable Runnable onFailed, boolean useCache, Drawable placeholder) {
        Glide.with(view).load(url).placeholder(placeholder)
                .skipMemoryCache(!useCache)
                .diskCacheStrategy(useCache ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Glide allows no new load from inside its callback, so the fallback is
                        // posted.
                        if (onFailed != null) view.post(onFailed);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        onShown.run();
                        return false;
                    }
                })
                .into(view);
    }
}
