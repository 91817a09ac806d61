/*
 * Opens a "more apps" page and throttles a download notification. The page opens in the store app
 * when a store activity resolves, and in BrowserActivity otherwise. The throttle keeps its counter
 * in the app's private preferences file, which is named after the package.
 */
package com.vellavik.girl.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.vellavik.Constants;
import com.vellavik.girl.BrowserActivity;

public class AppHelper {

	private static final boolean hasMarketInstalled(Context context) {
		Intent fakeIntent = new Intent(Intent.ACTION_VIEW);
		fakeIntent.setData(Uri.parse("market://details?id=com.testapp"));

		fakeIntent.setPackage("com.android.vending");
		// A non-null result means some activity in the store package accepts this probe URI. The
		// probe itself is never started.
		ResolveInfo info = context.getPackageManager().resolveActivity(
				fakeIntent, 0);

		return info != null;
	}

	public static final void launchMoreAppPage(Context context) {

		Intent intent;
		String uri;

		if (!hasMarketInstalled(context)) {
			intent = new Intent(context, BrowserActivity.class);
			uri = Constants.URL_ALL_APP_LIST_WITHOUT_MARKET;
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage("com.android.vending");
			uri = Constants.URL_ALL_APP_LIST_IN_ANDROID_MARKET;
		}

		intent.setData(Uri.parse(uri));
		context.startActivity(intent);
	}

	public static final boolean shouldShowDownloadNotification(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);

		boolean shouldShow = false;

		int downloadCounter = pref.getInt("_download_notification_counter", 0);
		// The counter starts at 0, so the first call always shows. With an interval of 5, calls
		// that read 0, 5 and 10 return true, and all others return false.
		if (downloadCounter % Constants.INTERVAL_DOWNLOAD_NOTIFICATION == 0) {
			shouldShow = true;
		}

		pref.edit().putInt("_download_notification_counter", ++downloadCounter)
				.commit();

		return shouldShow;
	}

}
