package com.vellavik.girl.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.vellavik.girl.AlbumInfo;
import com.vellavik.girl.support.BitmapHelper;
import com.oblenia.a0007.R;

/**
 * Shows an album's images full screen, one page at a time. A horizontal drag moves the pages with
 * the finger; a fling, or a drag past half the width, goes on to the next or previous page.
 */
public class ImageGalleryView extends FrameLayout {

	public interface OnScrollListener {

		void onScrollStarted();

		void onPageScrolled(int newPosition);
	}

	private static final int ANIMATION_DURATION = 200;

	private OnScrollListener mOnScrollListener = null;
	private Resources mAlbumRes = null;
	private AlbumInfo mAlbumInfo = null;
	private int mPosition = 0;

	// The pages of the previous, current and next positions, in that order.
	private final View[] mPages = new View[3];
	private float mScrollOffset = 0;
	private boolean mDragging = false;
	private GestureDetector mGestureDetector = null;

	public ImageGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		for (int i = 0; i < mPages.length; i++) {
			mPages[i] = LayoutInflater.from(context).inflate(R.layout.gallery_page, this, false);
			addView(mPages[i]);
		}

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mDragging) {
					mDragging = true;
					if (mOnScrollListener != null) {
						mOnScrollListener.onScrollStarted();
					}
				}
				mScrollOffset -= distanceX;
				layoutPages(false);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mDragging = false;
				turnPage(velocityX < 0 ? 1 : -1);
				return true;
			}
		});
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setInitData(Resources res, AlbumInfo ai, int initIndex) {
		mAlbumRes = res;
		mAlbumInfo = ai;
		resetPages(initIndex, false);
	}

	public int getPosition() {
		return mPosition;
	}

	/**
	 * Shows the page at position at once; animated, it fades in.
	 */
	public void resetPages(int position, boolean animated) {
		mPosition = position;
		mScrollOffset = 0;
		for (int i = 0; i < mPages.length; i++) {
			bindPage(mPages[i], position + i - 1);
		}
		layoutPages(false);

		if (animated) {
			Animation anim = new AlphaAnimation(0.4f, 1.0f);
			anim.setDuration(ANIMATION_DURATION);
			mPages[1].startAnimation(anim);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);

		// A drag that ends without a fling turns the page once it has gone past half the width.
		int action = event.getActionMasked();
		if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mDragging = false;
			if (Math.abs(mScrollOffset) > getWidth() / 2) {
				turnPage(mScrollOffset < 0 ? 1 : -1);
			} else {
				turnPage(0);
			}
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutPages(false);
	}

	/**
	 * Goes one page forward (1) or back (-1), or stays (0); past either end it stays and says so.
	 * The pages then slide from where the finger left them to rest.
	 */
	private void turnPage(int direction) {
		int newPosition = mPosition + direction;
		if (newPosition < 0 || newPosition >= mAlbumInfo.count) {
			Toast.makeText(getContext(), direction > 0 ? R.string.no_next_images : R.string.no_prev_images,
					Toast.LENGTH_SHORT).show();
		} else if (direction != 0) {
			// The page that falls off one side is reused for the new neighbour on the other.
			if (direction > 0) {
				View first = mPages[0];
				mPages[0] = mPages[1];
				mPages[1] = mPages[2];
				mPages[2] = first;
			} else {
				View last = mPages[2];
				mPages[2] = mPages[1];
				mPages[1] = mPages[0];
				mPages[0] = last;
			}
			mPosition = newPosition;
			mScrollOffset += direction * getWidth();
			bindPage(mPages[1 + direction], mPosition + direction);
			layoutPages(false);

			if (mOnScrollListener != null) {
				mOnScrollListener.onPageScrolled(mPosition);
			}
		}

		mScrollOffset = 0;
		layoutPages(true);
	}

	private void layoutPages(boolean animated) {
		for (int i = 0; i < mPages.length; i++) {
			float x = (i - 1) * getWidth() + mScrollOffset;
			mPages[i].animate().cancel();
			if (animated) {
				mPages[i].animate().translationX(x).setDuration(ANIMATION_DURATION);
			} else {
				mPages[i].setTranslationX(x);
			}
		}
	}

	/**
	 * Shows the loading indicator on page and decodes drawable <prefix><position> off the UI
	 * thread. A page already bound to that position is left as it is; one outside the album is
	 * hidden.
	 */
	private void bindPage(final View page, final int position) {
		if (Integer.valueOf(position).equals(page.getTag())) {
			return;
		}
		page.setTag(position);

		final ImageView imageView = (ImageView)page.findViewById(R.id.imageviewex);
		final View progress = page.findViewById(R.id.process_container);
		imageView.setImageBitmap(null);

		if (position < 0 || position >= mAlbumInfo.count) {
			page.setVisibility(View.INVISIBLE);
			return;
		}
		page.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);

		final int resId = mAlbumRes.getIdentifier(mAlbumInfo.imageNamePrefix + position, "drawable",
				mAlbumInfo.packageName);
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				return resId == 0 ? null : BitmapHelper.decodeResource(mAlbumRes, resId);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Skipped when the page has been bound to another position meanwhile.
				if (Integer.valueOf(position).equals(page.getTag())) {
					imageView.setImageBitmap(result);
					progress.setVisibility(View.GONE);
				}
			}
		}.execute();
	}
}
