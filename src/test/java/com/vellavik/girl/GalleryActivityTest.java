/*
 * Exercises the full-screen gallery on the first bundled album of 27 images: paging by fling, the
 * thumbnail strip, the slide show, saving to the card and the update check. Each test opens the
 * album the way a list tap does, then drives the screen with touch events and moves the paused
 * main looper on by set times, because page slides, strip selection and bar hiding are all timed.
 * Images are compared by their centre pixel against a fresh decode of the same drawable, and
 * native graphics make those pixels real. The RealWidgets shadows let the strip and the slide
 * player run Android's own widget code, and saved files are removed after each test.
 */
package com.vellavik.girl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.update.UmengUpdateAgent;
import com.vellavik.girl.view.ImageGalleryView;
import com.vellavik.girl.view.SlidePlayer;
import com.oblenia.a0007.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealWidgets.RealAdapterView.class, RealWidgets.RealAbsSpinner.class,
        RealWidgets.RealViewAnimator.class})
public class GalleryActivityTest {

    private ActivityController<GalleryActivity> mController;
    private GalleryActivity mActivity;
    private ImageGalleryView mGalleryView;
    // The folder the gallery saves into, taken from the activity's own constant.
    private final File mSaveDir = new File(GalleryActivity.SAVE_IMAGE_PATH);
    // Recorded before any test runs, so the cleanup deletes the parent folder only when a save
    // created it.
    private final boolean mSdcardExisted = mSaveDir.getParentFile().exists();

    @After
    public void removeSavedPictures() {
        // listFiles returns null when the folder does not exist, as happens when no test saved
        // anything.
        File[] saved = mSaveDir.listFiles();
        if (saved != null) {
            for (File file : saved) {
                file.delete();
            }
            mSaveDir.delete();
        }
        if (!mSdcardExisted) {
            mSaveDir.getParentFile().delete();
        }
    }

