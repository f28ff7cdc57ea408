/*
 * Collects an image, a title, a description and a category, then posts them as form fields to the
 * upload service through the app's shared Volley queue. The chooser sets imageUri in
 * onActivityResult and shows it in the thumbnail, and tapping the thumbnail opens a full preview
 * of the same Uri. upload() checks the image and the title, reads the whole image into memory,
 * encodes it and sends it. Success closes the screen; any failure leaves the form filled and shows
 * a toast. The category list is taken from HomeActivity at creation time, so spinner positions
 * line up with the categories field.
 */
package com.jaldeza.wallpapers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.jaldeza.wallpapers.modal.Categories;
import com.jaldeza.wallpapers.modal.UserLoginData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a signed-in user send a wallpaper: an image from the device, a title, a description and a
 * category. The image travels base64-encoded.
 */
public class UploadActivity extends AppCompatActivity {

    /**
     * Request code that ties the chooser's result back to this screen in onActivityResult.
     */
    static final int PICK_IMAGE = 1;

    /**
     * Set only by a successful pick and null until then; both upload() and the thumbnail tap check
     * it.
     */
    Uri imageUri;
    ImageView thumbnail;
    EditText titleEdit;
    EditText descriptionEdit;
    Spinner categorySpinner;
    /**
     * Kept in the same order as the spinner entries, so a spinner position is also an index into
     * this list.
     */
    List<Categories> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        thumbnail = (ImageView) findViewById(R.id.imageViewThumbnail);
        titleEdit = (EditText) findViewById(R.id.editTextTitle);
        descriptionEdit = (EditText) findViewById(R.id.editTextDescription);
        categorySpinner = (Spinner) findViewById(R.id.spinnerCategory);

        // The categories HomeActivity loaded for its drawer; none when it has not loaded them.
        categories = HomeActivity.categories != null ? HomeActivity.categories : new ArrayList<Categories>();
        // Spinner labels are built in list order. An empty list gives an empty spinner and, later,
        // an empty category_id.
        List<String> names = new ArrayList<>();
        for (Categories category : categories) {
            names.add(category.getCategory_name());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        findViewById(R.id.buttonChooseImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageUri != null) {
                    Intent intent = new Intent(UploadActivity.this, ImagePreviewActivity.class);
                    // The Uri travels as its string form under the key ImageUri.
                    intent.putExtra("ImageUri", imageUri.toString());
                    startActivity(intent);
                }
            }
        });

        ((Button) findViewById(R.id.buttonUpload)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, leaves the previous image and thumbnail in
        // place.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            // Glide loads the picked content into the thumbnail off the main thread.
            Glide.with(this).load(imageUri).into(thumbnail);
        }
    }

    /**
     * Validates, encodes and posts the form, and every early return leaves the screen open with
     * the input intact. The image is checked before the title, so when neither is set only the
     * image toast shows.
     */
    void upload() {
        final String title = titleEdit.getText().toString().trim();
        if (imageUri == null) {
            Toast.makeText(this, R.string.choose_image_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (title.isEmpty()) {
            titleEdit.setError(getString(R.string.title_required));
            return;
        }

        final String image;
        try {
            // A null stream or a read error lands in the catch, which shows the failure toast and
            // sends no request.
            InputStream in = getContentResolver().openInputStream(imageUri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is copied into memory 8 KB at a time. Base64 then grows it by a
            // third, so a 3 MB image becomes a 4 MB form field.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // NO_WRAP keeps the base64 text on a single line, without the line breaks every 76
            // characters that the default flags insert.
            image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | NullPointerException e) {
            Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        final String description = descriptionEdit.getText().toString();
        int selected = categorySpinner.getSelectedItemPosition();
        // Falls back to an empty id when nothing is selected (position -1) or the list is empty.
        // With three categories and the second one chosen, position 1 sends the id of
        // categories.get(1).
        final String categoryId = selected >= 0 && selected < categories.size() ? categories.get(selected).getCategory_id() : "";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/webServices/AppWallpaperUpload.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only a JSON object whose success field is 1 counts as done. optInt
                            // gives 0 for a missing or non-numeric field, so such replies fall
                            // through to the failure toast.
                            if (new JSONObject(response).optInt("success") == 1) {
                                // The application context is used because the toast must outlive
                                // this activity, which finish() closes on the next line.
                                Toast.makeText(getApplicationContext(), R.string.upload_done, Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            // treated as a failed upload
                        }
                        Toast.makeText(getApplicationContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors and timeouts end here, and the form stays filled so the
                        // user can send again.
                        Log.e("Volley", error.toString());
                        Toast.makeText(getApplicationContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body, so user_id is the value
                // of HomeActivity.userId at send time, not at the tap.
                params.put("user_id", Integer.toString(HomeActivity.userId));
                params.put("title", title);
                params.put("description", description);
                params.put("category_id", categoryId);
                params.put("image", image);
                return params;
            }
        };
        // Sets a 20-second timeout. With a retry count below zero, Volley makes no second attempt,
        // so a timed-out upload goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ((UserLoginData) getApplication()).getRequestQueue().add(stringRequest);
    }
}
