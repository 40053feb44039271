/*
 * Shows an image loaded from a URL through Picasso, and waits to load it until the view has a
 * non-zero size. setImageFromUrl stores the wanted URL in m_sSetTo, and onSizeChanged calls it
 * again once the view is sized. m_sLastUrl holds the URL last handed to Picasso, so the same URL
 * is not requested twice in a row. Results arrive through the inner Target, which passes each
 * bitmap to onBitmapDownloaded, where the optional Effect is applied.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;

public class URLImage extends AppCompatImageView implements DownloadImageTask.Listener {

    private String m_sSetTo = null;
    private String m_sLastUrl = null;
    private DownloadImageTask m_cDownloadImageTaskLast = null;

    private Effect effect;
    private Drawable errorImage;

    public boolean sizeTo = true;

    public URLImage(Context context) {
        super(context);
    }

    public URLImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public URLImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEffect(Effect eff) {
        effect = eff;
    }

    public void setErrorImage(Drawable d) {
        errorImage = d;
    }

    public void setImageFromUrl(String sUrl) {
        m_sSetTo = sUrl;

        // Compares the URLs in a null-tolerant way and blanks the view whenever the URL changes,
        // so a reused view does not keep showing the old image while it waits for a size or a
        // download.
        if (sUrl == null ? m_sLastUrl != null : !sUrl.equals(m_sLastUrl)) {
            setImageBitmap(null);
        }

        // wait until the view has a size; onSizeChanged retries the load
        if (getWidth() <= 0 || getHeight() <= 0)
            return;

        // m_sLastUrl is set before the load finishes, so calling again with the same URL does
        // nothing, even if the first load failed.
        if (m_sLastUrl == null || !m_sLastUrl.equals(sUrl)) {
            m_sLastUrl = sUrl;
            // A null or empty URL starts no request; the view shows errorImage, or stays blank if
            // there is none.
            if (sUrl == null || sUrl.isEmpty()) {
                if (errorImage != null)
                    setImageDrawable(errorImage);
            } else {
                if(sizeTo) {
                    // Decodes to the view's size, cropped from the centre; onlyScaleDown leaves
                    // smaller sources unenlarged, e.g. a 1000x800 source in a 200x200 view becomes
                    // 200x200.
                    Picasso.get().load(m_sLastUrl).resize(getWidth(), getHeight()).onlyScaleDown().centerCrop().into(target);
                } else {
                    Picasso.get().load(m_sLastUrl).into(target);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            if (m_sSetTo != null && !m_sSetTo.equals(m_sLastUrl))
                setImageFromUrl(m_sSetTo);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Held in a field so that the target stays strongly reachable while Picasso holds it.
     */
    Target target = new Target();

    @Override
    public void onBitmapDownloaded(Bitmap bitmap) {
        // If the effect returns null, the current image stays in place.
        if (effect != null) {
            Bitmap b = effect.apply(bitmap);
            if(b != null) {
                setImageBitmap(b);
            }
        } else {
            setImageBitmap(bitmap);
        }
    }

    private class Target implements com.squareup.picasso.Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            onBitmapDownloaded(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failure shows errorImage when one is set; otherwise null goes to
            // onBitmapDownloaded.
            if (errorImage != null) {
                setImageDrawable(errorImage);
            } else {
                onBitmapDownloaded(null);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    public interface Effect {
        Bitmap apply(Bitmap b);
    }
}