    /** Opens the first album as a tap on the album list does, with the album's name given. */
    private void openAlbum(String name, String singleAlbum) {
        // The album list supplies the intent a row tap builds, so the gallery gets the same
        // extras; only the name and the single-album flag are then replaced.
        AlbumListActivity list = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        ((ListView)list.findViewById(R.id.album_list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        intent.putExtra("name", name);
        intent.putExtra("__single__album", singleAlbum);
        // Clearing the log first means the update-check test sees only what this gallery launch
        // writes.
        ShadowLog.clear();
        mController = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        mActivity = mController.get();
        mGalleryView = (ImageGalleryView)mActivity.findViewById(R.id.image_gallery_view);
        // The strip's first selection moves the gallery to its page after 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void openAlbum() {
        openAlbum("First Album", "false");
    }

    private static int colourOf(Bitmap bitmap) {
        // Images are told apart by their centre pixel alone.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int colourOfImage(int index) {
        // Decodes the same drawable straight from resources at full size to serve as the expected
        // image.
        int resId = mActivity.getResources().getIdentifier("pic0_" + index, "drawable", mActivity.getPackageName());
        return colourOf(BitmapFactory.decodeResource(mActivity.getResources(), resId));
    }

    /** The page the gallery shows: the one that stands at the left edge. */
    private View shownPage() {
        // Pages sit at translations of minus one, zero and plus one widths, and the page at zero
        // is the visible one. During a slide no page is at zero, so callers first let the
        // animation finish.
        for (int i = 0; i < mGalleryView.getChildCount(); i++) {
            if (mGalleryView.getChildAt(i).getTranslationX() == 0) {
                return mGalleryView.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private void assertPageShowsImage(int index) {
        assertEquals(index, mGalleryView.getPosition());
        // The image decodes off the main thread, so the test waits until the page's progress
        // indicator is gone before reading the drawable.
        Waits.until(() -> shownPage().findViewById(R.id.process_container).getVisibility() == View.GONE);
        Drawable drawable = ((ImageView)shownPage().findViewById(R.id.imageviewex)).getDrawable();
        // The shown bitmap must match the reference at its centre; for example, position 1 must
        // show pic0_1.
        assertEquals(colourOfImage(index), colourOf(((BitmapDrawable)drawable).getBitmap()));
    }

    /** A quick horizontal swipe across the middle of the screen. */
    private void fling(int fromX, int toX) {
        // The events share one down time and come 10 ms apart over 50 ms, quick enough for the
        // gesture detector to report a fling.
        long down = SystemClock.uptimeMillis();
        int y = mGalleryView.getHeight() / 3;
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Four moves cover the distance in quarters. On a 480 px width, a swipe from 360 to
            // 120 moves through 300, 240, 180 and 120.
            mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, y, 0));
        }
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, y, 0));
        // Idling for 500 ms lets the 200 ms page slide finish, so a page rests at translation
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void tap() {
        long down = SystemClock.uptimeMillis();
        // A down and an up at one spot with no move in between counts as a tap, not a drag.
        int x = mGalleryView.getWidth() / 2;
        int y = mGalleryView.getHeight() / 3;
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // Used to land on a chosen image before acting on it, since setting the strip's selection does
    // not move the gallery at once.
    private void selectThumbnail(int position) {
        ((Gallery)mActivity.findViewById(R.id.thumbnails)).setSelection(position);
        // The strip reports the selection on its next layout; the gallery follows 300 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void swipesPageThroughTheAlbum() {
        openAlbum();
        // The bottom bar must hide as soon as a drag starts.
        View bottomBar = mActivity.findViewById(R.id.bottom_container);
        assertPageShowsImage(0);

        int width = mGalleryView.getWidth();
        // A right-to-left swipe moves forward and the reverse moves back.
        fling(width * 3 / 4, width / 4);
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        assertPageShowsImage(1);
        fling(width / 4, width * 3 / 4);
        assertPageShowsImage(0);

        // Swiping back at position 0 must show the no-previous toast and leave the position
        // unchanged.
        fling(width / 4, width * 3 / 4);
        assertEquals(mActivity.getString(R.string.no_prev_images), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mGalleryView.getPosition());

        // Jumping straight to index 26, the last of the 27 images, sets up the forward boundary
        // without 26 swipes.
        mGalleryView.resetPages(26, false);
        fling(width * 3 / 4, width / 4);
        assertEquals(mActivity.getString(R.string.no_next_images), ShadowToast.getTextOfLatestToast());
        assertPageShowsImage(26);
    }

    @Test
    public void thumbnailStripLoadsEveryImageAndMovesTheGallery() {
        openAlbum();
        Gallery strip = (Gallery)mActivity.findViewById(R.id.thumbnails);
        // The strip must have one entry per image, 27 in all.
        assertEquals(27, strip.getAdapter().getCount());
        // The strip first shows a placeholder, so the test polls until the first thumbnail holds a
        // decoded bitmap.
        Waits.until(() -> {
            ImageView thumbnail = (ImageView)strip.getChildAt(0).findViewById(R.id.thumbnail);
            return thumbnail.getDrawable() instanceof BitmapDrawable;
        });
        ImageView thumbnail = (ImageView)strip.getChildAt(0).findViewById(R.id.thumbnail);
        assertEquals(colourOfImage(0), colourOf(((BitmapDrawable)thumbnail.getDrawable()).getBitmap()));
        // The loaded thumbnail must use center-crop scaling.
        assertEquals(ImageView.ScaleType.CENTER_CROP, thumbnail.getScaleType());

        strip.setSelection(5);
        // After 250 ms the gallery must still be on image 0, and after 350 ms in total it must be
        // on image 5. This pins the follow-up delay between 250 and 350 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, mGalleryView.getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertPageShowsImage(5);

        View bottomBar = mActivity.findViewById(R.id.bottom_container);
        // Left alone for 7 s, the bar must hide by itself; each tap after that toggles it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        tap();
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        tap();
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
    }

    @Test
    public void slideShowPlaysToTheLastImage() {
        openAlbum();
        // Starting at 24 leaves three slides, 24, 25 and 26, so four 4 s periods, 16 s in all, are
        // enough for the show to end.
        selectThumbnail(24);
        SlidePlayer player = (SlidePlayer)mActivity.findViewById(R.id.slide_player);

        mActivity.findViewById(R.id.btn_play_slides).performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, player.getVisibility());
        // While the show plays, the player shows and the gallery is hidden.
        assertEquals(View.INVISIBLE, mGalleryView.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4 * 4));
        assertFalse(player.isPlaying());
        assertEquals(mActivity.getString(R.string.slide_show_ends), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, mGalleryView.getVisibility());
        // When the show ends, the gallery must come back on the last slide shown.
        assertPageShowsImage(26);
    }

