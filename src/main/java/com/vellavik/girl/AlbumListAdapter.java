/*
 * Adapts the album list to rows that show a title over a cover image sized from the screen. Each
 * cover is read from the album's own package and decoded on a background AsyncTask. The image view
 * is tagged with its album, so a late result is dropped if the row has since been reused for
 * another album. When the task cannot be started, the cover is decoded on the calling thread
 * instead. updateAlbumList swaps in a new list and redraws.
 */
package com.vellavik.girl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavik.girl.support.BitmapHelper;
import com.oblenia.a0007.R;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {
    private Context mContext = null;
    private ArrayList<AlbumInfo> mAlbumInfoList = null;
    /**
     * Defaults that the constructor replaces with values from the display metrics on both
     * branches.
     */
    private int mListItemWidth = 480;
    private int mListItemHeight = 300;

    public AlbumListAdapter(final Context context, final ArrayList<AlbumInfo> albumInfoList) {
        mContext = context;
        mAlbumInfoList = albumInfoList;
        
        final Resources r = context.getResources();
        final DisplayMetrics ds = r.getDisplayMetrics();
        final Configuration cfg = r.getConfiguration();

        // Rows keep portrait proportions in both orientations. A 1080x1920 portrait screen gives
        // 1080 by 640; the same screen in landscape, reported as 1920x1080, gives the same 1080 by
        // 640.
        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mListItemWidth = ds.widthPixels;
            mListItemHeight = ds.heightPixels / 3;
        }
        else {
            mListItemWidth = ds.heightPixels;
            mListItemHeight = ds.widthPixels / 3;
        }
    }
    
    public void updateAlbumList(final ArrayList<AlbumInfo> albumInfoList) {
        mAlbumInfoList = albumInfoList;
        notifyDataSetChanged();
    }
    
    public int getCount() {
        return (mAlbumInfoList == null ? 0 : mAlbumInfoList.size());
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return (position < 0 || position >= mAlbumInfoList.size()) ? null : mAlbumInfoList.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view without a ViewHolder tag is not reused. A fresh row is inflated and its
        // cover is sized only here, so reused rows keep that size.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.album_list_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.albumCover = (ImageView)convertView.findViewById(R.id.album_cover);
            holder.albumTitle = (TextView)convertView.findViewById(R.id.album_title);
            holder.playBtn = convertView.findViewById(R.id.play_btn);
            convertView.setTag(holder);
            holder.albumCover.setLayoutParams(new FrameLayout.LayoutParams(mListItemWidth, mListItemHeight));
        }
        
        final ViewHolder holder = (ViewHolder)convertView.getTag();
        final AlbumInfo ai = mAlbumInfoList.get(position);
        holder.albumTitle.setText(ai.name);
        // Clears the previous album's cover first, so a reused row does not show it while the new
        // cover loads.
        holder.albumCover.setImageBitmap(null);
        // Falls back to decoding on the calling thread when the task could not be started.
        if (!loadAlbumCoverAsync(holder.albumCover, ai)) {
            holder.albumCover.setImageBitmap(decodeAlbumCoverBitmap(ai));
        }

        return convertView;
    }
    
    private boolean loadAlbumCoverAsync(final ImageView view, final AlbumInfo ai) {
        boolean ret = false;
        // The tag marks which album this view now belongs to. It sits on the ImageView, separate
        // from the ViewHolder tag on the row.
        view.setTag(ai);
        try {
            new AsyncTask<Void, Void, Bitmap>(){
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // Runs off the main thread and may return null; in that case the view keeps
                    // the cleared image.
                    return decodeAlbumCoverBitmap(ai);
                }
                
                @Override
                protected void onPostExecute(Bitmap result) {
                    // Skip the result if the view has been recycled for another album.
                    if (result != null) {
                        if (view.getTag() == ai) {
                            view.setImageBitmap(result);
                            // Fades the cover in from 40% to full opacity over 200 ms.
                            final Animation anim = new AlphaAnimation(0.4f, 1.0f);
                            anim.setDuration(200);
                            view.startAnimation(anim);
                        }
                    }
                }
            }.execute();
            // Set once execute returns without throwing; the bitmap itself arrives later.
            ret = true;
        } catch (Exception e) {
        }
        return ret;
        
    }
    
    /**
     * Looks up the cover drawable by name in the album's package. Returns null when the package is
     * missing or has no drawable by that name; only NameNotFoundException is caught here.
     */
    private Bitmap decodeAlbumCoverBitmap(final AlbumInfo ai) {
        Bitmap bitmap = null;
        try {
            final Context c = mContext.createPackageContext(ai.packageName, Context.CONTEXT_IGNORE_SECURITY);
            final Resources r = c.getResources();
            int resId = r.getIdentifier(ai.coverDrawableName, "drawable", ai.packageName);
            if (resId != 0) {
                bitmap = BitmapHelper.decodeResource(r, resId);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;

    }
    
    public static class ViewHolder {
        public ImageView albumCover;
        public TextView albumTitle;
        public View playBtn;
    }
}
