/*
 * Shows one wallpaper full screen with pinch zoom and lets the user save it to the gallery, set it
 * as the device wallpaper, or report it by email. The Wallpapers object arrives serialized in the
 * launching intent and every action reads it. Saving runs through requestStoragePermission, either
 * straight into saveWallpaper or via onRequestPermissionsResult after the system dialog.
 * saveWallpaper counts the download on the server and loads the image with Picasso into a target
 * that inserts it into the media store. Setting the wallpaper uses SetWallpaperTask, which fetches
 * the bitmap with Glide off the main thread and hands it to WallpaperManager on it.
 */
package com.jaldeza.wallpapers;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jaldeza.wallpapers.utils.Utils;
import com.jaldeza.wallpapers.modal.UserLoginData;
import com.jaldeza.wallpapers.modal.Wallpapers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class WallpaperDetailActivity extends AppCompatActivity {

    FloatingActionButton downloadButton, setWallpaperButton, reportButton;

    Wallpapers wallpaper;
    ProgressDialog progressDialog;
    PhotoViewAttacher photoViewAttacher;

    PhotoView photoView;
    FloatingActionsMenu menu;
    RequestQueue requestQueue;
    // Picasso holds its targets weakly: this keeps the one saving the image alive
    Target saveTarget;

    /**
     * Only the read permission is checked; when it is missing, read and write are both requested
     * under code 1, and the save then happens in onRequestPermissionsResult instead of here.
     */
    public void requestStoragePermission() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(WallpaperDetailActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        else {
            saveWallpaper();
        }
    }

    /**
     * Records an analytics event and posts the wallpaper id with a token to the server; the
     * response body is ignored and errors are only logged, so the save never waits on this call.
     */
    public void increaseDownloadCount(final String wallpaper_id) {

        // request token is a salted hash of the wallpaper id
        final String token = Utils.sha1("2iQrl" + wallpaper_id);

        UserLoginData userLoginData = (UserLoginData) getApplication();

        // Reads wallpaper.getTitle(), so wallpaper must already have been set in onCreate.
        userLoginData.trackEvent(wallpaper_id + " - " + wallpaper.getTitle(), getString(R.string.download), getString(R.string.wallpaper_download));

        requestQueue = userLoginData.getRequestQueue();

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "http://wallpapers-api.example/webServices/AppWallpaperDownloadIncrease.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // The parameter key comes from a string resource, so that resource must match the
                // name the server reads.
                params.put(getString(R.string.wallpaper_id), wallpaper_id);

                return params;
            }
        };

        // A 20-second timeout; with a retry count of -1 Volley gives up after the first failed
        // attempt instead of retrying.
        volleyRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        (int) TimeUnit.SECONDS.toMillis(20),
                        -1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        requestQueue.add(volleyRequest);
    }

    public void saveWallpaper()
    {
        // The count is sent before the image loads, so it rises even when the save later fails.
        increaseDownloadCount(wallpaper.getWallpaper_id());

        progressDialog = new ProgressDialog(WallpaperDetailActivity.this);
        progressDialog.setMessage(getString(R.string.saving_wait));
        // The dialog is shown later from onPrepareLoad and dismissed by the load and fail
        // callbacks.
        progressDialog.setIndeterminate(false);

       /*
       * Class extending Target object to save loaded bitmap to device asynchronously
       * */

        class WallpaperSaveTarget implements Target {
            /**
             * Held weakly so the target does not keep the resolver alive; if it has been cleared
             * by the time the bitmap arrives, nothing is written and the save is reported as
             * unsuccessful.
             */
            private final WeakReference<ContentResolver> resolverRef;
            private final String title;
            private final String description;

            public WallpaperSaveTarget(ContentResolver resolver, String title, String description) {
                resolverRef = new WeakReference<ContentResolver>(resolver);
                this.title = title;
                this.description = description;
            }


            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                progressDialog.dismiss();

                // Anchored to the floating menu so the message appears inside this activity's
                // layout.
                Snackbar snackbar = Snackbar.make(menu, R.string.unable_download_wallpaper, Snackbar.LENGTH_LONG);
                // snackbar_text is the design library's message view inside the snackbar;
                // recoloring it makes the text whitePrimary.
                TextView textDownload = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textDownload.setTextColor(getResources().getColor(R.color.whitePrimary));
                snackbar.show();
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ContentResolver resolver = resolverRef.get();
                if (resolver != null) {
                    // null when the media store could not take the image
                    String saved = MediaStore.Images.Media.insertImage(resolver, bitmap, title, description);
                    progressDialog.dismiss();

                    // Success or failure text is chosen from the insertImage return value.
                    Snackbar snackbar = Snackbar.make(menu, saved != null ? R.string.wallpaper_saved_success : R.string.wallpaper_saved_unsuccess, Snackbar.LENGTH_LONG);
                    TextView textDownload = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textDownload.setTextColor(getResources().getColor(R.color.whitePrimary));
                    snackbar.show();

                } else {
                    progressDialog.dismiss();

                    Snackbar snackbar = Snackbar.make(menu, R.string.wallpaper_saved_unsuccess, Snackbar.LENGTH_LONG);
                    TextView textDownload = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textDownload.setTextColor(getResources().getColor(R.color.whitePrimary));
                    snackbar.show();
                }

            }



            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Picasso calls this only before a load it must fetch; when the image is already
                // in its memory cache, onBitmapLoaded is called directly and the dialog never
                // appears.
                progressDialog.show();
            }
        }

        /*
        * Target object that saves the loaded bitmap through the content resolver
        * */

        saveTarget = new WallpaperSaveTarget(getContentResolver(), wallpaper.getTitle() + ".jpg", wallpaper.getDescription());

        // The media store title is the wallpaper title with ".jpg" appended, and the description
        // is passed through as is.
        Picasso.with(this).load(wallpaper.getSrc()).into(saveTarget);
    }

    /**
     * A raw AsyncTask: Params, Progress and Result are all Object, so doInBackground and
     * onPostExecute cast to String[] and Bitmap.
     */
    public class SetWallpaperTask extends AsyncTask {

        /**
         * Its own dialog, separate from the activity's progressDialog field; created in
         * onPreExecute and dismissed in every branch of applyWallpaper.
         */
        ProgressDialog progressDialog;

        /**
         * Runs on the background thread, where get() blocks until Glide has decoded the image;
         * params are unused. Returns null when the load fails or the thread is interrupted, and
         * applyWallpaper reports that as a failure.
         */
        protected Bitmap downloadBitmap(String... params) {
            Bitmap src = null;
            try {
                src = Glide.with(WallpaperDetailActivity.this).load(wallpaper.getSrc()).asBitmap().into(-1, -1).get();
                return src;

            } catch (ExecutionException | InterruptedException e) {
                return src;
            }
        }

        /**
         * Runs on the main thread through onPostExecute; a null bitmap and an IOException from
         * setBitmap both end in the unsuccessful message.
         */
        protected void applyWallpaper(Bitmap result) {
            super.onPostExecute(result);

            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getBaseContext());

            try {
                if (result != null){
                    myWallpaperManager.setBitmap(result);
                    progressDialog.dismiss();

                    // give success message
                    Snackbar snackbar = Snackbar.make(menu, R.string.wallpaper_set_success, Snackbar.LENGTH_LONG);
                    TextView textDownload = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textDownload.setTextColor(getResources().getColor(R.color.whitePrimary));
                    snackbar.show();
                }
                else
                {
                    progressDialog.dismiss();

                    Snackbar snackbar = Snackbar.make(menu, R.string.wallpaper_set_unsuccess, Snackbar.LENGTH_LONG);
                    TextView textDownload = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textDownload.setTextColor(getResources().getColor(R.color.whitePrimary));
                    snackbar.show();
                }

            } catch (IOException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                // Unlike the other branches, this message keeps the default snackbar text color.
                Snackbar.make(menu, R.string.wallpaper_set_unsuccess, Snackbar.LENGTH_LONG).show();
            }

        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because the click handler passes a String[]; calling execute() with
            // no arguments would pass an Object[] and throw here.
            return downloadBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyWallpaper((Bitmap)result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(WallpaperDetailActivity.this);
            progressDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss it while the wallpaper is being set.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_detail);

        // Throws if the intent carries no extras; the key comes from R.string.wallpapers.
        wallpaper = (Wallpapers) getIntent().getExtras().getSerializable(getString(R.string.wallpapers));

        photoView = (PhotoView) findViewById(R.id.wallpaper_image);
        menu = (FloatingActionsMenu) findViewById(R.id.menu);
        downloadButton = (FloatingActionButton) findViewById(R.id.downloadButton);
        setWallpaperButton = (FloatingActionButton) findViewById(R.id.setWallpaperButton);
        reportButton = (FloatingActionButton) findViewById(R.id.reportButton);

        // Adds zoom gestures to photoView; the attacher has to be updated whenever the view's
        // drawable changes.
        photoViewAttacher  = new PhotoViewAttacher(photoView);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Screen size in pixels, passed to override so Glide decodes the image no larger than the
        // display.
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

        // thumbnail(.5f) shows a half-size version first, and crossFade blends it into the full
        // image.
        Glide.with(getApplicationContext()).load(wallpaper.getSrc()).thumbnail(.5f).crossFade().override(screenWidth,screenHeight).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide's defaults.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Recomputes the attacher's zoom bounds for the new drawable; returning false lets
                // Glide set the resource into the view itself.
                photoViewAttacher.update();
                return false;
            }

        }).into(photoView);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task on each click, since an AsyncTask instance can run only once.
                new SetWallpaperTask().execute(new String[0]);
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto: reports@mail.example"));
                // The rfc822 type limits the chooser to apps that handle mail messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report wallpaper for copyright infringement");

                // The recipient address comes from a string resource.
                emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{getString(R.string.reporting_email)});
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi, Waller ! \n\n" +
                        " The wallpaper "+ wallpaper.getTitle() +" is copyrighted. Please remove it from your application. ");

                // A null title lets the system use its default chooser title.
                Intent emailChooser = Intent.createChooser(emailIntent, null);
                startActivity(emailChooser);

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the request code used in requestStoragePermission.
        switch (requestCode) {
            // grantResults[0] belongs to the read permission, the first one requested, and only it
            // decides whether the save runs.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Saves first, then shows the permission-granted toast.
                    saveWallpaper();

                    Toast.makeText(getApplicationContext(), R.string.permission_read_write, Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(getApplicationContext(), R.string.mo_permission_read_write, Toast.LENGTH_SHORT).show();
                }

                return;
            }

        }
    }
}
