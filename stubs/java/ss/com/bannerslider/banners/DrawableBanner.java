/*
 * Stand-in for the banner-slider library's DrawableBanner: a banner showing a drawable resource.
 */
package ss.com.bannerslider.banners;

public class DrawableBanner extends Banner {

    private final int drawable;

    public DrawableBanner(int drawable) {
        this.drawable = drawable;
    }

    /** The drawable resource id to show. */
    public int getDrawable() {
        return drawable;
    }
}
