/*
 * Turns an XML stream into GalleryItem objects, in document order. The pull parser walks every
 * event, and each image start tag, at any depth, becomes one item; other elements and all text are
 * ignored. Parser errors are rethrown as IOException, so callers deal with a single exception
 * type.
 */
package co.renrerel.home.util;

import android.util.Xml;

import co.renrerel.home.icon.GalleryItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the gallery list, one image element per wallpaper:
 * &lt;gallery&gt;&lt;image title="" user="" category="" thumb="URL" preview="URL" download="URL"/&gt;&lt;/gallery&gt;
 * A missing attribute reads as "". A list that is not well-formed XML throws IOException.
 */
public class GalleryListParser {

    /**
     * The stream is left open; the caller owns it and must close it.
     */
    public List<GalleryItem> parse(InputStream in) throws IOException {
        List<GalleryItem> items = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration or the bytes.
            parser.setInput(in, null);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("image")) {
                    GalleryItem item = new GalleryItem();
                    item.setTitle(attribute(parser, "title"));
                    item.setUser(attribute(parser, "user"));
                    item.setCategory(attribute(parser, "category"));
                    item.setThumbUrl(attribute(parser, "thumb"));
                    item.setPreviewUrl(attribute(parser, "preview"));
                    item.setDownloadUrl(attribute(parser, "download"));
                    items.add(item);
                }
            }
        } catch (XmlPullParserException e) {
            // The parser exception is kept as the cause, so its position and message survive.
            throw new IOException(e);
        }
        return items;
    }

    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Returning "" instead of null means the getters of a parsed item never return null.
        return value == null ? "" : value;
    }
}
