package abbi.io.abbisdk;

/**
 * Addresses of the SDK's own images on its assets server, which AssetCache downloads once and
 * keeps.
 */
public class ImageKeys {
    public static final String CLOSE_BUTTON = SdkClient.getAssetsUrl() + "images/close.png";
    public static final String CLOSE_ICON = SdkClient.getAssetsUrl() + "images/close_icon.png";
    public static final String markerImage = SdkClient.getAssetsUrl() + "images/marker.png";
    public static final String bubbleImage = SdkClient.getAssetsUrl() + "images/bubble.png";
    public static final String disabledBubbleImage = SdkClient.getAssetsUrl() + "images/bubble_disabled.png";
}
