/*
 * Supplies inline pictures for Html.fromHtml: each img source is parsed as a Uri, opened through
 * the content resolver and decoded into a Drawable sized to its intrinsic dimensions. Any source
 * that can't be opened or decoded yields null, so that image is dropped.
 */
package com.valmelio.indo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;

/**
 * The pictures of a track-info text for {@link Html#fromHtml(String, Html.ImageGetter,
 * Html.TagHandler)}: an &lt;img&gt; source that the content resolver can open (a file, content or
 * resource address) is shown at its own size; any other source, or one that cannot be read, is
 * left out (null). The text is read on the main thread, so nothing is fetched from the network.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    private final Context context;

    /** The html is the text whose sources this gets. */
    public HtmlImageGetter(Context context, String html) {
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        if (source == null) {
            return null;
        }
        // Try-with-resources closes the stream on every path; a source the resolver can't open
        // throws, and the catch below turns that into null.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(source))) {
            Drawable picture = in != null ? Drawable.createFromStream(in, source) : null;
            if (picture != null) {
                // A Drawable with no bounds has an empty rectangle and is drawn at no size, so the
                // decoded size is applied here.
                picture.setBounds(0, 0, picture.getIntrinsicWidth(), picture.getIntrinsicHeight());
            }
            return picture;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
