/*
 * Runs hand-written gallery XML through GalleryListParser.parse from an in-memory UTF-8 stream and
 * checks the GalleryItem fields it yields and the exception a broken list raises.
 */
package co.renrerel.home.util;

import static org.junit.Assert.assertEquals;

import co.renrerel.home.icon.GalleryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryListParserTest {

    @Test
    public void missingAttributesReadAsEmpty() throws Exception {
        List<GalleryItem> items = new GalleryListParser().parse(
                stream("<gallery><image title=\"Lake\" thumb=\"t.png\"/></gallery>"));
        assertEquals(1, items.size());
        GalleryItem item = items.get(0);
        // String concatenation turns a null getter result into the text null, so this string
        // matches only if each missing attribute reads as an empty string.
        assertEquals("Lake|t.png|||||", item.getTitle() + "|" + item.getThumbUrl() + "|" + item.getUser()
                + "|" + item.getCategory() + "|" + item.getPreviewUrl() + "|" + item.getDownloadUrl() + "|");
    }

    @Test(expected = IOException.class)
    public void malformedListThrowsIOException() throws Exception {
        // The image element is never closed, so the XML is not well formed and parse must report
        // it as an IOException.
        new GalleryListParser().parse(stream("<gallery><image title=\"Lake\"></gallery>"));
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
