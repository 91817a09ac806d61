/*
 * Shows the images of one album stored as drawables in another installed package, in a full-screen
 * pager with a bottom bar holding a thumbnail strip and two buttons: one starts a slide show, the
 * other saves the current picture. The album description comes from intent extras, and its
 * resources come from a package context; these are shared by the pager, the thumbnail adapter
 * (through one ImageLoader) and the slide player. Picking a thumbnail moves the pager after a
 * short delay. A single tap outside the bar controls toggles the bar, which hides itself 6 seconds
 * after the last interaction. During a slide show, lifting a finger stops the show and returns the
 * pager to the last slide, and a wake lock keeps the screen on while it runs.
 */
package com.vellavik.girl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import com.vellavik.Constants;
import com.vellavik.girl.support.BitmapHelper;
import com.vellavik.girl.support.ImageLoader;
import com.vellavik.girl.view.ImageGalleryView;
import com.vellavik.girl.view.SlidePlayer;
import com.oblenia.a0007.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GalleryActivity extends BaseActivity implements ImageGalleryView.OnScrollListener,
		SlidePlayer.onSlideShowEndListener {

	public static final String TAG = "GalleryActivity";
	/**
	 * Created lazily by wakeLock and not reference counted, so one release undoes any number of
	 * acquires.
	 */
	private PowerManager.WakeLock mWakeLock;
	private ImageGalleryView mGalleryView;
	
	public static final String SAVE_IMAGE_PATH = "/sdcard/girls/";
	
	private SlidePlayer mSlidePlayer = null;
	
	/**
	 * True while touches must not reach the gesture detector: during a slide show, or for a
	 * gesture that began on the bar controls.
	 */
	private boolean mIgnoreSingleTap = false;
	
	/**
	 * Union of the screen bounds of the thumbnail strip and both buttons. It is computed once, on
	 * the first touch-down while the bar is visible, and reused afterwards, so later moves of
	 * those views are not picked up.
	 */
	private Region mSingleTapExcludeRegion = null;
	
	private View mBottomContainer = null;
	private Gallery mThumbNailView = null;
	
	private View mBtnPlaySlides = null;
	private View mBtnSavePic = null;
	
	private View mSelectedThumbNailView = null;
	
	private ImageLoader mImageLoader = null;
	private Resources mAlbumRes = null;
	private AlbumInfo mAlbumInfo = null;
	
	
	/**
	 * Each path that posts this first removes any pending copy, so at most one hide is queued at a
	 * time.
	 */
	Runnable mHideBottomBarsRunnable = new Runnable(){

		@Override
		public void run() {
			animateBottomBarOut();
		}
		
	};
	
	private GestureDetector mGestureDetector = null;
	
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	static final int HIDE_TOP_AND_BOTTOM_BAR_DELAY = 6000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent data = getIntent();

		// Missing string extras leave these fields null; a missing count defaults to 0, which
		// gives the adapter no thumbnails.
		final AlbumInfo albumInfo = new AlbumInfo();
		albumInfo.packageName = data.getStringExtra(AlbumInfo.ATTRIBUTE_PACKAGE_NAME);
		albumInfo.name = data.getStringExtra(AlbumInfo.ATTRIBUTE_NAME);
		albumInfo.coverDrawableName = data.getStringExtra(AlbumInfo.ATTRIBUTE_COVER_DRAWABLE_NAME);
		albumInfo.imageNamePrefix = data.getStringExtra(AlbumInfo.ATTRIBUTE_IMAGE_NAME_PREFIX);
		albumInfo.count = data.getIntExtra(AlbumInfo.ATTRIBUTE_COUNT, 0);
		
		Resources res = null;
		
		try {
			// CONTEXT_IGNORE_SECURITY allows the other package's resources to be loaded; if that
			// package is not installed, the activity finishes before any view or loader exists.
			Context context = createPackageContext(albumInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
			res = context.getResources();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		mAlbumRes = res;
		mAlbumInfo = albumInfo;
		mImageLoader = new ImageLoader(this, res, albumInfo, "ImageLoader-Gallery");
		
		// Only confirmed single taps, not taps that belong to a double tap, toggle the bar;
		// dispatchTouchEvent decides which events reach this detector.
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				toggleBottomBar();
				return true;
			}
		});
		
		// Zero-based index used by both the pager and the thumbnail strip.
		int initIndex = getIntent().getIntExtra("start_position", 0);
		setContentView(R.layout.gallery);
		mGalleryView = (ImageGalleryView)findViewById(R.id.image_gallery_view);
		mGalleryView.setOnScrollListener(this);
		mGalleryView.setInitData(res, albumInfo, initIndex);
		
		mSlidePlayer = (SlidePlayer)findViewById(R.id.slide_player);
		mSlidePlayer.setOnSlideShowEndListener(this);
		
		initBottomUI(albumInfo, initIndex);
		
		// The extra must be the string "true", not a boolean extra.
		if ("true".equals(data.getStringExtra(Constants.INTENT_KEY_SINGLE_ALBUM))){
			checkUpdate();
		}
	}
	
	/**
	 * The strip is set to initIndex before its selection listener is attached.
	 */
	private void initBottomUI(AlbumInfo albumInfo, final int initIndex){
		mBottomContainer = findViewById(R.id.bottom_container);
		mBtnPlaySlides = mBottomContainer.findViewById(R.id.btn_play_slides);
		mBtnSavePic = mBottomContainer.findViewById(R.id.btn_save_pic);
		View.OnClickListener btnClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.btn_play_slides){
					startSlideShow();
				}else if(v.getId() == R.id.btn_save_pic){
					saveCurrentPicToSDcard();
				}
			}
		};
		mBtnPlaySlides.setOnClickListener(btnClickListener);
		mBtnSavePic.setOnClickListener(btnClickListener);
		
		mThumbNailView = (Gallery)mBottomContainer.findViewById(R.id.thumbnails);
		ThumbNailAdapter adapter = new ThumbNailAdapter(this, albumInfo, mImageLoader);
		mThumbNailView.setAdapter(adapter);
		mThumbNailView.setSelection(initIndex);
		mThumbNailView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
					
					// The previously selected thumbnail gets its padding back and the new one
					// loses it, so only the selected item fills its whole cell.
					if(mSelectedThumbNailView != null){
						int paddingTop = getResources().getDimensionPixelSize(R.dimen.thumnail_padding_top);
						int paddingSide = getResources().getDimensionPixelSize(R.dimen.thumnail_padding_side);
						mSelectedThumbNailView.findViewById(R.id.thumbnail_container).setPadding(paddingSide, paddingTop, paddingSide, 0);
					}
					
					view.findViewById(R.id.thumbnail_container).setPadding(0, 0, 0, 0);
					mSelectedThumbNailView = view;
					
					mHandler.removeCallbacks(mUpdateCurrentSlideRunnable);
					//300ms 后更新内容，如果快速滚动Gallery，则不会频繁更新内容
					mHandler.postDelayed(mUpdateCurrentSlideRunnable, 300);
					
					// Scrolling the strip counts as an interaction, so the 6-second hide countdown
					// starts over.
					mHandler.removeCallbacks(mHideBottomBarsRunnable);
					mHandler.postDelayed(mHideBottomBarsRunnable, HIDE_TOP_AND_BOTTOM_BAR_DELAY);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		
		// During a show every event bypasses the detector, so the release that stops the show does
		// not also toggle the bar.
		if(mSlidePlayer.isPlaying()){
			mIgnoreSingleTap = true;
			if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
				stopSlideShow();
			}
		}else{
			if(action == MotionEvent.ACTION_DOWN){
				if(mBottomContainer.getVisibility() == View.VISIBLE){
					
					if(mSingleTapExcludeRegion == null){
						calculateSingleTapExcludeRegion();
					}
					
					int x = (int)ev.getX();
					int y = (int)ev.getY();
					
					// Example: if the strip covers screen rect (0,1700)-(1080,1900), a down at
					// (500,1800) keeps the detector out for this gesture and restarts the hide
					// timer, while a down at (500,600) reaches the detector.
					if(mSingleTapExcludeRegion.contains(x, y)){
						mIgnoreSingleTap = true;
						mHandler.removeCallbacks(mHideBottomBarsRunnable);
						mHandler.postDelayed(mHideBottomBarsRunnable, HIDE_TOP_AND_BOTTOM_BAR_DELAY);
					}
				}
			}else if(action == MotionEvent.ACTION_UP){
				// The flag is cleared before the check below, so this up event itself reaches the
				// detector.
				mIgnoreSingleTap = false;
			}
		}
		
		
		if(!mIgnoreSingleTap){
			mGestureDetector.onTouchEvent(ev);
		}
		
		// Every event still goes to the view hierarchy, so the pager and the strip keep getting
		// touches even when the detector is skipped.
		return super.dispatchTouchEvent(ev);
	}
	
	private void calculateSingleTapExcludeRegion(){
		mSingleTapExcludeRegion = new Region();
		
		View[] views = new View[]{
				mThumbNailView,
				mBtnPlaySlides,
				mBtnSavePic
		};
		
		for(View view:views){
			// Views that are null are skipped; each of the others adds its on-screen rectangle to
			// the region.
			if(view == null){
				continue;
			}
			
			int[] loc = new int[2];
			view.getLocationOnScreen(loc);
			// Example: a view at screen (40,1600) sized 200x120 gives rect (40,1600)-(240,1720).
			Rect rect = new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
			mSingleTapExcludeRegion.union(rect);
		}
	}
	
	private Runnable mUpdateCurrentSlideRunnable = new Runnable(){

		@Override
		public void run() {
			// The selection is read when this runs, not when it was posted, so after fast
			// scrolling only the final position is loaded.
			final int newPosition = mThumbNailView.getSelectedItemPosition();
			mGalleryView.resetPages(newPosition, true);
			Log.d(TAG,"resetting page to: " + newPosition);
		}
		
	};
	
	private void toggleBottomBar(){
		
		// Removing the pending hide first means a manual hide leaves no timer behind, and a show
		// starts a fresh 6-second countdown.
		mHandler.removeCallbacks(mHideBottomBarsRunnable);
		
		if(mBottomContainer.getVisibility() == View.VISIBLE){//暂时隐藏
			animateBottomBarOut();
		}else{//重新显示
			animateBottomBarIn();
			mHandler.postDelayed(mHideBottomBarsRunnable, HIDE_TOP_AND_BOTTOM_BAR_DELAY);
		}
	}
	
	@Override
	public void onScrollStarted() {
		mHandler.removeCallbacks(mHideBottomBarsRunnable);
		// A pager scroll hides the bar at once, with no animation, and cancels the timer so the
		// hidden bar is not animated out again.
		mBottomContainer.setVisibility(View.INVISIBLE);
	}
	
	private void animateBottomBarIn() {
		
		// Made visible before the animation starts so the slide-in can be seen: it moves up from
		// one bar height below while alpha goes from 0.2 to 1 over 200 ms.
		mBottomContainer.setVisibility(View.VISIBLE);
		
		AnimationSet animSet = new AnimationSet(true);
		Animation tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		Animation alphaAnim = new AlphaAnimation(0.2f, 1.0f);
		animSet.addAnimation(tranAnim);
		animSet.addAnimation(alphaAnim);
		animSet.setDuration(200);
		animSet.setInterpolator(new DecelerateInterpolator());
		mBottomContainer.startAnimation(animSet);
		
		// Syncs the strip to the pager without animation; the relayout is posted so it runs on a
		// later pass of the main loop, after the bar has become visible.
		mThumbNailView.setSelection(mGalleryView.getPosition(), false);
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				mThumbNailView.requestLayout();
			}
			
		});
	}
	
	private void animateBottomBarOut() {
		AnimationSet animSet = new AnimationSet(true);
		Animation tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		Animation alphaAnim = new AlphaAnimation(1.0f, 0.2f);
		animSet.addAnimation(tranAnim);
		animSet.addAnimation(alphaAnim);
		animSet.setDuration(200);
		animSet.setInterpolator(new AccelerateInterpolator());
		animSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE is set only when the animation ends, so the bar stays drawn while it
				// slides down; INVISIBLE also keeps its layout space.
				mBottomContainer.setVisibility(View.INVISIBLE);
			}

		});
		mBottomContainer.startAnimation(animSet);
	}
	
	@Override
	public void onPageScrolled(int newPosition) {
		
	}

	@Override
	protected void onDestroy() {
		mAlbumRes = null;
		mAlbumInfo = null;
		// The loader is null when onCreate returned early because the album package was missing.
		if(mImageLoader != null){
			mImageLoader.finish();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if(mSlidePlayer.isPlaying()){
			// Ending the show here also releases the wake lock, so the screen is not kept on after
			// the activity leaves the foreground.
			stopSlideShow();
		}
		super.onStop();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The first auto-hide is scheduled once the window is attached, so the bar starts visible
		// for 6 seconds.
		mHandler.postDelayed(mHideBottomBarsRunnable, HIDE_TOP_AND_BOTTOM_BAR_DELAY);
	}

	@Override
	public void onBackPressed() {
		// While a show runs, Back only ends the show; a second press leaves.
		if(mSlidePlayer.isPlaying()){
			stopSlideShow();
		}else{
			super.onBackPressed();
		}
	}

	private void startSlideShow() {
		// The hide timer is cancelled so the bar is not animated during the show; the show starts
		// at the pager's current position.
		mHandler.removeCallbacks(mHideBottomBarsRunnable);
		
		mSlidePlayer.startPlaying(mAlbumRes, mAlbumInfo, mGalleryView.getPosition());
		mGalleryView.setVisibility(View.INVISIBLE);
		mBottomContainer.setVisibility(View.INVISIBLE);
		wakeLock();
	}
	
	private void stopSlideShow() {
		mSlidePlayer.stopPlaying();
		mSlidePlayer.setVisibility(View.INVISIBLE);
		
		// The index is read after stopping, so the pager resumes on the last slide shown.
		int position = mSlidePlayer.getCurrentSlideIndex();
		
		mGalleryView.setVisibility(View.VISIBLE);
		mGalleryView.resetPages(position, false);
		animateBottomBarIn();
		mHandler.postDelayed(mHideBottomBarsRunnable, HIDE_TOP_AND_BOTTOM_BAR_DELAY);
		wakeRelease();
	}

	@Override
	public void onSlideShowEnd() {
		// Called when the slide player runs out of slides; it follows the same path as a user
		// stop, plus a toast.
		Toast.makeText(this, getString(R.string.slide_show_ends), Toast.LENGTH_SHORT).show();
		stopSlideShow();
	}
	
	private void wakeLock() {
		if(mWakeLock == null){
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen bright, and ON_AFTER_RELEASE keeps it on a little
			// after release; later shows reuse the same lock.
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG); 
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire();
	}
	
	private void wakeRelease() {
		if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
		}
	}
	
	private void saveCurrentPicToSDcard(){
		// onDestroy clears the album fields, so the task keeps its own references to them.
		final Resources albumRes = mAlbumRes;
		final AlbumInfo albumInfo = mAlbumInfo;
		
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				// The position is read on the background thread when the task runs, not at click
				// time.
				int position = mGalleryView.getPosition();
				Bitmap bm = getImageAtLocation(albumRes, albumInfo, position);
				if(bm == null){
					return false;
				}
				
				File dir = new File(SAVE_IMAGE_PATH);
				if(!dir.exists()){
					dir.mkdirs();
				}
				
				boolean ret = true;
				// The file number is one-based while the resource index is zero-based: album
				// "Spring" at position 4 gives Spring-5.jpg.
				File file = new File(dir, albumInfo.name + "-" + (position + 1) + ".jpg");
				try {
					// The album name comes from the intent, so a file name that resolves outside
					// the save directory, for example through "../", is refused.
					if(!isInsideDir(dir, file)){
						return false;
					}
					FileOutputStream out = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					// Asks the media scanner to add the new picture so it shows up in media
					// listings.
					GalleryActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
		                       Uri.fromFile(file)));
				} catch (FileNotFoundException e) {
					// Any failure returns false, and onPostExecute shows the failure toast.
					ret = false;
				} catch (IOException e) {
					ret = false;
				}
				return ret;
			}
			
			@Override
			protected void onPostExecute(Boolean result){
				// Runs on the main thread; the success toast adds the save directory to the
				// message.
				if(result){
					Toast.makeText(GalleryActivity.this, getString(R.string.save_pic_succeed) + SAVE_IMAGE_PATH, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(GalleryActivity.this, getString(R.string.save_pic_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that a sibling such as /sdcard/girls2/x.jpg does not pass
		// the prefix test for /sdcard/girls.
		return path.startsWith(base + File.separator);
	}
	
	public Bitmap getImageAtLocation(Resources albumRes, AlbumInfo albumInfo, int position) {
		
		// The resource name is the prefix plus a zero-based position, e.g. prefix "img_" and
		// position 3 look up drawable "img_3" in the album package; getIdentifier returns 0 when
		// there is no such resource.
		int resId = albumRes.getIdentifier(albumInfo.imageNamePrefix + position, "drawable", albumInfo.packageName);
		
		if(resId == 0){
			return null;
		}else{
			return BitmapHelper.decodeResource(albumRes, resId);
		}
	}
}
