/*
 * Shows one image full screen. onCreate reads the "ImageUri" string extra from the launching
 * intent, and Picasso loads it asynchronously into the fullScreenPreview image view.
 */
package com.jaldeza.wallpapers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImagePreviewActivity extends Activity
{
    String imageUri;
    ImageView previewImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        previewImage = (ImageView) findViewById(R.id.fullScreenPreview);

        Bundle b = getIntent().getExtras();
        imageUri = b.getString("ImageUri");

        Picasso.with(getApplicationContext()).load(imageUri).into(previewImage);
    }
}
