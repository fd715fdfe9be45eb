/*
 * Plain data holder for one wallpaper entry, created empty and then filled field by field through
 * its setters, as GalleryListParser does for each image element it reads.
 */
package co.renrerel.home.icon;

/**
 * One wallpaper of the gallery list: its title, who made it, its category and the addresses of
 * its thumbnail, preview and full-size image.
 */
public class GalleryItem {

    /**
     * All six fields start null on a new item; GalleryListParser sets each one to its attribute
     * value, or to "" when the attribute is missing.
     */
    private String title;
    private String user;
    private String category;
    private String thumbUrl;
    private String previewUrl;
    private String downloadUrl;

    /**
     * The no-argument constructor lets a parser create the item first and fill it afterwards.
     */
    public GalleryItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /** The image the grid shows: the thumbnail. */
    public String getImageUrl() {
        // Returns the same field as getThumbUrl, so setThumbUrl also changes the image the grid
        // shows.
        return thumbUrl;
    }
}
