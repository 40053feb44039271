/*
 * A RelativeLayout that loads a URL image into its child imageView and shows its child
 * imageProgressBar while the load runs. It uses the same deferral as URLImage: setImageFromUrl
 * stores the URL, and onSizeChanged retries once the layout has a size. Picasso calls the inner
 * Target, whose onPrepareLoad shows the spinner; both success and failure go to
 * onBitmapDownloaded, which hides it. Unlike URLImage, it never blanks the old image and has no
 * error image.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

public class URLImageSpinner extends RelativeLayout implements DownloadImageTask.Listener {

    private String m_sSetTo = null;
    private String m_sLastUrl = null;
    private DownloadImageTask m_cDownloadImageTaskLast = null;

    private Effect effect;

    public void setEffect(Effect e) {
        effect = e;
    }

    public URLImageSpinner(Context context) {
        super(context);
    }

    public URLImageSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public URLImageSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private View getProgressBar() {
        return findViewById(R.id.imageProgressBar);
    }

    /**
     * On a failed load the Effect is called with null, so an Effect used here must accept null.
     */
    private void setBitmap(Bitmap bmp) {
        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        if (effect != null)
            bmp = effect.apply(bmp);
        imageView.setImageBitmap(bmp);
    }

    public void setImageFromUrl(String sUrl) {
        m_sSetTo = sUrl;

        // wait until the view has a size; onSizeChanged retries the load
        if (getWidth() <= 0 || getHeight() <= 0)
            return;

        // A null or empty URL is recorded but starts no request, so the previous image and the
        // spinner's visibility stay as they were.
        if (m_sLastUrl == null || !m_sLastUrl.equals(sUrl)) {
            m_sLastUrl = sUrl;
            if (sUrl != null && !sUrl.isEmpty()) {
                // The request is always resized to the layout's own size, not to imageView's size.
                Picasso.get().load(m_sLastUrl).resize(getWidth(), getHeight()).onlyScaleDown().centerCrop().into(target);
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

    Target target = new Target();

    @Override
    public void onBitmapDownloaded(Bitmap bitmap) {
        // Runs for both success and failure, so the spinner never stays visible after a result.
        getProgressBar().setVisibility(View.GONE);
        setBitmap(bitmap);
    }

    private class Target implements com.squareup.picasso.Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            onBitmapDownloaded(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Passing null clears imageView unless the Effect replaces the null.
            onBitmapDownloaded(null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    public interface Effect {
        Bitmap apply(Bitmap b);
    }
}
