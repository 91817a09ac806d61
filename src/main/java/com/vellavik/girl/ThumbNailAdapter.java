/*
 * Supplies the thumbnail strip with one item per album image. Each item shows the cached bitmap
 * for its position when there is one; otherwise it shows a centred placeholder and asks the shared
 * ImageLoader to load that position into the view.
 */
package com.vellavik.girl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vellavik.girl.support.ImageLoader;
import com.vellavik.girl.view.CustomImageView;
import com.oblenia.a0007.R;

public class ThumbNailAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private AlbumInfo mAlbumInfo = null;
	private ImageLoader mImageLoader = null;
	
	public ThumbNailAdapter(Context context, AlbumInfo albumInfo, ImageLoader imageLoader){
		this.mContext = context;
		this.mAlbumInfo = albumInfo;
		this.mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return mAlbumInfo.count;
	}

	@Override
	public Object getItem(int position) {
		// The item is the image's resource name, the prefix plus the zero-based position.
		return mAlbumInfo.imageNamePrefix + position;
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0, so selection relies on positions only.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root's tag caches the inner image view so recycled views skip the lookup; a view
		// without that tag is inflated again.
		if(convertView == null || convertView.getTag() == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.thumbnail, null);
			convertView.setTag(convertView.findViewById(R.id.thumbnail));
		}
		
		CustomImageView imageView = (CustomImageView)convertView.getTag();
		
		// The image view's tag holds the position it shows, so a repeat call for the same position
		// does nothing. Example: a recycled view showing 2, asked for 7, is retagged 7 and gets
		// the cached bitmap or a load request.
		if(imageView.getTag() == null || ((Integer)imageView.getTag()).intValue() != position){
			imageView.setTag(Integer.valueOf(position));
			Bitmap bm = mImageLoader.getBitMapFromCache(position);
			if(bm != null){
				imageView.setImageBitmap(bm);
			}else{
				imageView.setImageResource(R.drawable.thumbnail_loading, ImageView.ScaleType.CENTER);
				mImageLoader.requestLoading(position, imageView);
			}
		}
		
		return convertView;
	}

}
