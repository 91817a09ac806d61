/*
 * Decodes album thumbnails by drawable name on a background HandlerThread and hands each bitmap to
 * the UI thread. There, the bitmap is set on every waiting view whose tag still equals its
 * position. A request goes to the worker handler, or is held until the worker's looper exists. The
 * worker records it in mRunningRequestMap, decodes, caches a soft reference and posts the result
 * to mHandler. Both threads use that map under its own lock, so repeated requests for one position
 * share a single decode.
 */
package com.vellavik.girl.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.vellavik.girl.AlbumInfo;
import com.oblenia.a0007.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

	public static final String TAG = ImageLoader.class.getSimpleName();

	// Worker thread
	LoaderThread mLoaderThread = null;
	/**
	 * This is created on the worker thread once its looper is ready and is null until then, so
	 * requestLoading checks it before sending.
	 */
	public Handler mLoaderThreadHandler;
	// Handler on UI thread
	public Handler mHandler = null;

	/**
	 * Keyed by position. An entry lives from the first request until the UI handler delivers its
	 * bitmap. A position whose drawable is missing keeps its entry, and later requests for it only
	 * add views.
	 */
	HashMap<Integer, RunningRequest> mRunningRequestMap = new HashMap<Integer, RunningRequest>();
	private String mThreadName = "";

	private int mThumbNailWidth = 0;
	private int mThumbNailHeight = 0;

	/**
	 * Soft references let the runtime reclaim thumbnails under memory pressure, so
	 * getBitMapFromCache can return null for a position that was already loaded.
	 */
	ConcurrentHashMap<Integer, SoftReference<Bitmap>> mBitmapCache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();
	Resources mAlbumRes = null;
	private AlbumInfo mAlbumInfo = null;

	public Bitmap getBitMapFromCache(int position) {
		SoftReference<Bitmap> bitmapRef = mBitmapCache.get(position);
		if (bitmapRef != null) {
			return bitmapRef.get();
		}

		return null;
	}

	public ImageLoader(Context context, Resources res,
			AlbumInfo albumInfo, String threadName) {
		mAlbumRes = res;
		mAlbumInfo = albumInfo;
		mThreadName = threadName;

		// These sizes are passed to BitmapHelper with every thumbnail decode.
		mThumbNailWidth = context.getResources().getDimensionPixelSize(
				R.dimen.thumnail_width);
		mThumbNailHeight = context.getResources().getDimensionPixelSize(
				R.dimen.thumnail_height);

		mHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				try {
					if (msg != null && msg.obj != null) {
						int pos = msg.arg1;
						Bitmap loadedBitmap = (Bitmap) msg.obj;
						if (loadedBitmap != null) {

							synchronized (mRunningRequestMap) {
								if (mRunningRequestMap.containsKey(pos)) {
									RunningRequest rr = mRunningRequestMap
											.get(pos);

									if (rr.mTargetViews != null
											&& rr.mTargetViews.size() > 0) {

										for (View iv : rr.mTargetViews) {
											Object oTag = iv.getTag();
											// Each target view's tag must hold its current Integer
											// position. If a recycled view is retagged from 5 to 9
											// before position 5 finishes, it is skipped, so it
											// never shows the stale thumbnail.
											if (oTag != null
													&& ((Integer) oTag) == pos) {

												setImageBackToView(loadedBitmap,
														(ImageView) iv);
											}
										}

									}

									// Removing the entry makes a later request for this position
									// decode again instead of joining a load that has already
									// finished.
									mRunningRequestMap.remove(pos);
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

		};

		if (mLoaderThread == null) {
			mLoaderThread = new LoaderThread();
			mLoaderThread.start();
		}
	}

	protected void setBitmap(int pos, Bitmap bitmap) {
		SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
		mBitmapCache.put(pos, bitmapRef);

		// finish() drops the handler, maybe while this bitmap was still decoding.
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage();
		msg.arg1 = pos;
		msg.obj = bitmap;
		msg.sendToTarget();
	}

	public void requestLoading(int position, View targetView) {

		mLoaderThread.requestLoading(position, targetView);
	}

	protected void setImageBackToView(Bitmap loadedBitmap, ImageView iv) {
		iv.setImageBitmap(loadedBitmap);
	}

	private Bitmap loadBitmapFromResources(int position) {
		// The drawable name is the album prefix followed by the decimal position, looked up in the
		// album's package. An id of 0 means no such drawable, which yields null.
		int resId = mAlbumRes.getIdentifier(
				mAlbumInfo.imageNamePrefix + position, "drawable",
				mAlbumInfo.packageName);

		if (resId != 0) {
			return BitmapHelper.decodeResource(mAlbumRes, resId,
					mThumbNailWidth, mThumbNailHeight);
		}

		return null;
	}

	public class LoaderThread extends HandlerThread implements
			Handler.Callback {

		private ArrayList<PendingRequest> mPendingRequest = new ArrayList<PendingRequest>();

		public LoaderThread() {
			super(mThreadName);
		}

		@Override
		protected synchronized void onLooperPrepared() {
			super.onLooperPrepared();

			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
				if (mPendingRequest != null && mPendingRequest.size() > 0) {
					for (PendingRequest pr : mPendingRequest) {
						sendRequestLoadingMsg(pr.position, pr.targetView);
					}
					mPendingRequest.clear();
				}
			}
		}

		private void sendRequestLoadingMsg(int position, View targetView) {
			Message msg = mLoaderThreadHandler.obtainMessage();
			msg.arg1 = position;
			msg.obj = targetView;
			msg.sendToTarget();
		}

		public synchronized void requestLoading(int position, View targetView) {
			if (mLoaderThreadHandler != null) {
				sendRequestLoadingMsg(position, targetView);
			} else {
				PendingRequest pr = new PendingRequest();
				pr.position = position;
				pr.targetView = targetView;
				mPendingRequest.add(pr);
			}
		}

		// 此处为线程消息触发出发
		@Override
		public boolean handleMessage(Message msg) {

			int pos = msg.arg1;
			View targetImageView = (View) msg.obj;

			synchronized (mRunningRequestMap) {
				// A position that is already decoding only gains another target view. The UI
				// handler later fills every view still tagged with that position.
				if (mRunningRequestMap.containsKey(pos)) {
					RunningRequest rr = mRunningRequestMap.get(pos);
					ArrayList<View> views = rr.mTargetViews;

					if (!views.contains(targetImageView)) {
						views.add(targetImageView);
					}

					return true;
				}

				RunningRequest rr = new RunningRequest();
				rr.position = pos;
				rr.mTargetViews.add(targetImageView);
				mRunningRequestMap.put(pos, rr);
			}

			boolean handled = true;
			// Decoding runs outside the map lock, so the UI thread can deliver other results
			// meanwhile.
			Bitmap bitmap = loadBitmapFromResources(pos);
			if (bitmap != null) {
				setBitmap(pos, bitmap);

				handled = false;
			}

			return handled;
		}

	}

	/**
	 * Quits the worker looper, so the loader cannot be reused. Later requests are only queued and
	 * never processed, and a thumbnail still decoding is not handed on.
	 */
	public void finish() {
		mBitmapCache.clear();
		mRunningRequestMap.clear();

		mLoaderThread.quit();

		mLoaderThreadHandler = null;
		mHandler = null;
	}

	public static class PendingRequest {
		int position = 0;
		View targetView = null;
	}

	public static class RunningRequest {
		int position = 0;
		ArrayList<View> mTargetViews = new ArrayList<View>();
	}

}
