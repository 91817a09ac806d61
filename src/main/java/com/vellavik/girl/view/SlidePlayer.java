/*
 * Plays an album as a slideshow in a ViewFlipper. Each slide's bitmap is loaded by drawable name
 * into child 0 and zoomed slowly about a random pivot. When that zoom ends, a fresh child is
 * inserted at index 0 and the next slide flips in while the previous one fades out. startPlaying
 * resets state and shows the first slide, and the in-animation listener drives each later step
 * until the album's count triggers the end listener.
 */
package com.vellavik.girl.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.vellavik.girl.AlbumInfo;
import com.vellavik.girl.support.BitmapHelper;

import java.util.Random;

public class SlidePlayer extends ViewFlipper {

	public interface onSlideShowEndListener{
		
		void onSlideShowEnd();
	}
	
	private static final float FLIP_IN_SCALE_FROM = 1.0f;
	private static final float FLIP_IN_SCALE_TO = 1.1f;
	private static final int INNER_ANIMATION_DURATION = 4000;
	private static final int FLIP_ANIMATION_DURATION = 300;

	private AlbumInfo mAlbumInfo = null;
	private int mNextSlideIndex = 0;
	private Resources mAlbumRes = null;
	private boolean mPlaying = false;

	private Animation mInAnim = null;
	private Animation mOutAnim = null;

	private boolean mFirstSlidePlayed = false;
	private Random mRandom = new Random();

	int mPivotX = 0;
	int mPivotY = 0;
	
	private onSlideShowEndListener mOnEndListener = null;

	public SlidePlayer(Context context) {
		super(context);
	}

	public SlidePlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public void setOnSlideShowEndListener(onSlideShowEndListener listener){
		
		mOnEndListener = listener;
	}

	private Animation.AnimationListener mFlipInEndListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// If current slide is the second animation slide, remove it
			if (getDisplayedChild() == 0) {
				// Removing the last child drops the slide shown before the current one. Inserting
				// the new view at index 0 then pushes the current slide to index 1, leaving two
				// slide views.
				if (getChildCount() > 1) {
					removeViewAt(getChildCount() - 1);
				}

				ImageView iv = new ImageView(getContext());
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				addView(iv, 0);

			}

			// Each finished zoom starts the next slide, so clearing mPlaying in stopPlaying ends
			// the chain.
			flipSlides();

		}

	};

	private void generateFlipAnimations() {

		final int vWidth = getWidth();
		final int vHeight = getHeight();
		double rangePercent = 0.6;

		// The pivot falls between 20% and 80% of each side. For example, width 1000 with nextFloat
		// 0.5 gives 1000 × (0.2 + 0.3) = 500.
		int pivotX = (int) (vWidth * (0.2f + (mRandom.nextFloat() * rangePercent)));
		int pivotY = (int) (vHeight * (0.2f + (mRandom.nextFloat() * rangePercent)));

		Animation inAnim = new ScaleAnimation(FLIP_IN_SCALE_FROM,
				FLIP_IN_SCALE_TO, FLIP_IN_SCALE_FROM, FLIP_IN_SCALE_TO,
				pivotX, pivotY);

		inAnim.setDuration(INNER_ANIMATION_DURATION);
		inAnim.setInterpolator(new DecelerateInterpolator());

		inAnim.setAnimationListener(mFlipInEndListener);

		// An out animation is only needed once a slide has already been shown
		if (mFirstSlidePlayed) {

			AnimationSet aniSet = new AnimationSet(true);
			Animation anim;

			anim = new AlphaAnimation(1.0f, 0.2f);
			anim.setFillAfter(false);
			aniSet.addAnimation(anim);

			// Uses the previous slide's pivot, read before mPivotX and mPivotY are overwritten
			// below, so the outgoing slide keeps zooming about the point its own zoom used.
			anim = new ScaleAnimation(FLIP_IN_SCALE_TO,
					1.1075001f, FLIP_IN_SCALE_TO,
					1.1075001f, mPivotX, mPivotY);
			anim.setFillAfter(false);
			aniSet.addAnimation(anim);

			aniSet.setDuration(FLIP_ANIMATION_DURATION);
			aniSet.setInterpolator(new AccelerateInterpolator());

			aniSet.setZAdjustment(Animation.ZORDER_TOP);

			mOutAnim = aniSet;
		}

		mPivotX = pivotX;
		mPivotY = pivotY;

		mInAnim = inAnim;
	}

	public void startPlaying(Resources res, AlbumInfo ai,
			int startIndex) {
		mPlaying = true;
		mAlbumRes = res;
		mAlbumInfo = ai;
		mNextSlideIndex = startIndex;

		mFirstSlidePlayed = false;

		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
		}

		flipSlides();
	}

	public int getCurrentSlideIndex() {
		// mNextSlideIndex is incremented as each slide loads. After startPlaying(res, ai, 3) shows
		// slide 3, the counter is 4 and this returns 3.
		return mNextSlideIndex - 1;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void stopPlaying() {
		mPlaying = false;

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {

			// Every child must be an ImageView. Setting a null bitmap drops each view's reference
			// to its slide bitmap.
			ImageView iv = (ImageView) getChildAt(i);
			iv.clearAnimation();
			iv.setImageBitmap(null);
		}
	}

	private void flipSlides() {
		if (!mPlaying) {
			return;
		}

		// With count 10, index 10 ends the show; mPlaying stays true and the last slide stays
		// displayed. A startIndex at or past count ends before any slide is shown.
		if (mNextSlideIndex > mAlbumInfo.count - 1) {
			
			if(mOnEndListener!=null){
				mOnEndListener.onSlideShowEnd();
			}

			return; // Slide show terminated

		}
		final int currSlideChildIndex = 0;
		// Child 0 must already exist and be an ImageView when playing starts.
		ImageView iv = (ImageView) getChildAt(currSlideChildIndex);

		// Load the ongoing slide bitmap
		iv.setImageBitmap(loadBitmap(mNextSlideIndex++));

		generateFlipAnimations();

		setInAnimation(mInAnim);
		// The first slide sets no out animation because nothing precedes it. Every later slide
		// also gets the fade built from the previous pivot.
		if (mFirstSlidePlayed) {
			setOutAnimation(mOutAnim);
		} else {
			mFirstSlidePlayed = true;
		}

		setDisplayedChild(currSlideChildIndex);

	}

	private Bitmap loadBitmap(int index) {
		// Uses the same naming as the thumbnail loader, prefix plus decimal index in the album's
		// package, but passes no target size. An id of 0 leaves the child with a null bitmap.
		int resId = mAlbumRes.getIdentifier(
				mAlbumInfo.imageNamePrefix + index,
				"drawable", mAlbumInfo.packageName);

		if (resId != 0) {
			return BitmapHelper.decodeResource(mAlbumRes, resId);
		}

		return null;
	}
}
