/*
 * Holds the URL templates for an airplay api.php endpoint and the JSON key names read from its
 * replies. There is no logic: the COMMAND_ strings are String.format patterns, and the RETURNKEY
 * constants are the field names looked up in each reply.
 */
package com.zendavel.qsync.controller.common;

public class AirplayRequestConfig {

	/**
	 * Every command template starts with these three %s slots. String.format on any COMMAND_
	 * constant therefore takes three leading arguments for the prefix before "/airplay/", then the
	 * command's own arguments in order.
	 */
	public static final String BASE = "%s%s%s/airplay/";

	/**
	 * Takes five arguments in all: the three prefix values, then d and play_item; keep_playing=1
	 * is fixed in the query.
	 */
	public static final String COMMAND_PLAY = AirplayRequestConfig.BASE + "api.php?cmd=playlist&d=%s&keep_playing=1&play_item=%s";

	public static final String COMMAND_PAUSE = AirplayRequestConfig.BASE + "api.php?cmd=pause&d=%s";

	public static final String COMMAND_STOP = AirplayRequestConfig.BASE + "api.php?cmd=stop&d=%s";
	
	public static final String COMMAND_CURRENT_ITEM_STATUS = AirplayRequestConfig.BASE + "api.php?cmd=status&d=%s";
	
	public static final String COMMAND_PLAYLIST_STATUS = AirplayRequestConfig.BASE + "api.php?cmd=playlist_status&d=%s";
				
	/**
	 * Takes six arguments: the three prefix values, then d, id and pl_md5. pl_md5 is the same key
	 * name that both status replies carry.
	 */
	public static final String COMMAND_PLAYLIST_GOTO = AirplayRequestConfig.BASE + "api.php?cmd=playlist_goto&d=%s&id=%s&pl_md5=%s";

	public static final String CURRENT_ITEM_STATUS_RETURNKEY_STATUS = "status";

	public static final String CURRENT_ITEM_STATUS_RETURNKEY_CURRENT_ITEM = "current_item";
	
	public static final String CURRENT_ITEM_STATUS_RETURNKEY_PLAYITEM_ID = "playitem_id";
	
	public static final String CURRENT_ITEM_STATUS_RETURNKEY_DURATION = "duration";
	
	public static final String CURRENT_ITEM_STATUS_RETURNKEY_POSITION = "position";
	
	public static final String CURRENT_ITEM_STATUS_RETURNKEY_PL_MD5 = "pl_md5";
	
	public static final String CURRENT_ITEM_STATUS_RETURNKEY_MESSAGE = "message";
	
	/**
	 * The status and playlist_status replies share several key strings, such as "status",
	 * "current_item", "pl_md5" and "message", so either set of constants reads the same field.
	 */
	public static final String PLAYLIST_STATUS_RETURNKEY_STATUS = "status";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_CURRENT_ITEM = "current_item";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_PLAYLIST_INFO = "playlist_info";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_ID = "id";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_NAME = "name";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_PL_MD5 = "pl_md5";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_TRANSITION = "transition";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_ITEMS = "items";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_A = "a";
	
	/**
	 * Duration in the playlist reply is under "dur", while the current-item reply uses "duration".
	 */
	public static final String PLAYLIST_STATUS_RETURNKEY_DURATION = "dur";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_EXT = "ext";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_META = "meta";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_PID = "pid";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_TYPE = "type";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_URL = "url";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_MESSAGE = "message";
		
	/**
	 * All four command replies report their result under the same "status" key.
	 */
	public static final String PLAY_RETURNKEY_STATUS = "status";
	public static final String PAUSE_RETURNKEY_STATUS = "status";
	public static final String STOP_RETURNKEY_STATUS = "status";
	public static final String PLAYLIST_GOTO_RETURNKEY_STATUS = "status";
		
}
