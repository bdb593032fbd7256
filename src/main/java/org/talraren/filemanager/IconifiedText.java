/*
 * Holds one list row: display text, info text, icon, a formatted modification time, a directory
 * flag, two path fields, a mime type and the selection state. Each constructor sets a different
 * subset of these fields, and any field it leaves out keeps its default. compareTo orders rows by
 * their text.
 */
package org.talraren.filemanager;

import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * IconifiedText is a basic sequence of characters and Drawable resources that is used in 
 * List items. 
 *
 */
public class IconifiedText implements Comparable<IconifiedText>{

	private String mText = "";
	private String mInfo = "";
	private String mTime = "";

	private Drawable mIcon;
	/**
	 * Rows start out selectable and unselected.
	 */
	private boolean mSelectable = true;
	private boolean mSelected;
	private boolean mIsDirectory;
	
	/**
	 * mAbsolutePath is set only by the constructor that takes it, and mPath only by the
	 * constructors whose first argument is path. mMimeType stays empty unless the seven-argument
	 * constructor sets it.
	 */
	private String mAbsolutePath = null;
	private String mPath = "";
	private String mMimeType = "";	

	/**
	 * IconifiedText constructor 
	 */
	public IconifiedText(String text, String info, Drawable bullet, Date time , boolean isDir) {
		mIcon = bullet;
		mText = text;
		mInfo = info;
		// Storing the time as text in yyyy/MM/dd HH:mm:ss, in the default time zone, is what keeps
		// ITimeComparator's string comparison in date order.
		mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(time);
		mIsDirectory = isDir;
		
	}

	/**
	 * IconifiedText constructor 
	 */
	public IconifiedText(String text, String info, Drawable bullet, Date time , boolean isDir, String absolutePath) {
		mIcon = bullet;
		mText = text;
		mInfo = info;
		mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(time);
		mIsDirectory = isDir;
		mAbsolutePath = absolutePath;
		

	}
	
	public IconifiedText(String path, String text, String info, Drawable bullet, Date time, String mimeType, boolean isDir) {
		mPath = path;
		mIcon = bullet;
		mText = text;
		mInfo = info;
		mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(time);
		mIsDirectory = isDir;
		mMimeType = mimeType;
	}
	
	public IconifiedText(String path, String text, String info, Drawable bullet, Date time , boolean isDir) {
		mPath = path;
		mIcon = bullet;
		mText = text;
		mInfo = info;
		mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(time);
		mIsDirectory = isDir;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}
	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}


	/**
	 * Stores the string as given, so callers must keep the same format for time sorting to stay
	 * chronological.
	 */
	public void setTime(String time) {
		mTime = time;
	}
	
	public String getTime() {
		return mTime;
	}
	

	public boolean isDirectory() {
		return mIsDirectory;
	}
	
	public String getAbsolutePath() {
		return mAbsolutePath;
	}
	
	public void setAbsolutePath(String path) {
		mAbsolutePath = path;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setPath(String path) {
		mPath = path;
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}
	
	/**
	 * The natural order is by text and is case-sensitive. A row with null text throws
	 * IllegalArgumentException instead of comparing.
	 */
	@Override
	public int compareTo(IconifiedText other) {
		if(mText != null)
			return mText.compareTo(other.getText()); 
		else 
			throw new IllegalArgumentException(); 
	}
}
