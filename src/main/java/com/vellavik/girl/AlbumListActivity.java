/*
 * Lists the albums in this app and in every installed package whose activities answer the
 * com.vellavik.girl.ALBUM_PROVIDER action, each package describing its albums in an album_info XML
 * resource. onCreate builds the list through initAlbumList; if the list is empty, it shows an
 * error and finishes. Tapping an album counts its images on first use, then starts GalleryActivity
 * with the album in the intent extras. A package broadcast receiver rebuilds the list when a
 * matching package is added, changed or removed. Returning from the gallery may show a dialog that
 * points to more apps.
 */
package com.vellavik.girl;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.vellavik.Constants;
import com.vellavik.girl.support.AppHelper;
import com.oblenia.a0007.R;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AlbumListActivity extends BaseActivity {
    /**
     * Filled by loadAlbumsFromPackage and shared by reference with the adapter; refreshAlbumList
     * swaps in a new list and hands it to the adapter.
     */
    private ArrayList<AlbumInfo> mAlbumInfoList = new ArrayList<AlbumInfo>();
    private BroadcastReceiver mPackageChangeReceiver = null;
    private AlbumListAdapter mAdapter = null;
    private AlertDialog mDialog = null;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because an empty result means the activity finishes
        // instead of showing the list.
        initAlbumList();
        if (mAlbumInfoList.size() > 0) {
            setContentView(R.layout.album_list);
            
            final ListView list = (ListView)findViewById(R.id.album_list);
            mAdapter = new AlbumListAdapter(this, mAlbumInfoList);
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final AlbumInfo ai = mAlbumInfoList.get(position);
                    // count is 0 until the image scan has run, so the scan runs on each tap while
                    // count stays 0. The scan writes its result into ai.count and returns true
                    // whenever the package could be read, so a scan that finds no images still
                    // opens the gallery.
                    if (ai.count > 0 || analyzeAlbumImageCount(ai)) {
                        final Intent intent = new Intent(AlbumListActivity.this, GalleryActivity.class);
                        injectIntentData(intent, ai);
                        intent.putExtra(Constants.INTENT_KEY_SINGLE_ALBUM, "false");
                        // Request code 1 is not checked; onActivityResult reacts to any returning
                        // activity.
                        startActivityForResult(intent, 1);
                    }
                    else {
                        Toast.makeText(AlbumListActivity.this, getString(R.string.album_open_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            
            findViewById(R.id.btn_more_app).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.launchMoreAppPage(AlbumListActivity.this);
                }
            });

            checkUpdate();
        }
        else {
            Toast.makeText(this, getString(R.string.runtime_error), Toast.LENGTH_SHORT).show();
            finish();
        }

        initPackageChangeReceiver();        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AppHelper.shouldShowDownloadNotification decides whether to prompt each time a started
        // activity returns.
        if (AppHelper.shouldShowDownloadNotification(this)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.dlg_title);
            dialogBuilder.setMessage(R.string.dlg_content);
            dialogBuilder.setPositiveButton(R.string.dlg_pos_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppHelper.launchMoreAppPage(AlbumListActivity.this);
                }
            });
            dialogBuilder.setNegativeButton(R.string.dlg_neg_btn, null);
            // Kept so onDestroy can dismiss the dialog if the activity goes away while it is still
            // showing.
            mDialog = dialogBuilder.show();
        }
    }
    
    // Counts the consecutive drawables named <prefix>0, <prefix>1, ... in the album package.
    protected boolean analyzeAlbumImageCount(final AlbumInfo ai) {
        // Stays false only when the package context or its resources cannot be obtained, for
        // example after the package was uninstalled; the caller then shows an error toast.
        boolean ret = false;
        final String packageName = ai.packageName;
        final String imagePrefix = ai.imageNamePrefix;
        try {
            final Context c = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            final Resources r = c.getResources();
            // Stops at the first missing index, so a gap ends the album. With image0..image4
            // present and image5 missing, count becomes 5. At most 100 indices are checked; with all
            // of them present, count is 100.
            ai.count = 100;
            for (int i = 0; i < 100; ++i) {
                int resId = r.getIdentifier(imagePrefix + i, "drawable", packageName);
                if (resId == 0) {
                    ai.count = i;
                    break;
                }
            }
            ret = true;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered at the end of onCreate on both branches, so it is
        // unregistered here.
        if (mPackageChangeReceiver != null) {
            unregisterReceiver(mPackageChangeReceiver);
            mPackageChangeReceiver = null;
        }
        mAlbumInfoList.clear();
        mAlbumInfoList = null;
        
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        super.onDestroy();
    }
    
    private void initPackageChangeReceiver() {
        mPackageChangeReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Only the three actions in the filter are handled. The package name comes from
                // the package: URI in the intent data.
                if (Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
                    Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                    Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    final String packageName = intent.getData().getSchemeSpecificPart();
                    final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    // Only packages whose name starts with "com.zn" trigger a rebuild; all other
                    // package events are ignored.
                    final boolean thisApp = (!TextUtils.isEmpty(packageName) && packageName.startsWith("com.zn"));
                    // A removal with EXTRA_REPLACING set is part of an update and is followed by
                    // an added broadcast, so the rebuild waits for that second event.
                    if (thisApp && !(Intent.ACTION_PACKAGE_REMOVED.equals(action) && replacing)) {
                        refreshAlbumList();
                    }
                }
            }
        };
        
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, and an intent with data matches a filter
        // only when the filter names its scheme; without this line, none of these broadcasts would
        // arrive.
        filter.addDataScheme("package");
        registerReceiver(mPackageChangeReceiver, filter);
    }
    
    /**
     * Extras use the AlbumInfo attribute constants as keys, and the count goes in as an int, so
     * the receiving activity must read them with the same keys and types.
     */
    private void injectIntentData(final Intent intent, final AlbumInfo ai) {
        intent.putExtra(AlbumInfo.ATTRIBUTE_PACKAGE_NAME, ai.packageName);
        intent.putExtra(AlbumInfo.ATTRIBUTE_NAME, ai.name);
        intent.putExtra(AlbumInfo.ATTRIBUTE_COVER_DRAWABLE_NAME, ai.coverDrawableName);
        intent.putExtra(AlbumInfo.ATTRIBUTE_IMAGE_NAME_PREFIX, ai.imageNamePrefix);
        intent.putExtra(AlbumInfo.ATTRIBUTE_COUNT, ai.count);
    }
    
    private void refreshAlbumList() {
        // Clearing also empties the list the adapter still holds. The new list is filled before it
        // is passed over, so the adapter shows the rebuilt list once notifyDataSetChanged runs.
        mAlbumInfoList.clear();
        mAlbumInfoList = new ArrayList<AlbumInfo>();
        initAlbumList();
        mAdapter.updateAlbumList(mAlbumInfoList);
    }
    
    /**
     * This app's own albums come first, then those of each other package resolved for the provider
     * action. Skipping the app's own package keeps its albums from loading twice when it also
     * declares that action.
     */
    private void initAlbumList() {
        final String thisPackageName = getPackageName();
        loadAlbumsFromPackage(thisPackageName);
        
        PackageManager pm = getPackageManager();
        Intent intent = new Intent("com.vellavik.girl.ALBUM_PROVIDER");
        List<ResolveInfo> riList = pm.queryIntentActivities(intent, 0);
        
        for (final ResolveInfo ri : riList) {
            final String packageName = ri.activityInfo.packageName;
            if (!packageName.equals(thisPackageName)) {
                loadAlbumsFromPackage(packageName);
            }
        }
    }
    
    private void loadAlbumsFromPackage(final String packageName) {
        try {
            final Context c = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            final Resources r = c.getResources();
            // A package without an album_info XML resource adds no albums.
            final int resId = r.getIdentifier("album_info", "xml", packageName);
            if (resId != 0) {
                final XmlResourceParser xrp = r.getXml(resId);
                
                int eventType = xrp.getEventType();
                
                // Walks the pull-parser events. Only start tags named album are read, with
                // attributes looked up without a namespace; every other event is skipped.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xrp.getName();
                        if ("album".equals(tag)) {
                            // count stays 0 here and is computed when the album is first tapped.
                            final AlbumInfo ai = new AlbumInfo();
                            ai.packageName = packageName;
                            ai.name = xrp.getAttributeValue(null, AlbumInfo.ATTRIBUTE_NAME);
                            ai.coverDrawableName = xrp.getAttributeValue(null, AlbumInfo.ATTRIBUTE_COVER_DRAWABLE_NAME);
                            ai.imageNamePrefix = xrp.getAttributeValue(null, AlbumInfo.ATTRIBUTE_IMAGE_NAME_PREFIX);

                            // An album missing any of its string attributes is dropped without
                            // notice.
                            if (AlbumInfo.isValidAlbum(ai)) {
                                mAlbumInfoList.add(ai);
                            }
                        }
                    }
                    eventType = xrp.next();
                }
                xrp.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
}
