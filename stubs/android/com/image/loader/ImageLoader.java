// Stand-in for the image loader library: hands the work on to Picasso.
package com.image.loader;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageLoader {

    private final Picasso picasso;

    private ImageLoader(Context context) {
        picasso = Picasso.with(context);
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public RequestCreator load(String uri) {
        return picasso.load(uri);
    }
}
