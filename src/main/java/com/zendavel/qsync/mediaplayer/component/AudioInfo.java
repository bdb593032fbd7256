/*
 * Defines string constants that name the attributes of an audio item, such as album, artist, path,
 * track number, and flags for directory, local, cached and favorite items, so code can refer to
 * one shared name for each field.
 */
package com.zendavel.qsync.mediaplayer.component;

public interface AudioInfo {
	
	public static final String ALBUM = "Album";

	public static final String ARTIST = "Artist";

	/**
	 * Unlike most keys here, this value is lower case with an underscore, as is FAVORITE, so the
	 * literal spelling is what counts, not the constant name.
	 */
	public static final String AUDIO_PLAYTIME = "audio_playtime";

	public static final String SONG_ID = "SongID";

	public static final String EXTENSION = "Extension";

	public static final String FAVORITE = "favorite";

	public static final String FILE_NAME = "FileName";
	
	public static final String FILE_TYPE = "FileType";
	
	public static final String GENRE = "Genre";

	public static final String IS_DIRECTORY = "IsDirectory";

	public static final String PATH = "Path";

	public static final String ROOT_PATH = "RootPath";

	public static final String TITLE = "Title";

	public static final String TRACK_NUMBER = "Tracknumber";

	public static final String YEAR = "Year";

	public static final String IMAGE_PATH = "ImagePath";
	
	public static final String IS_LOCAL = "IsLocal";
	
	public static final String IS_FROM_CACHE = "IsFromCache";
	
	public static final String LINK_ID = "LinkID";
}
