/*
 * Creates media player implementations and answers which file extensions a player or the app can
 * handle. getMediaPlayer maps a player-type constant to an IMediaPlayer and getPlayerType maps an
 * instance back. checkSupportFormat and checkAPPSupportFormat do case-insensitive lookups in the
 * static extension tables at the bottom, with the Android table further gated by OS version for
 * some formats.
 */
package com.zendavel.playerlibrary;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_AndroidVersion;

public class QMediaPlayerFactory{
	public static int MEDIAPLAYER_TYPE_NONE = 0;
	public static int MEDIAPLAYER_TYPE_ANDROID = 1;
	public static int MEDIAPLAYER_TYPE_VLC = 2;
	
	public static int SUPPORT_FORMAT_TYPE_ALL = 0;
	public static int SUPPORT_FORMAT_TYPE_DIRECT = 1;
	public static int SUPPORT_FORMAT_TYPE_TRANSCODE = 2;
	
	/**
	 * Only the VLC player receives the context; any other value, including MEDIAPLAYER_TYPE_NONE,
	 * yields the Android player.
	 */
	public static IMediaPlayer getMediaPlayer(Context context,int playerType){
		if(playerType == MEDIAPLAYER_TYPE_ANDROID)
			return new AndroidMediaPlayerImpl();
		else if(playerType == MEDIAPLAYER_TYPE_VLC)
			return new VlcMediaPlayerImpl(context);
		else
			return new AndroidMediaPlayerImpl();
	}
	
	/**
	 * Returns MEDIAPLAYER_TYPE_NONE for null or for any other implementation, since instanceof is
	 * false for both.
	 */
	public static int getPlayerType(IMediaPlayer player){
		if(player instanceof AndroidMediaPlayerImpl)
			return MEDIAPLAYER_TYPE_ANDROID;
		else if(player instanceof VlcMediaPlayerImpl)
			return MEDIAPLAYER_TYPE_VLC;
		else
			return MEDIAPLAYER_TYPE_NONE;
	}
		
	/**
	 * ANDROID and VLC each check their own table; any other value checks the VLC table first and
	 * then the Android one. A null format matches no entry and yields false.
	 */
	public static boolean checkSupportFormat(int usePlayerType,String format){
		boolean result = false;
		do{
			if(usePlayerType==MEDIAPLAYER_TYPE_ANDROID)
			{
				for(int i=0;i<ANDROID_MEDIAPLAYER_SUPPORT_FORMAT.length;i++){
					if(ANDROID_MEDIAPLAYER_SUPPORT_FORMAT[i].equalsIgnoreCase(format)){
						// aac and flac need Honeycomb MR1 or later and mkv needs ICS or later; the
						// other listed extensions pass on any version.
						if(format.equalsIgnoreCase("aac") || format.equalsIgnoreCase("flac"))
						{
							if(QCL_AndroidVersion.isHoneycombMr1OrLater())
								result = true;
						}
						else if(format.equalsIgnoreCase("mkv"))
						{
							if(QCL_AndroidVersion.isICSOrLater())
								result = true;	
						}
						else
							result = true;
					}
				}
			}
			else if(usePlayerType==MEDIAPLAYER_TYPE_VLC)
			{
				for(int i=0;i<VLC_SUPPORT_FORMAT.length;i++){
					if(VLC_SUPPORT_FORMAT[i].equalsIgnoreCase(format)){
						result = true;
						break;
					}
				}
			}
			else
			{
				for(int i=0;i<VLC_SUPPORT_FORMAT.length;i++){
					if(VLC_SUPPORT_FORMAT[i].equalsIgnoreCase(format)){
						result = true;
						break;
					}
				}
				// The Android table is consulted only after a VLC miss, so e.g. "mp4" is accepted
				// here only through it.
				if(result==false)
				{
					for(int i=0;i<ANDROID_MEDIAPLAYER_SUPPORT_FORMAT.length;i++){
						if(ANDROID_MEDIAPLAYER_SUPPORT_FORMAT[i].equalsIgnoreCase(format)){
							if(format.equalsIgnoreCase("aac") || format.equalsIgnoreCase("flac"))
							{
								if(QCL_AndroidVersion.isHoneycombMr1OrLater())
									result = true;
							}
							else if(format.equalsIgnoreCase("mkv"))
							{
								if(QCL_AndroidVersion.isICSOrLater())
									result = true;
								
							}
							else
								result = true;
						}
					}
				}
			}
		}while(false);
		return result;
	}
	