    @Test
    public void backStopsTheSlideShowOnTheSlideShown() {
        openAlbum();
        SlidePlayer player = (SlidePlayer)mActivity.findViewById(R.id.slide_player);
        mActivity.findViewById(R.id.btn_play_slides).performClick();
        // Each frame moves the clock on; the third slide comes after two 4 s zooms.
        long start = SystemClock.uptimeMillis();
        // Running one task at a time stops the loop as soon as the third slide, index 2, is
        // current, before the show can move further.
        while (player.getCurrentSlideIndex() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(SystemClock.uptimeMillis() - start >= 8000);
        // Pressing back during play must stop the show without closing the activity, leaving the
        // gallery on the slide that was showing.
        mActivity.onBackPressed();
        assertFalse(player.isPlaying());
        assertFalse(mActivity.isFinishing());
        assertPageShowsImage(2);
    }

    @Test
    public void savesTheShownPictureAsJpeg() throws Exception {
        openAlbum();
        selectThumbnail(3);
        mActivity.findViewById(R.id.btn_save_pic).performClick();
        // The file name is the album name plus the one-based image number, so image index 3 is
        // saved with the number 4.
        File saved = new File(mSaveDir, "First Album-4.jpg");
        Waits.until(saved::exists);
        Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);

        // The success toast ends with the save folder's path.
        assertEquals(mActivity.getString(R.string.save_pic_succeed) + "/sdcard/girls/", ShadowToast.getTextOfLatestToast());
        try (InputStream in = new FileInputStream(saved)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so these two bytes show the file was
            // written as JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // The media scanner is asked for the new file, as current platforms allow.
        List<Intent> broadcasts = shadowOf(mActivity).getBroadcastIntents();
        // The last broadcast sent must be the scan request for the saved file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void finishesASaveWhenTheUserLeavesBeforeItRuns() {
        openAlbum();
        List<Runnable> tasks = new ArrayList<>();
        // Queuing AsyncTask work instead of running it holds the save back until the activity has
        // been torn down.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        mActivity.findViewById(R.id.btn_save_pic).performClick();
        mController.pause().stop().destroy();

        // Running the held task after destroy must still write the file for the first image.
        tasks.get(0).run();
        assertTrue(new File(mSaveDir, "First Album-1.jpg").exists());
    }

    @Test
    public void refusesToSaveOutsideTheFolder() {
        // A name containing a parent-folder step would put the file beside the save folder. The
        // save must report failure and write nothing there.
        openAlbum("../escape", "false");
        mActivity.findViewById(R.id.btn_save_pic).performClick();
        Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(mActivity.getString(R.string.save_pic_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mSaveDir.getParentFile(), "escape-1.jpg").exists());
    }

    @Test
    public void checksForUpdatesOnlyAsASingleAlbum() {
        openAlbum("First Album", "false");
        // Opened as part of an app with several albums, the gallery must not check for updates;
        // opened as a single album, it must.
        assertTrue(ShadowLog.getLogsForTag(UmengUpdateAgent.TAG).isEmpty());
        openAlbum("First Album", "true");
        assertFalse(ShadowLog.getLogsForTag(UmengUpdateAgent.TAG).isEmpty());
    }
}
