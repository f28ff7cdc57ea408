/*
 * Drives UploadActivity from picking an image to the upload that BackendStub records. open signs
 * user 1 in and waits for HomeActivity's three categories. pick writes a PNG from BackendStub's
 * images to the cache, answers the screen's picker request with that file's Uri, and returns the
 * Uri. The tests check a full upload with a title and a category, the two refusals that send
 * nothing, and a thumbnail tap that opens a preview Picasso fills.
 */
package com.jaldeza.wallpapers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.BackendStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppHarness {

    private static UploadActivity open() {
        signIn(1, "active");
        start(HomeActivity.class, new Intent());
        // All three categories must be loaded before the upload screen starts, because the first
        // test then picks index 1 of the category spinner.
        waitUntil(() -> HomeActivity.categories.size() == 3);
        return start(UploadActivity.class, new Intent());
    }

    private static Uri pick(UploadActivity upload) throws Exception {
        File file = new File(app().getCacheDir(), "pick.png");
        Files.write(file.toPath(), BackendStub.images.get("green.png"));
        upload.findViewById(R.id.buttonChooseImage).performClick();
        // Taking the picker intent off the queue proves the click asked for ACTION_GET_CONTENT,
        // and it lets receiveResult answer that very request.
        Intent request = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(upload).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return Uri.fromFile(file);
    }

    @Test
    public void uploadsChosenImageWithTitleAndCategory() throws Exception {
        UploadActivity upload = open();
        pick(upload);
        ((EditText) upload.findViewById(R.id.editTextTitle)).setText("My Hills");
        ((Spinner) upload.findViewById(R.id.spinnerCategory)).setSelection(1);
        upload.findViewById(R.id.buttonUpload).performClick();
        waitUntil(upload::isFinishing);
        // The upload is read back as the last wallpaper in BackendStub, so the new entry must land
        // at the end of the list.
        BackendStub.Wallpaper sent = BackendStub.wallpapers.get(BackendStub.wallpapers.size() - 1);
        assertEquals("My Hills", sent.title);
        assertEquals("2", sent.category_id);
        assertEquals("1", sent.user_id);
        // The expected dimensions come from the first stored wallpaper rather than a written-out
        // value, so the test follows BackendStub's data.
        assertEquals(BackendStub.wallpapers.get(0).dimensions, sent.dimensions);
    }

    @Test
    public void refusesNoImageOrEmptyTitleWithoutSending() throws Exception {
        UploadActivity upload = open();
        EditText title = upload.findViewById(R.id.editTextTitle);
        title.setText("My Hills");
        // With no image chosen, tapping the thumbnail must open nothing; that is checked at the
        // end with nextStarted.
        upload.findViewById(R.id.imageViewThumbnail).performClick();
        upload.findViewById(R.id.buttonUpload).performClick();
        assertEquals(upload.getString(R.string.choose_image_first), ShadowToast.getTextOfLatestToast());
        pick(upload);
        // A title of only spaces counts as empty, and this time the field shows an error instead
        // of a toast.
        title.setText("  ");
        upload.findViewById(R.id.buttonUpload).performClick();
        assertNotNull(title.getError());
        // Lets any queued work run before checking that no upload request arrived and nothing was
        // started.
        settle();
        assertNull(BackendStub.lastRequest("AppWallpaperUpload"));
        assertNull(nextStarted(upload));
        assertFalse(upload.isFinishing());
    }

    @Test
    public void thumbnailOpensPreviewShowingTheImage() throws Exception {
        UploadActivity upload = open();
        Uri image = pick(upload);
        upload.findViewById(R.id.imageViewThumbnail).performClick();
        Intent next = shadowOf(upload).getNextStartedActivity();
        // The preview receives the picked Uri as the String extra ImageUri.
        assertEquals(image.toString(), next.getStringExtra("ImageUri"));
        ImageView preview = start(ImagePreviewActivity.class, next).findViewById(R.id.fullScreenPreview);
        // Picasso batches its replies on a 200 ms delay of the paused clock: advance it while waiting.
        waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return preview.getDrawable() != null;
        });
    }
}
