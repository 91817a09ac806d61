/*
 * Shared constants: addresses for listing more apps in the store or on the web, a
 * download-notification interval, and the intent extra key that AlbumListActivity sets to "false"
 * when opening the gallery.
 */
package com.vellavik;

public class Constants {
	public static final String URL_ALL_APP_LIST_IN_ANDROID_MARKET = "market://search?q=pub:examplepublisher";
    public static final String URL_ALL_APP_LIST_WITH_MARKET = "http://apps.example/index.html?f=t&m=t";
    public static final String URL_ALL_APP_LIST_WITHOUT_MARKET = "http://apps.example/index.html?f=t";
    
    public static final int INTERVAL_DOWNLOAD_NOTIFICATION = 5;
    public static final String INTENT_KEY_SINGLE_ALBUM = "__single__album";
}
