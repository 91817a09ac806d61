/*
 * Robolectric tests that drive the album list screen as a user would. Each test builds a fresh
 * activity in setUp, taps a row or the more-apps button, and reads back through the activity's
 * shadow the intent it tried to start. The tests cover the listed albums, the extras handed to the
 * gallery, the choice between browser and store for more apps, the download notice counted over
 * returns from the gallery, list reloads on package broadcasts, and the update check at launch.
 * tapAlbum and tapMoreApps each consume the next started intent, so each call must follow its own
 * tap.
 */
package com.vellavik.girl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;
import com.oblenia.a0007.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest {

    private AlbumListActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and becoming visible, so the
        // list is laid out and getChildAt returns real row views.
        mActivity = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        mList = (ListView)mActivity.findViewById(R.id.album_list);
    }

    private Intent tapAlbum(int position) {
        mList.performItemClick(mList.getChildAt(position), position, 0);
        // getNextStartedActivity removes the intent it returns, so a second call with no new tap
        // in between would give null.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private Intent tapMoreApps() {
        mActivity.findViewById(R.id.btn_more_app).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void listsTheAppsOwnAlbumsWithTitleAndCover() {
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("First Album", ((TextView)mList.getChildAt(0).findViewById(R.id.album_title)).getText().toString());
        assertEquals("Second Album", ((TextView)mList.getChildAt(1).findViewById(R.id.album_title)).getText().toString());

        // The cover appears after the titles, so the test polls until the second row's image has a
        // drawable instead of asserting at once.
        Waits.until(() -> ((ImageView)mList.getChildAt(1).findViewById(R.id.album_cover)).getDrawable() != null);
    }

    @Test
    public void tapOpensTheGalleryWithTheAlbumCounted() {
        Intent intent = tapAlbum(1);
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mActivity.getPackageName(), intent.getStringExtra("package_name"));
        assertEquals("Second Album", intent.getStringExtra("name"));
        // The cover name is the album's image prefix followed by index 0, matching the second
        // album's prefix pic1_.
        assertEquals("pic1_0", intent.getStringExtra("cover_drawable-name"));
        assertEquals("pic1_", intent.getStringExtra("image_name_prefix"));
        assertEquals(27, intent.getIntExtra("count", 0));
        // The single-album flag travels as the text "false", not as a boolean extra.
        assertEquals("false", intent.getStringExtra("__single__album"));
    }

    @Test
    public void moreAppsOpensTheBrowserWithoutAStoreAndTheStoreWithOne() {
        // With nothing able to handle a store link, the more-apps button falls back to the in-app
        // browser.
        Intent intent = tapMoreApps();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://apps.example/index.html?f=t", intent.getDataString());

        // Registering a resolver for a store-package view intent makes the package manager report
        // a store as present, so the next tap must open a store search instead of the browser.
        Intent storeLink = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.testapp"));
        storeLink.setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(storeLink, store);

        intent = tapMoreApps();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals("market://search?q=pub:examplepublisher", intent.getDataString());
    }

    @Test
    public void downloadNoticeShowsOnTheFirstAndEverySixthReturn() {
        for (int back = 1; back <= 6; back++) {
            // Each pass taps the first album and feeds back a cancelled result, as if the user
            // came back from the gallery. The notice must show on returns 1 and 6 only; returns 2
            // to 5 must leave it hidden.
            shadowOf(mActivity).receiveResult(tapAlbum(0), Activity.RESULT_CANCELED, null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("return " + back, back == 1 || back == 6, dialog != null && dialog.isShowing());
            if (back == 1) {
                assertEquals(mActivity.getString(R.string.dlg_title), shadowOf(dialog).getTitle().toString());
                // Dismissing the first notice keeps it from still counting as showing on the later
                // returns.
                dialog.dismiss();
            }
        }

        // The dialog from the sixth return is still the latest one. Its positive button must lead
        // to the browser once the main looper has run the posted work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumPackageBroadcastsReloadTheList() {
        // A one-element array lets the anonymous observer bump a count that the test can read.
        final int[] reloads = {0};
        mList.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });

        // An album package being added must trigger exactly one reload.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.zn.album2", false);
        assertEquals(1, reloads[0]);
        // A removal flagged as replacing, and a package outside the album namespace, must not
        // reload, so the count stays 1. The plain removal after them makes it 2.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.zn.album2", true);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "org.other.app", false);
        assertEquals(1, reloads[0]);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.zn.album2", false);
        assertEquals(2, reloads[0]);
        // The list still holds the app's own two albums, because the test only sends broadcasts
        // and installs nothing.
        assertEquals(2, mList.getAdapter().getCount());
    }

    private void sendPackageBroadcast(String action, String packageName, boolean replacing) {
        // The package name travels as the scheme-specific part of the data URI, in the form the
        // platform uses for package broadcasts.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        mActivity.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingTheListChecksForUpdates() {
        // Any log line under the update agent's tag is taken as proof that the check ran while the
        // activity was being set up.
        assertFalse(ShadowLog.getLogsForTag(UmengUpdateAgent.TAG).isEmpty());
    }
}
