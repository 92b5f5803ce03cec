package com.valvizo.pojo;

/**
 * A banner as the ads server sends it (read by Gson). layout, when not empty, is the banner's own
 * layout as XML text.
 */
public class Banner {
    public enum BannerType {
        VALVIZO_TXT,
        GOOGLE,
        NONE
    }

    private String title;
    private String description;
    private String layout;
    private BannerType myType;
    private String colorBackground;
    private String colorTitle;
    private String colorDescription;
    private String image_url;
    private int hideGoogleAds;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLayout() {
        return layout;
    }

    public BannerType getMyType() {
        return myType;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    public String getColorTitle() {
        return colorTitle;
    }

    public String getColorDescription() {
        return colorDescription;
    }

    public String getImage_url() {
        return image_url;
    }

    public int getHideGoogleAds() {
        return hideGoogleAds;
    }

    public String getLink() {
        return link;
    }
}
