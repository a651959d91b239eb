/*
 * Stand-in for the banner-slider library's Banner: the base class of the banners a slider shows.
 */
package ss.com.bannerslider.banners;

public abstract class Banner {
}
