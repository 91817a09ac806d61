/*
 * Downloads a JSON list of apps and shows their names and descriptions. onCreate sets up an empty
 * list and starts DownloadInfoTask. In the background, the task collects the packages answering
 * the com.vellavik.girl.ALBUM_PROVIDER action, fetches the text at the given address, and parses
 * it into Appinfo entries, marking an entry installed when its package is among those collected.
 * The result goes to the adapter on the main thread. A failed download or parse yields null, which
 * the adapter shows as an empty list.
 */
package com.vellavik.girl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenia.a0007.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListActivity extends Activity {
	/**
	 * Used when the launching intent carries no data address.
	 */
	private static final String APP_INFO_URL = "http://192.168.1.5/applist.json";
	/**
	 * One entry of the downloaded list. installed is worked out on the device; every other field
	 * comes from the JSON.
	 */
	static public class Appinfo{
		String name;
		String desc;
		String appPicUrl;
		String appPackage;
		boolean installed;
		String appUrl;
	}
	private ListView mList;
	private AppInfoAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_info);
		mList = (ListView)findViewById(R.id.root);
		mAdapter = new AppInfoAdapter();
		mList.setAdapter(mAdapter);
		// The launching intent's data, when given, points the download at another address.
		final String url = getIntent().getDataString();
		new DownloadInfoTask().execute(url != null ? url : APP_INFO_URL);
	}
	
    private class DownloadInfoTask extends AsyncTask<String, Void, ArrayList<Appinfo> > {
		@Override
		protected ArrayList<Appinfo> doInBackground(String... params) {
            // Built before the download so that parseJson can mark entries by package name.
            HashSet<String> installedApp = new HashSet<String>();
            PackageManager pm = getPackageManager();
            Intent intent = new Intent("com.vellavik.girl.ALBUM_PROVIDER");
            List<ResolveInfo> riList = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo ri : riList) {
            	installedApp.add(ri.activityInfo.packageName);
            }
			// Null when the address is malformed or when connecting or reading fails; the task
			// then passes null on.
			String s = readStringFromUrl(params[0]);
			if (s == null) {
				return null;
			}
			ArrayList<Appinfo> r = null;
			try {
				// A parse error leaves r null, so a single bad entry discards the whole list.
				r = parseJson(s, installedApp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return r;
		}

		@Override
		protected void onPostExecute(ArrayList<Appinfo> result) {
			// Runs on the main thread; a null result keeps getCount at 0.
			mAdapter.setAppInfo(result);
		}
    	
    }
    
    private class AppInfoAdapter extends BaseAdapter{
    	ArrayList<Appinfo> infos;

		/**
		 * Replaces the whole list and redraws; null is accepted and shows as empty.
		 */
		void setAppInfo(ArrayList<Appinfo> infos){
			this.infos = infos;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return infos == null ? 0 : infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused as they are; only the name and description are set on each bind.
			if(convertView == null){
				convertView = LayoutInflater.from(AppListActivity.this).inflate(R.layout.app_info_item, null);
			}
			Appinfo appInfo = (Appinfo)getItem(position);
			TextView appName = (TextView)convertView.findViewById(R.id.app_name);
			TextView appDescription = (TextView)convertView.findViewById(R.id.app_desc);
			ImageView view = (ImageView)convertView.findViewById(R.id.app_img);
		    appName.setText(appInfo.name);
		    appDescription.setText(appInfo.desc);
		    
		    	
			return convertView;
		}

    }

    
	private static final ArrayList<Appinfo> parseJson(String s, HashSet<String> installedApp)
			throws JSONException {
		// Expects a top-level object whose "apps" array holds objects with the string fields name,
		// desc, appPackage, appUrl and appPicUrl. A missing key throws JSONException.
		JSONArray appList = new JSONObject(s).getJSONArray("apps");
		ArrayList<Appinfo> r = new ArrayList<Appinfo>(appList.length());
		Appinfo info;
		for(int i = 0, N = appList.length(); i < N; i++){
			JSONObject obj = appList.getJSONObject(i);
			info = new Appinfo();
			info.name = obj.getString("name");
			info.desc = obj.getString("desc");
			info.appPackage = obj.getString("appPackage");
			info.appUrl = obj.getString("appUrl");
			info.appPicUrl = obj.getString("appPicUrl");
			// For example, an entry whose appPackage matches a package answering the provider
			// action gets installed set to true.
			info.installed = installedApp.contains(info.appPackage);
			r.add(info);
		}
		return r;
	}
	
	/**
	 * Reads the whole response as UTF-8 text, or returns null on failure.
	 */
	private static final String readStringFromUrl(String url)
	{
		URLConnection feedUrl = null;
		try {
			feedUrl = new URL(url).openConnection();
		} catch (MalformedURLException e) {
			Log.v("ERROR", "MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If opening fails, feedUrl stays null, so the getInputStream call below throws and the
		// outer catch turns that into a null result.
		InputStream in = null;
		try {
			in = feedUrl.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));

			final StringBuilder sb = new StringBuilder();
			String line = null;

			try {
				while ((line = reader.readLine()) != null) {
					// Every line, including the last, gets a trailing newline: a body of "a",
					// newline, "b" with no final newline comes back as "a", newline, "b", newline.
					sb.append(line + "\n");

				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					// Closing the reader also closes the stream it wraps, on both the success path
					// and the read-error path.
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return sb.toString();

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}
}