	/**
	 * usePlayerType takes the SUPPORT_FORMAT_TYPE values rather than the player types; any other
	 * value returns false.
	 */
	public static boolean checkAPPSupportFormat(int usePlayerType,String format){
		boolean result = false;
		do{
			if(usePlayerType==SUPPORT_FORMAT_TYPE_ALL)
			{
				for(int i=0;i<APP_SUPPORT_FORMAT_ALL.length;i++){
					if(APP_SUPPORT_FORMAT_ALL[i].equalsIgnoreCase(format)){
						result = true;
						break;
					}
				}
			}
			else if(usePlayerType==SUPPORT_FORMAT_TYPE_DIRECT)
			{
				for(int i=0;i<APP_DIRECT_PLAYBACK_SUPPORT_FORMAT.length;i++){
					if(APP_DIRECT_PLAYBACK_SUPPORT_FORMAT[i].equalsIgnoreCase(format)){
						result = true;
						break;
					}
				}
			}
			else if(usePlayerType==SUPPORT_FORMAT_TYPE_TRANSCODE)
			{
				for(int i=0;i<APP_REALTIME_TRANSCODE_SUPPORT_FORMAT.length;i++){
					if(APP_REALTIME_TRANSCODE_SUPPORT_FORMAT[i].equalsIgnoreCase(format)){
						result = true;
						break;
					}
				}
			}
			break;
		}while(false);
		return result;
	}
	
	/**
	 * Unlike the VLC table this lists mp4, 3gp, mkv and several ringtone and MIDI formats, but no
	 * ac3, dts or wma.
	 */
	private static final String[] ANDROID_MEDIAPLAYER_SUPPORT_FORMAT= {
		"mp3",
		"mp4",
		"m4a",
		"aac",
		"3gp",
		"flac",
		"xmf",
		"mxmf",
		"rtttl",
		"rtx",
		"imy",
		"ogg",
		"mkv",
		"wav",
		"ota",
		"mid"
	};
	
	/**
	 * Holds the same extensions as the transcode table, in a different order.
	 */
	private static final String[] VLC_SUPPORT_FORMAT= {
		"aac",
		"flac",
		"au",
		"aiff",
		"aif",
		"ogg",
		"ac3",
		"wma",
		"mp3",
		"wav",
		"ape",
		"m4a",
		"m4r",
		"m4b",
		"wv",
		"ra",
		"dts",
		"mka"
	};
	
	/**
	 * Matches the transcode table except that mka is absent.
	 */
	private static final String[] APP_DIRECT_PLAYBACK_SUPPORT_FORMAT= {
		"aac",
		"flac",
		"au",
		"aiff",
		"aif",
		"ogg",
		"m4a",
		"ac3",
		"wma",
		"mp3",
		"wav",
		"ape",
		"m4r",
		"m4b",
		"wv",
		"ra",
		"dts"
	};
	
	private static final String[] APP_REALTIME_TRANSCODE_SUPPORT_FORMAT= {
		"aac",
		"flac",
		"au",
		"aiff",
		"aif",
		"ogg",
		"m4a",
		"ac3",
		"wma",
		"mp3",
		"wav",
		"ape",
		"m4r",
		"m4b",
		"wv",
		"ra",
		"dts",
		"mka"
	};
	
	/**
	 * Differs from the transcode table only by leaving out ac3 and dts.
	 */
	private static final String[] APP_SUPPORT_FORMAT_ALL = {
		"aac",
		"flac",
		"au",
		"aiff",
		"aif",
		"ogg",
		"m4a",
		"wma",
		"mp3",
		"wav",
		"ape",
		"m4r",
		"m4b",
		"wv",
		"ra",
		"mka"
	};
}
