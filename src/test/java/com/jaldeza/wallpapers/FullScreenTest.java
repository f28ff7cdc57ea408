/*
 * Covers the full-screen wallpaper view: opening it from details, zooming with a double tap,
 * saving to the gallery through MediaStore, and setting the wallpaper. It reuses DetailsTest's
 * open, downloads, assertReportMail and the Wm shadow. It waits through await so the paused
 * main-looper clock keeps moving.
 */
package com.jaldeza.wallpapers;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.jaldeza.wallpapers.modal.Wallpapers;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static com.jaldeza.wallpapers.DetailsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the same WallpaperManager shadow, so Wm.set captures the bitmap here too.
 */
@Config(shadows = DetailsTest.Wm.class)
public class FullScreenTest extends AppHarness {

    /** Waits while the clock runs: Picasso batches its replies and PhotoView animates on it. */
    static void await(BooleanSupplier done) {
        // Each poll advances the main looper's clock by 50 ms before testing the condition.
        waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    @Test
    public void imageTapOpensTheZoomableFullScreenView() throws Exception {
        ViewWallpapersActivity details = open(ViewWallpapersActivity.class, "1");
        details.wallpaperImage.performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        // The wallpaper extra is read as a Serializable and must carry id 1.
        assertEquals("1", ((Wallpapers) next.getSerializableExtra("wallpapers")).getWallpaper_id());
        WallpaperDetailActivity full = start(WallpaperDetailActivity.class, next);
        await(() -> full.photoView.getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // Sends down, up, down and up at the same point, 40 ms apart.
        for (int i = 0; i < 4; i++) // a double tap
            full.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
        // A scale above 1.7 shows the double tap zoomed in.
        await(() -> full.photoViewAttacher.getScale() > 1.7f);
    }

    @Test
    public void savesTheImageToTheGallery() throws Exception {
        shadowOf((Application) app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        WallpaperDetailActivity full = open(WallpaperDetailActivity.class, "1");
        full.downloadButton.performClick();
        System.gc(); // as a device may while the image downloads
        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        // The save must insert into MediaStore and raise the download count from 40 to 41.
        await(() -> !resolver.getInsertStatements().isEmpty() && downloads() == 41);
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("Green Valley.jpg", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // An insert followed by a delete would mean the save was rolled back.
        assertTrue("the insert failed and was undone", resolver.getDeleteStatements().isEmpty());
    }

    @Test
    public void setsTheWallpaperAndReports() throws Exception {
        Wm.set = null;
        WallpaperDetailActivity full = open(WallpaperDetailActivity.class, "1");
        full.setWallpaperButton.performClick();
        await(() -> Wm.set != null);
        full.reportButton.performClick();
        assertReportMail(full);
    }
}
