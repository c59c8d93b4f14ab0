/*
 * Holds a link share's text fields and optional image; all are fixed at construction except the
 * image bytes, which may be set later.
 */
package linkshare;

import fbshare.FacebookShareContent;

/** A link shared to Facebook: its caption, name and description, an image URL and the picture's bytes. */
public class LinkShareContent extends FacebookShareContent {
    public final String link;
    public final String caption;
    public final String name;
    public final String description;
    public final String imageUrl;
    /**
     * Not final and not set by either constructor, so it stays null until assigned.
     */
    public byte[] imageBytes;

    public LinkShareContent(String link, String caption, String name, String description) {
        // The four-argument form leaves imageUrl null.
        this(link, caption, name, description, null);
    }

    public LinkShareContent(String link, String caption, String name, String description, String imageUrl) {
        this.link = link;
        this.caption = caption;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
    }
}
