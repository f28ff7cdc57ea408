/*
 * Shows one wallpaper passed in the launching intent, filling the detail views and loading a
 * width-scaled preview, and lets the user mark it as a favorite, save it or set it as the device
 * wallpaper. The apply and download buttons both set isSetWallpaper and then call applyWallpaper,
 * which either asks for storage permission or starts the matching background task.
 * onRequestPermissionsResult resumes that same choice after a grant, so isSetWallpaper must be set
 * before applyWallpaper runs. Each path first posts a download-count increase with Volley, then an
 * AsyncTask fetches the full bitmap with Glide off the main thread and either saves it as a JPEG
 * or hands it to WallpaperManager, reporting the outcome in a Snackbar.
 */
package com.jaldeza.wallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.jaldeza.wallpapers.utils.FavoriteService;
import com.jaldeza.wallpapers.utils.Utils;
import com.jaldeza.wallpapers.modal.UserLoginData;
import com.jaldeza.wallpapers.modal.Wallpapers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ViewWallpapersActivity extends AppCompatActivity {
    public TextView titleText;
    public TextView uploaderText;
    public TextView descriptionText;
    public TextView downloadsText;
    public TextView categoryText;
    public TextView dimensionsText;
    public TextView sizeText;
    public ImageView wallpaperImage;
    public TextView legalInfoText;
    public TextView reportText;
    FloatingActionButton applyButton;
    FloatingActionButton downloadButton;
    FloatingActionButton favoriteButton;
    RequestQueue requestQueue;
    private CollapsingToolbarLayout collapsingToolbar = null;
    /**
     * The wallpaper on screen, read from the intent extras in onCreate; every click handler and
     * both tasks read it, and the favorite handler changes its is_favorite flag in place.
     */
    Wallpapers wallpaper;
    String userId;
    String userStatus;
    RelativeLayout descriptionContainer;
    SharedPreferences favoritePrefs;
    /**
     * Copied from the application object only in onCreate; this class never reads the login status
     * again, so a login finished in LoginActivity shows up here only once onCreate runs again.
     */
    boolean loggedIn;
    /**
     * Picks between setting and saving: the apply button sets it to true and the download button
     * to false. Both applyWallpaper and the permission callback read it.
     */
    boolean isSetWallpaper;
    /**
     * Assigned only after saveBitmap writes successfully, so it always points to the last file
     * written without error.
     */
    File downloadedFile;

    /**
     * Shown when a user who is not logged in taps favorite; its one button opens LoginActivity,
     * and because it is cancelable, tapping outside simply closes it.
     */
    public void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.login_to_mark_favorite)
                .setCancelable(true)
                .setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(ViewWallpapersActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts a form request with the wallpaper id and a token built as the SHA-1 of the salt string
     * followed by the id, so for id "42" the hashed input is the salt with "42" appended. It also
     * logs an analytics event through the application object. The response body is ignored and
     * errors are only logged, so the save or set goes ahead whatever happens here.
     */
    public void increaseDownloadCount(final String wallpaper_id) {
        //salt prepended to the wallpaper id for the download token hash
        final String downloadConsts = "TOKEN_SALT_PLACEHOLDER";
        String token = Utils.sha1(downloadConsts + wallpaper_id);
        UserLoginData userLoginData = (UserLoginData) getApplication();
        userLoginData.trackEvent(wallpaper_id + " - " + wallpaper.getTitle(), getString(R.string.download), getString(R.string.wallpaper_download));

        //Post Request
        requestQueue = userLoginData.getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://app-server.example/webServices/AppWallpaperDownloadIncrease.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley", error.toString());
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put(getString(R.string.wallpaper_id), wallpaper_id);
                return params;
            }

        };
        // The timeout is 20 seconds (20000 ms), and the retry count of -1 means Volley makes one
        // attempt and never retries.
        stringRequest.setRetryPolicy
                (new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add it to the RequestQueue
        requestQueue.add(stringRequest);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the app's wallpapers folder on external
     * storage. The file name is the title with slashes and backslashes changed to underscores, so
     * "Sky/Night\1" becomes "Sky_Night_1.jpg". A file with the same name is overwritten. It
     * returns true only when opening, compressing and flushing throw nothing. It runs on
     * DownloadWallpaperTask's worker thread.
     */
    public boolean saveBitmap(Bitmap bmp) {
        boolean isSuccess;

        //writing the bitmap into a jpg image
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/" + getString(R.string.app_name) + "/wallpapers/");
        if (!myDir.exists()) {
            // Creates every missing folder in the path in one call.
            myDir.mkdirs();
        }
        String fileName = wallpaper.getTitle().replace('/', '_').replace('\\', '_') + ".jpg";
        File file = new File(myDir, fileName);
        if (!file.exists ()) {
            file = new File(myDir, fileName);
        }
        // Try-with-resources closes the stream on both paths. Any exception, including a storage
        // permission error, leads to a false return.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            isSuccess = true;
            downloadedFile = file;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Checks only the read permission but asks for read and write together under request code 1,
     * which the callback matches. When permission is missing, nothing more happens here;
     * onRequestPermissionsResult carries on after the user answers.
     */
    public void applyWallpaper() {
        //check the permission
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }else {
            //if permission is already granted then
            if (!isSetWallpaper) {
                //if it is downloading then
                downloadWallpaper();
            } else {
                //if it is intended to set wallpaper then
                //increasing the downloadCount, with the wallpaper ID wallpaper_id
                increaseDownloadCount(wallpaper.getWallpaper_id());
                // An AsyncTask instance can run only once, so every tap builds a new one.
                SetWallpaperTask setWallpaper = new SetWallpaperTask();
                setWallpaper.execute();
            }
        }
    }

    /**
     * Also used by the Retry action of the download failure Snackbar, so every retry posts one
     * more count increase.
     */
    public void downloadWallpaper() {
        increaseDownloadCount(wallpaper.getWallpaper_id());
        DownloadWallpaperTask downloadWallpaperTask = new DownloadWallpaperTask();
        downloadWallpaperTask.execute();
    }

    /*
     * The result of the permission is checked and the corresponding actions are taken accordingly
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only applyWallpaper asks for permission, always with code 1, so no other codes are
        // handled. Only the first result is checked, and it belongs to READ_EXTERNAL_STORAGE, the
        // first permission requested. A grant repeats applyWallpaper's branch with the value
        // isSetWallpaper held when the button was tapped.
        switch ( requestCode ) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    if (!isSetWallpaper) {
                        downloadWallpaper();
                    } else {
                        increaseDownloadCount(wallpaper.getWallpaper_id());
                        SetWallpaperTask setWallpaper = new SetWallpaperTask();
                        setWallpaper.execute();
                    }
                    Toast.makeText(getApplicationContext(), R.string.permission_read_write, Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(getApplicationContext(), R.string.mo_permission_read_write, Toast.LENGTH_SHORT).show();

                }

            }

        }

    }


    @Override
    public void onBackPressed() {

        // Nothing is added to the default back behavior; the toolbar's up arrow is sent here as
        // well.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_wallpapers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Makes the toolbar's navigation icon act the same as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        wallpaperImage= (ImageView) findViewById(R.id.imageViewWallpaperDetail);
        titleText = (TextView) findViewById(R.id.textWallNameDetail);
        uploaderText = (TextView) findViewById(R.id.textUploaderNameDetail);
        descriptionText = (TextView) findViewById(R.id.textWallpaperDesc);
        downloadsText = (TextView) findViewById(R.id.downloads);
        categoryText = (TextView) findViewById(R.id.categoryText);
        dimensionsText = (TextView) findViewById(R.id.dimensions);
        sizeText = (TextView) findViewById(R.id.size);
        legalInfoText = (TextView) findViewById(R.id.legalInfo);
        reportText = (TextView) findViewById(R.id.Report);
        applyButton = (FloatingActionButton) findViewById(R.id.fab_apply);
        downloadButton = (FloatingActionButton) findViewById(R.id.fab_download);
        favoriteButton = (FloatingActionButton) findViewById(R.id.fab_favorite);
        descriptionContainer = (RelativeLayout) findViewById(R.id.relativeLayoutContainer);

        applyButton.setIcon(R.mipmap.ic_gallery);
        downloadButton.setIcon(R.mipmap.ic_download);
        favoriteButton.setIcon(R.mipmap.ic_heart_outlined);
        applyButton.setTitle(getString(R.string.set));

        // The launching intent must carry extras with a Serializable Wallpapers under
        // "wallpapers". getExtras returns null when there are none, and the calls below need a
        // non-null wallpaper.
        wallpaper= (Wallpapers) getIntent().getExtras().getSerializable("wallpapers");

        // The user id, status and login flag are read once here and kept for the favorite handler.
        userId = ((UserLoginData) getApplication()).getUser_id();
        userStatus = ((UserLoginData) getApplication()).getUser_status();
        loggedIn = ((UserLoginData) getApplication()).isLogin_status();

        titleText.setText(wallpaper.getTitle());
        uploaderText.setText(wallpaper.getUploaded_by());
        descriptionText.setText(wallpaper.getDescription());
        //next lines read the stored screen width, create the URL and fetch the wallpaper
        SharedPreferences sharedPreferences = getSharedPreferences("ScreenWidth", MODE_PRIVATE);
        // Falls back to 720 when no screen width has been stored. This width only scales the
        // preview URL; both tasks load the full getSrc URL directly.
        int screenWidth = sharedPreferences.getInt ("width", 720);
        String fileUrl = Utils.buildSlirUrl (wallpaper.getSrc(),screenWidth);
        // With SOURCE, Glide keeps the original download in its disk cache, not the resized
        // result.
        Glide.with(this).load(fileUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(wallpaperImage);

        wallpaperImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The favorite flag is the string "1" or "0", not a boolean.
        if (wallpaper.getIs_favorite().equals("1")){
            favoriteButton.setIcon(R.mipmap.ic_heart);
        }
        //if description is not available, the container will be hided.
        if(wallpaper.getDescription().trim().equals("") || wallpaper.getDescription().trim().equals(".")) {
            descriptionContainer.setVisibility(View.GONE);
        }
        //setting the texts
        downloadsText.setText(getString(R.string.downloads_count) + wallpaper.getDownloads());
        sizeText.setText(getString(R.string.size_shown) + wallpaper.getSize());
        dimensionsText.setText(wallpaper.getDimensions() );
        categoryText.setText( wallpaper.getCategory());
        //saves the current wallpaper id in the favorite preferences
        favoritePrefs = getSharedPreferences(getString(R.string.favorite), MODE_PRIVATE);
        String wallpaper_id = wallpaper.getWallpaper_id();
        SharedPreferences.Editor editor = favoritePrefs.edit();
        editor.putString(getString(R.string.wallpaper_id), wallpaper_id );
        editor.apply();

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loggedIn){
                    //changes the icons of like and dislike
                    if(wallpaper.getIs_favorite().equals("1")){
                        favoriteButton.setIcon(R.mipmap.ic_heart_outlined);
                    }else{
                        favoriteButton.setIcon(R.mipmap.ic_heart);
                    }
                    //sets favorite of the current wallpaper image
                    String wallpaperId = wallpaper.getWallpaper_id();
                    String is_favorite = wallpaper.getIs_favorite();
                    FavoriteService favoriteService = new FavoriteService( );
                    // The service gets the flag as it was before the toggle, together with the
                    // tapped view.
                    favoriteService.setFavorite(getApplicationContext(), userId, v, wallpaperId, is_favorite, wallpaper.getTitle());
                    // "0" becomes "1"; any other value, "1" included, becomes "0".
                    if (is_favorite.equals("0")){
                        wallpaper.setIs_favorite("1");
                    }else{
                        wallpaper.setIs_favorite("0");
                    }
                    is_favorite = wallpaper.getIs_favorite();
                    SharedPreferences.Editor editor = favoritePrefs.edit();
                    editor.putString(getString(R.string.favorite), is_favorite);
                    editor.apply();
                    // Prints the flag just stored to standard output.
                    System.out.println(favoritePrefs.getString(getString(R.string.favorite), null));

                }else{
                    showLoginDialog();
                }}
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the call so that both the immediate path and a later permission
                // callback take the set-wallpaper branch.
                isSetWallpaper = true;
                applyWallpaper();
            }});

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if it is intended to download wallpaper i,then
                isSetWallpaper = false;
                applyWallpaper();
            }});
        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chooser of apps that can send a message, with the subject, recipient and
                // a body that names this wallpaper's title already filled in.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                String[] addresses = {"support@app-mail.example"};

                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Report wallpaper for copyright infringement");
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_TEXT, "Hi, Waller ! \n\n The wallpaper " + wallpaper.getTitle() + " is copyrighted. Please remove it from your application. ");
                Intent chooserIntent = Intent.createChooser(intent, null);
                startActivity(chooserIntent);


            }
        });
        wallpaperImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same Wallpapers object on, under a key read from a string resource,
                // not the literal key used to read it above.
                Intent intent = new Intent(ViewWallpapersActivity.this, WallpaperDetailActivity.class);
                intent.putExtra(getString(R.string.wallpapers), wallpaper);
                startActivity(intent);
            }
        });
        legalInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value "admin" opens the admin legal page; any other value opens the users
                // page.
                if(wallpaper.getLegal_info().equals("admin")){
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://app-server.example/legal-info/admin-legal-info.php"));

                      startActivity(intent);
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://app-server.example/legal-info/users-legal-info.php"));
                    startActivity(intent);
                }

            }
        });
    }


    /**
     * Raw AsyncTask: doInBackground runs fetchAndSaveBitmap on a worker thread, and onPostExecute
     * casts the result to Boolean and calls showResult on the UI thread. A non-cancelable progress
     * dialog covers the whole run.
     */
    public class DownloadWallpaperTask extends AsyncTask {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ViewWallpapersActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Boolean fetchAndSaveBitmap(String... string) {
            boolean isSuccess;
            Bitmap myBitmap = null;
            try {
                // get() blocks the worker thread until the full bitmap has loaded. If the load
                // fails, myBitmap stays null and the task reports failure.
                myBitmap = Glide.with(ViewWallpapersActivity.this).load(wallpaper.getSrc()).asBitmap().into(-1,-1).get();
            } catch (ExecutionException | InterruptedException e) {
                //this is just to catch the error, if any.
            }
            if (myBitmap == null) {
                isSuccess = false;
            } else {
                isSuccess = saveBitmap(myBitmap);
            }
            return isSuccess;
        }

        /**
         * Both branches close the progress dialog before they show a Snackbar on top of the apply
         * button.
         */
        protected void showResult(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            if (isSuccess) {
                progressDialog.dismiss();
                Snackbar wallpaperSavedSuccess = Snackbar
                        .make(applyButton, R.string.wallpaper_saved_success, Snackbar.LENGTH_LONG);
                // The Snackbar's own text view is looked up so its text can be made white.
                TextView textView = (TextView) wallpaperSavedSuccess.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.whitePrimary));
                wallpaperSavedSuccess.show();
            } else {
                progressDialog.dismiss();
                // The failure Snackbar stays until it is dismissed. Its Retry action calls
                // downloadWallpaper directly, which starts a new task and skips applyWallpaper's
                // permission check.
                Snackbar wallpaperUnSuccess = Snackbar
                        .make(applyButton, R.string.wallpaper_set_unsuccess, Snackbar.LENGTH_INDEFINITE)

                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadWallpaper();
                            }
                        });
                TextView textView = (TextView) wallpaperUnSuccess.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.whitePrimary));
                wallpaperUnSuccess.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAndSaveBitmap();
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }
    }

    /**
     * Same structure as DownloadWallpaperTask, but the fetched bitmap goes to WallpaperManager
     * instead of a file.
     */
    public class SetWallpaperTask extends AsyncTask {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ViewWallpapersActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Boolean fetchAndSetWallpaper(String... string) {
            boolean isSuccess;
            Bitmap myBitmap = null;
            try {
                // This is a blocking load of the full source image on the worker thread, the same
                // as in the download task.
                myBitmap = Glide.with(ViewWallpapersActivity.this).load(wallpaper.getSrc()).asBitmap().into(-1,-1).get();
            } catch (ExecutionException | InterruptedException e) {
                //this is just to catch the error, if any.
            }
            if (myBitmap == null) {
                isSuccess = false;
            } else {
                //setting the wallpaper in the desktop
                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getBaseContext());
                try {
                    // An IOException here returns false at once, which shows the failure Snackbar.
                    myWallpaperManager.setBitmap(myBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                isSuccess = true;
            }

            return isSuccess;
        }

        protected void showResult(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            if (isSuccess) {
                progressDialog.dismiss();
                Snackbar wallpaperSetSuccess = Snackbar
                        .make(applyButton, R.string.wallpaper_set_success, Snackbar.LENGTH_LONG);
                TextView textView = (TextView) wallpaperSetSuccess.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.whitePrimary));
                wallpaperSetSuccess.show();
            } else {
                progressDialog.dismiss();
                // Unlike the download failure, this Snackbar closes by itself and has no Retry
                // action; the user taps apply again to retry.
                Snackbar wallpaperUnSuccess = Snackbar
                        .make(applyButton, R.string.wallpaper_set_unsuccess, Snackbar.LENGTH_LONG);
                TextView textView = (TextView) wallpaperUnSuccess.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.whitePrimary));
                wallpaperUnSuccess.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAndSetWallpaper();
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }
    }
}
