/*
 * Keeps one child image VISIBLE and the rest GONE, with currentIndex naming the visible one.
 * addBanner turns each banner into a child view sized by bannerParams, and set_width resizes every
 * child at once. slideRunnable, posted on slideHandler, advances currentIndex cyclically and posts
 * itself again. onAttachedToWindow starts that loop and onDetachedFromWindow cancels it, so it
 * runs only while the view is attached.
 */
package app.garrero;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.DrawableBanner;
import ss.com.bannerslider.banners.RemoteBanner;

/**
 * Shows its banners one at a time, each bannerWidth wide and half as high, and moves to the next
 * one every few seconds while the view is attached. A DrawableBanner shows its drawable, a
 * RemoteBanner loads its image URL through the app's ImageLoader.
 */
public class BannerSlider extends FrameLayout {

    /**
     * Milliseconds between slides, used both for the first post and for every repost.
     */
    private static final long SLIDE_DELAY = 4000L;

    /**
     * MATCH_PARENT by default, which bannerParams pairs with a WRAP_CONTENT height instead of
     * halving it.
     */
    int bannerWidth = LayoutParams.MATCH_PARENT;
    int currentIndex = 0;
    Handler slideHandler = new Handler();

    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            // Posts itself again even with zero or one child, so the loop keeps ticking and starts
            // advancing once a second banner is added. With three children and currentIndex 2, the
            // next index is 3 % 3 = 0.
            if (getChildCount() > 1)
                showBanner((currentIndex + 1) % getChildCount());
            slideHandler.postDelayed(this, SLIDE_DELAY);
        }
    };

    public BannerSlider(Context context) {
        super(context);
    }

    public BannerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the width of every banner in pixels; the height is half of it.
     */
    public void set_width(int width) {
        bannerWidth = width;
        // Existing children get fresh params here; children added later get them from addBanner.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayoutParams(bannerParams());
        }
    }

    public void addBanner(Banner banner) {
        ImageView bannerView;
        if (banner instanceof RemoteBanner) {
            NetworkImageView networkImageView = new NetworkImageView(getContext());
            networkImageView.setImageUrl(((RemoteBanner) banner).getUrl(),
                    AppController.getInstance().getImageLoader());
            bannerView = networkImageView;
        } else {
            bannerView = new ImageView(getContext());
            if (banner instanceof DrawableBanner)
                bannerView.setImageResource(((DrawableBanner) banner).getDrawable());
        }
        bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Only the current banner is visible; the first one added is shown at once.
        bannerView.setVisibility(getChildCount() == currentIndex ? View.VISIBLE : View.GONE);
        addView(bannerView, bannerParams());
    }

    private LayoutParams bannerParams() {
        // Only a positive width is halved: 600 gives 600 x 300, while MATCH_PARENT, which is
        // negative, keeps the height at WRAP_CONTENT.
        int height = bannerWidth > 0 ? bannerWidth / 2 : LayoutParams.WRAP_CONTENT;
        return new LayoutParams(bannerWidth, height, Gravity.CENTER);
    }

    private void showBanner(int index) {
        // Hides the old child before switching, so only one banner is visible at a time; both
        // indices must refer to existing children.
        getChildAt(currentIndex).setVisibility(View.GONE);
        currentIndex = index;
        getChildAt(currentIndex).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cancels any pending run first, so a second attach does not start a second loop.
        slideHandler.removeCallbacks(slideRunnable);
        slideHandler.postDelayed(slideRunnable, SLIDE_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        slideHandler.removeCallbacks(slideRunnable);
        super.onDetachedFromWindow();
    }
}
