/*
 * Describes one photo album stored as drawables in some package: the package, the album title, the
 * cover drawable name, the name prefix of its numbered images and how many there are. The string
 * constants serve as XML attribute names when albums are read and as intent extra keys when an
 * album is passed on.
 */
package com.vellavik.girl;

import android.text.TextUtils;

public class AlbumInfo {
	public String packageName;
	public String name;
	public String coverDrawableName;
	public String imageNamePrefix;
	public int count;
	
	public static final String ATTRIBUTE_PACKAGE_NAME = "package_name";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_COVER_DRAWABLE_NAME = "cover_drawable-name";
	public static final String ATTRIBUTE_IMAGE_NAME_PREFIX = "image_name_prefix";
	public static final String ATTRIBUTE_COUNT = "count";
	
	public AlbumInfo() {
	    packageName = "";
	    name = "";
	    coverDrawableName = "";
	    imageNamePrefix = "";
	    count = 0;
	}
	
	/**
	 * The count is not checked, so an album with count 0 still passes. An attribute missing from
	 * the XML arrives as null, which TextUtils.isEmpty treats as empty.
	 */
	public static boolean isValidAlbum(AlbumInfo ai) {
		return !TextUtils.isEmpty(ai.packageName)
		        && !TextUtils.isEmpty(ai.name)
		        && !TextUtils.isEmpty(ai.coverDrawableName)
		        && !TextUtils.isEmpty(ai.imageNamePrefix);
	}
}
