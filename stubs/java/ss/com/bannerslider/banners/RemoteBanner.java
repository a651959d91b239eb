/*
 * Stand-in for the banner-slider library's RemoteBanner: a banner showing an image from a URL.
 */
package ss.com.bannerslider.banners;

public class RemoteBanner extends Banner {

    private final String url;

    public RemoteBanner(String url) {
        this.url = url;
    }

    /** The URL of the image to show. */
    public String getUrl() {
        return url;
    }
}
