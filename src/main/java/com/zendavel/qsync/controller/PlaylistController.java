/*
 * Wraps the media server's audio list and playlist management HTTP API in static helpers. Each
 * helper builds a GET URL from the session's host and sid, sends it through
 * ListController.getRequest and reads the XML reply with a DOM parser. The list readers return
 * null, not an empty list, when the reply is missing, has no data elements or fails, so callers
 * must check for null. The "Recently Play List" playlist is handled specially: its id is cached in
 * SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID, where an empty string means not yet known. That id is
 * found by name through getAllPlaylist, filled from the add reply and cleared after a delete, and
 * adding a played song rewrites the whole playlist with that song moved to the front.
 */
package com.zendavel.qsync.controller;

import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.component.PlayListItem;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_XMLParsingUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlaylistController {
    /**
     * Mode fragments appended right after "mode=" in getPlaylistItems; each ends with "=" so the
     * id or encoded name is concatenated directly, e.g. ALL with id 7 gives mode=playlist&pl_id=7.
     */
    private static String PLAYLIST_ITEM_MODE_ALL = "playlist&pl_id=";
    private static String PLAYLIST_ITEM_MODE_ALBUM = "album&album=";
    private static String PLAYLIST_ITEM_MODE_ARTIST = "artist&artist=";

    /**
     * Delete the "Recently Play List" playlist
     * @param SyncMainSession
     * @return
     */
    public static boolean deleteCurrentlyPlayedList(QCL_Session SyncMainSession) {
        boolean result;
        // A null id means no playlist with that exact name was found, or the list request failed;
        // then no delete request is sent and false is returned.
        String playlistID = getCurrentlyPlayedListID(SyncMainSession);
        if (playlistID != null) {
            result = delCurrentlyPlayedList(SyncMainSession, playlistID);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * get the currently Played ListID
     * @param SyncMainSession
     * @return
     */
    public static String getCurrentlyPlayedListID(QCL_Session SyncMainSession) {
        // Stays null when the cache is empty and no playlist matches the name, or when
        // getAllPlaylist returns null.
        String result = null;
        String currentlyPlayedListID = "";
        // An empty cached id means unknown, so the server list is fetched and searched by exact
        // name; a non-empty cached id is returned without contacting the server.
        if (SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID.equals("")) {//do not assign the CURRENTLY_PLAYED_PLAYLIST_ID
            ArrayList<PlayListItem> playlist = getAllPlaylist(SyncMainSession);
            if (playlist != null) {
                for (PlayListItem playListItem : playlist) {
                    if (playListItem.getPlaylistName().equals("Recently Play List")) {
                        currentlyPlayedListID = playListItem.getPlaylistID();
                        result = currentlyPlayedListID;
                        // Caching the id lets later calls skip the list request; the break means
                        // the first playlist with this name wins.
                        SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID = currentlyPlayedListID;
                        break;
                    }
                }
            }
        } else {
            result = SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID;
        }
        return result;
    }

    /**
     * delete the playlist
     * @param SyncMainSession
     * @param playlistID
     * @return
     */
    public static boolean delCurrentlyPlayedList(QCL_Session SyncMainSession, String playlistID) {
        boolean result = false;
        try {
            // The playlist id is put into the query without URL encoding.
            String destUrl = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/manage_api.php";
            String getPlaylistURL = destUrl + "?"
                    + "sid=" + SyncMainSession.getSid()
                    + "&act=playlist&do=del&pl_id="
                    + playlistID + "&from=gphone";
            String httpResponse = ListController.getRequest(getPlaylistURL, SyncMainSession);

            System.out.println("response:\n" + httpResponse);
            // Any non-empty reply counts as success, since the XML is not checked for a status;
            // clearing the cache makes the next lookup search by name again.
            if (httpResponse != null && !httpResponse.equals("")) {
                SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID = "";
                result = true;
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return result;
    }

    /**
     * Counts the songs in the Recently Play List by fetching its items. The id lookup does not
     * fill the cache, and it keeps the last matching playlist, not the first as
     * getCurrentlyPlayedListID does.
     */
    public static int getNumberofCurrentlyPlayedList(QCL_Session SyncMainSession) {
        int result;
        String currentlyPlayedListID = "";
        if (SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID.equals("")) {//do not assign the CURRENTLY_PLAYED_PLAYLIST_ID
            ArrayList<PlayListItem> playlist = getAllPlaylist(SyncMainSession);
            if (playlist != null) {
                for (PlayListItem playListItem : playlist) {
                    if (playListItem.getPlaylistName().equals("Recently Play List")) {
                        currentlyPlayedListID = playListItem.getPlaylistID();
                    }
                }
            }
        } else {//assign the CURRENTLY_PLAYED_PLAYLIST_ID
            currentlyPlayedListID = SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID;
        }

        // If no playlist matched, the id is still empty and the request goes out with an empty
        // pl_id, so the server's reply alone decides the count.
        ArrayList<QCL_FileItem> currentlyPlayedList = getAllPlaylistItems(SyncMainSession, currentlyPlayedListID);
        //A single item without title counts as an empty Recently Play List
        if (currentlyPlayedList == null) {
            result = 0;
        } else if (currentlyPlayedList.size() > 0 && currentlyPlayedList.get(0).getTitle().equals("")) {
            result = 0;
        } else {
            result = currentlyPlayedList.size();
        }
        return result;
    }

    /**
     * Add song to the "Recently Play List"
     * @param SyncMainSession
     * @param playedItem
     * @return
     */
    public static boolean addCurrentlyPlayedList(QCL_Session SyncMainSession, QCL_FileItem playedItem) {
        // Starts from the cached id; an empty value triggers a name lookup below.
        String currentlyPlayedListID = SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID;
        try {
            // The name lookup keeps the last matching playlist and does not store its id. The
            // cache is filled only from the server's reply further down.
            if (currentlyPlayedListID.equals("")) {//do not assign the CURRENTLY_PLAYED_PLAYLIST_ID
                ArrayList<PlayListItem> playlist = getAllPlaylist(SyncMainSession);
                for (PlayListItem playListItem : playlist) {
                    if (playListItem.getPlaylistName().equals("Recently Play List")) {
                        currentlyPlayedListID = playListItem.getPlaylistID();
                    }
                }
            }//else use SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID

            String destUrl = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/manage_api.php";
            // With no known id, the add action creates the playlist holding only the played item.
            if (currentlyPlayedListID.equals("")) {//no playlist yet, create it
                destUrl = destUrl + "?"
                        + "sid=" + SyncMainSession.getSid()
                        + "&act=playlist&do=add&playlist_name=" + URLEncoder.encode("Recently Play List", "UTF-8")
                        + "&item_path=" + URLEncoder.encode(playedItem.getOriginalPath(), "UTF-8")
                        + "&from=gphone";
            } else {
                // The current items are fetched because the save request sends the complete
                // ordered item list, not just the new song.
                ArrayList<QCL_FileItem> currentlyPlayedList = getAllPlaylistItems(SyncMainSession, currentlyPlayedListID);
                String item_path = "";
                // keep the other items; the played item goes first
                for (QCL_FileItem fileItem : currentlyPlayedList) {
                    // Items are compared by original server path, so the played song is dropped
                    // from its old place, along with any repeats of it. Each path is URL-encoded,
                    // but the joining commas are not.
                    if (!fileItem.getOriginalPath().equals(playedItem.getOriginalPath())) {
                        item_path += "," + URLEncoder.encode(fileItem.getOriginalPath(), "UTF-8");
                    }
                }

                // Example: items A, B, C with B played give item_path=B,A,C (each path encoded),
                // so B moves to the front and the others keep their order.
                destUrl = destUrl + "?"
                        + "sid=" + SyncMainSession.getSid()
                        + "&act=playlist&do=save&pl_id=" + currentlyPlayedListID
                        + "&playlist_name=" + URLEncoder.encode("Recently Play List", "UTF-8")
                        + "&item_path=" + URLEncoder.encode(playedItem.getOriginalPath(), "UTF-8") + item_path
                        + "&from=gphone";
            }
            // Prints only the part before '?', leaving out the sid and item paths. Both branches
            // add '?', so indexOf does not return -1 here.
            System.out.println("destUrl:" + destUrl.substring(0, destUrl.indexOf('?')));

            String response = ListController.getRequest(destUrl, SyncMainSession);
            // A null reply skips parsing, and the method still returns true.
            if (response != null) {
                try {
                    DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db_build = db_factory.newDocumentBuilder();
                    InputSource iSource = new InputSource();
                    iSource.setCharacterStream(new StringReader(response));
                    Document root = db_build.parse(iSource);

                    // The management reply is read as QDocRoot elements carrying a status and the
                    // playlist's pl_id.
                    NodeList cl = root.getElementsByTagName("QDocRoot");
                    if (cl.getLength() > 0) {
                        for (int index = 0; index < cl.getLength(); index++) {
                            if (cl.item(index).getNodeType() == Node.ELEMENT_NODE) {
                                NodeList cd = cl.item(index).getChildNodes();
                                String status = QCL_XMLParsingUtil.getNodeValuebyName(cd, "status");
                                String pl_id = QCL_XMLParsingUtil.getNodeValuebyName(cd, "pl_id");
                                if (status.equals("1")) {//operate success
                                    // The returned pl_id is stored only while the cache is empty,
                                    // i.e. after a create or a name lookup; a known cached id is
                                    // left unchanged.
                                    if (SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID.equals("")) {
                                        //remember Recently Play List ID
                                        SystemConfig.CURRENTLY_PLAYED_PLAYLIST_ID = pl_id;
                                    }
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException ex) {
                    // Parse failures return false. Exceptions from the request or from URL
                    // encoding reach the outer catch, which also returns false.
                    DebugLog.log(ex);
                    return false;
                } catch (SAXException ex) {
                    DebugLog.log(ex);
                    return false;
                } catch (IOException ex) {
                    DebugLog.log(ex);
                    return false;
                }
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
            return false;
        }
        // True means no exception was thrown; a status other than "1" is not passed back to the
        // caller.
        return true;
    }

    /**
     * 取得使用者的播放清單
     * @param SyncMainSession
     * @return
     */
    public static ArrayList<PlayListItem> getAllPlaylist(QCL_Session SyncMainSession) {
        ArrayList<PlayListItem> audioPlaylist = null;
        try {
            // The list starts empty and is replaced by null on every failure path, so a non-null
            // result always came from a parsed reply with at least one data element.
            audioPlaylist = new ArrayList();
            // get server response for list view
            String destUrl = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/get_list_api.php";
            // mode=playlist asks the list API for the user's audio playlists.
            destUrl = destUrl + "?"
                    + "sid=" + SyncMainSession.getSid()
                    + "&type=audio&mode=playlist"
                    + "&from=gphone";

            String response = ListController.getRequest(destUrl, SyncMainSession);
            if (response != null) {
                DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db_build = db_factory.newDocumentBuilder();
                InputSource iSource = new InputSource();
                iSource.setCharacterStream(new StringReader(response));
                Document root = db_build.parse(iSource);
                // Each data element describes one playlist; only element nodes are read.
                NodeList cl = root.getElementsByTagName("data");

                if (cl.getLength() > 0) {
                    String pl_id, name;
                    for (int index = 0; index < cl.getLength(); index++) {

                        if (cl.item(index).getNodeType() == Node.ELEMENT_NODE) {
                            NodeList cd = cl.item(index).getChildNodes();
                            pl_id = QCL_XMLParsingUtil.getNodeValuebyName(cd, "pl_id");
                            name = QCL_XMLParsingUtil.getNodeValuebyName(cd, "name");

                            // Both id and name are child tags of the data element; PlayListItem
                            // pairs them for the name search in the Recently Play List helpers.
                            audioPlaylist.add(new PlayListItem(pl_id, name));
                        }
                    }
                } else {
                    // A reply with no data elements yields null rather than an empty list.
                    audioPlaylist = null;
                }

            } else {
                audioPlaylist = null;
            }

        } catch (ParserConfigurationException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (SAXException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (IOException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (Exception ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        }

        return audioPlaylist;
    }

    /**
     * 取得所有 Album
     * @param SyncMainSession
     * @return
     */
    public static ArrayList<PlayListItem> getAlbumPlaylist(QCL_Session SyncMainSession) {
        // Album entries reuse PlayListItem with an empty id and the album name as the name.
        // getAlbumPlaylistItems can then fetch the songs by that name.
        ArrayList<PlayListItem> audioPlaylist = null;
        try {
            audioPlaylist = new ArrayList();
            // get server response for list view
            String destUrl = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/get_list_api.php";
            // mode=album asks for the distinct albums instead of playlists.
            destUrl = destUrl + "?"
                    + "sid=" + SyncMainSession.getSid()
                    + "&type=audio&mode=album"
                    + "&from=gphone";

            String response = ListController.getRequest(destUrl, SyncMainSession);
            if (response != null) {
                DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db_build = db_factory.newDocumentBuilder();
                InputSource iSource = new InputSource();
                iSource.setCharacterStream(new StringReader(response));
                Document root = db_build.parse(iSource);
                NodeList cl = root.getElementsByTagName("data");

                if (cl.getLength() > 0) {
                    // pl_id is never read from the reply here, so every album item gets an empty
                    // id.
                    String pl_id = "", name;
                    for (int index = 0; index < cl.getLength(); index++) {

                        if (cl.item(index).getNodeType() == Node.ELEMENT_NODE) {
                            NodeList cd = cl.item(index).getChildNodes();
                            // The album tag supplies the display name; no other field is read.
                            name = QCL_XMLParsingUtil.getNodeValuebyName(cd, "album");
                            audioPlaylist.add(new PlayListItem(pl_id, name));
                        }
                    }
                } else {
                    audioPlaylist = null;
                }

            } else {
                audioPlaylist = null;
            }

        } catch (ParserConfigurationException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (SAXException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (IOException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (Exception ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        }

        return audioPlaylist;
    }

    /**
     * 取得所有 Artist
     * @param SyncMainSession
     * @return
     */
    public static ArrayList<PlayListItem> getArtistPlaylist(QCL_Session SyncMainSession) {
        // Artist entries mirror the album list: PlayListItem with an empty id and the artist name
        // as the name, for use with getArtistPlaylistItems.
        ArrayList<PlayListItem> audioPlaylist = null;
        try {
            audioPlaylist = new ArrayList();
            // get server response for list view
            String destUrl = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/get_list_api.php";
            destUrl = destUrl + "?"
                    + "sid=" + SyncMainSession.getSid()
                    + "&type=audio&mode=artist"
                    + "&from=gphone";

            String response = ListController.getRequest(destUrl, SyncMainSession);
            if (response != null) {
                DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db_build = db_factory.newDocumentBuilder();
                InputSource iSource = new InputSource();
                iSource.setCharacterStream(new StringReader(response));
                Document root = db_build.parse(iSource);
                NodeList cl = root.getElementsByTagName("data");

                if (cl.getLength() > 0) {
                    // pl_id stays empty for every artist item.
                    String pl_id = "", name;
                    for (int index = 0; index < cl.getLength(); index++) {

                        if (cl.item(index).getNodeType() == Node.ELEMENT_NODE) {
                            NodeList cd = cl.item(index).getChildNodes();
                            name = QCL_XMLParsingUtil.getNodeValuebyName(cd, "artist");
                            audioPlaylist.add(new PlayListItem(pl_id, name));
                        }
                    }
                } else {
                    audioPlaylist = null;
                }

            } else {
                audioPlaylist = null;
            }

        } catch (ParserConfigurationException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (SAXException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (IOException ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        } catch (Exception ex) {
            DebugLog.log(ex);
            audioPlaylist = null;
        }

        return audioPlaylist;
    }

    /**
     * 取得所有 - 歌曲
     * @param SyncMainSession
     * @return
     */
    public static ArrayList<QCL_FileItem> getSongPlaylist(QCL_Session SyncMainSession) {
        // Reads every audio title on the server as QCL_FileItem objects, each with a playable URL
        // built from its server path.
        ArrayList<QCL_FileItem> audioItemList = null;
        try {
            audioItemList = new ArrayList();
            // get server response for list view
            String destUrl = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/get_list_api.php";
            destUrl = destUrl + "?"
                    + "sid=" + SyncMainSession.getSid()
                    + "&type=audio&mode=title"
                    + "&from=gphone";
            // Prints only the endpoint, without the sid in the query.
            System.out.println("destUrl:\n" + destUrl.substring(0, destUrl.indexOf('?')));
            String response = ListController.getRequest(destUrl, SyncMainSession);
            // The full reply is printed to standard output.
            System.out.println("response:\n" + response);
            if (response != null) {
                DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db_build = db_factory.newDocumentBuilder();
                InputSource iSource = new InputSource();
                iSource.setCharacterStream(new StringReader(response));
                Document root = db_build.parse(iSource);
                NodeList cl = root.getElementsByTagName("data");

                if (cl.getLength() > 0) {
                    // mtime is never read from the reply here, so every song gets an empty mtime,
                    // unlike getPlaylistItems.
                    String did, name, path, mtime = "", audio_playtime, album, artist, title, track_number;
                    for (int index = 0; index < cl.getLength(); index++) {

                        if (cl.item(index).getNodeType() == Node.ELEMENT_NODE) {
                            NodeList cd = cl.item(index).getChildNodes();
                            did = QCL_XMLParsingUtil.getNodeValuebyName(cd, "did");
                            name = QCL_XMLParsingUtil.getNodeValuebyName(cd, "name");
                            path = QCL_XMLParsingUtil.getNodeValuebyName(cd, "path");

                            //透過get_file_api的連結取得音樂。
                            path = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/get_file_api.php?sid=" + SyncMainSession.getSid() + "&f=" + URLEncoder.encode(path, "UTF-8") + "&from=gphone";

                            audio_playtime = QCL_XMLParsingUtil.getNodeValuebyName(cd, "audio_playtime");
                            album = QCL_XMLParsingUtil.getNodeValuebyName(cd, "album");
                            artist = QCL_XMLParsingUtil.getNodeValuebyName(cd, "artist");
                            title = QCL_XMLParsingUtil.getNodeValuebyName(cd, "title");
                            track_number = QCL_XMLParsingUtil.getNodeValuebyName(cd, "track_number");
                            // The fourth argument is the untouched server path;
                            // addCurrentlyPlayedList compares songs and builds item_path from this
                            // value.
                            audioItemList.add(new QCL_FileItem(did, name, path, QCL_XMLParsingUtil.getNodeValuebyName(cd, "path"), mtime, audio_playtime, album, artist, title, track_number));
                        }
                    }
                } else {
                    audioItemList = null;
                }

            } else {
                audioItemList = null;
            }

        } catch (ParserConfigurationException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        } catch (SAXException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        } catch (IOException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        } catch (Exception ex) {
            DebugLog.log(ex);
            audioItemList = null;
        }
        return audioItemList;
    }

    /**
     * 以 pl_id 取得播放清單的歌曲
     * @param SyncMainSession
     * @param playListID
     * @return
     */
    public static ArrayList<QCL_FileItem> getAllPlaylistItems(QCL_Session SyncMainSession, String playListID) {
        // Uses the playlist mode; the id is appended unencoded, so it must already be safe in a
        // query.
        return getPlaylistItems(SyncMainSession, playListID, PLAYLIST_ITEM_MODE_ALL);
    }

    /*
     * 以Album的名字取得同樣album的歌曲清單
     */
    public static ArrayList<QCL_FileItem> getAlbumPlaylistItems(QCL_Session SyncMainSession, String albumName) {
        ArrayList<QCL_FileItem> audioItemList = null;
        try {
            // The album name is URL-encoded because getPlaylistItems appends it as is. An encoding
            // failure logs and returns null.
            audioItemList = getPlaylistItems(SyncMainSession, URLEncoder.encode(albumName, "UTF-8"), PLAYLIST_ITEM_MODE_ALBUM);
        } catch (UnsupportedEncodingException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        }
        return audioItemList;
    }

    /*
     * 以Artist的名字取得同樣Artist的歌曲清單
     */
    public static ArrayList<QCL_FileItem> getArtistPlaylistItems(QCL_Session SyncMainSession, String artistName) {
        ArrayList<QCL_FileItem> audioItemList = null;
        try {
            // Same as the album case: the artist name is encoded first, and an encoding failure
            // returns null.
            audioItemList = getPlaylistItems(SyncMainSession, URLEncoder.encode(artistName, "UTF-8"), PLAYLIST_ITEM_MODE_ARTIST);
        } catch (UnsupportedEncodingException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        }
        return audioItemList;
    }

    /**
     * 以 pl_id、album、artist 取得歌曲清單
     * @param SyncMainSession
     * @param playListID
     * @param mode
     * @return
     */
    public static ArrayList<QCL_FileItem> getPlaylistItems(QCL_Session SyncMainSession, String playListID, String mode) {
        // Shared reader for playlist, album and artist song lists; mode selects the filter and
        // playListID is the value appended after it.
        ArrayList<QCL_FileItem> audioItemList = null;
        try {
            audioItemList = new ArrayList();
            // get server response for list view
            String destUrl = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/get_list_api.php";
            // Example: mode ALBUM with the encoded name Blue+Sky gives mode=album&album=Blue+Sky.
            // The caller must encode playListID, since it is concatenated directly.
            destUrl = destUrl + "?"
                    + "sid=" + SyncMainSession.getSid()
                    + "&type=audio&mode=" + mode + playListID
                    + "&from=gphone";
            // Prints only the endpoint, without the sid and filter values.
            System.out.println("destUrl:" + destUrl.substring(0, destUrl.indexOf('?')));
            String response = ListController.getRequest(destUrl, SyncMainSession);
            if (response != null) {
                DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db_build = db_factory.newDocumentBuilder();
                InputSource iSource = new InputSource();
                iSource.setCharacterStream(new StringReader(response));
                Document root = db_build.parse(iSource);
                NodeList cl = root.getElementsByTagName("data");

                if (cl.getLength() > 0) {
                    String did, name, originalPath, path, mtime, audio_playtime, album, artist, title, track_number;
                    for (int index = 0; index < cl.getLength(); index++) {

                        if (cl.item(index).getNodeType() == Node.ELEMENT_NODE) {
                            NodeList cd = cl.item(index).getChildNodes();
                            did = QCL_XMLParsingUtil.getNodeValuebyName(cd, "did");
                            name = QCL_XMLParsingUtil.getNodeValuebyName(cd, "name");
                            //透過get_file_api的連結取得音樂。
                            originalPath = QCL_XMLParsingUtil.getNodeValuebyName(cd, "path");
                            // The streaming URL embeds the current sid, so it depends on that
                            // session staying valid.
                            path = "http://" + SyncMainSession.getServerHost() + "/MSV2/api/get_file_api.php?sid=" + SyncMainSession.getSid() + "&f=" + URLEncoder.encode(originalPath, "UTF-8") + "&from=gphone";
                            mtime = QCL_XMLParsingUtil.getNodeValuebyName(cd, "mtime");
                            audio_playtime = QCL_XMLParsingUtil.getNodeValuebyName(cd, "audio_playtime");
                            album = QCL_XMLParsingUtil.getNodeValuebyName(cd, "album");
                            artist = QCL_XMLParsingUtil.getNodeValuebyName(cd, "artist");
                            title = QCL_XMLParsingUtil.getNodeValuebyName(cd, "title");
                            track_number = QCL_XMLParsingUtil.getNodeValuebyName(cd, "track_number");
                            // Field order matches the constructor call in getSongPlaylist, except
                            // that mtime is read from the reply here.
                            audioItemList.add(new QCL_FileItem(did, name, path, originalPath, mtime, audio_playtime, album, artist, title, track_number));
                        }
                    }
                    // Logs how many items were parsed, for debugging.
                    System.out.println("audio list size:" + audioItemList.size());
                } else {
                    // No data elements yields null, not an empty list;
                    // getNumberofCurrentlyPlayedList counts that as 0.
                    audioItemList = null;
                }

            } else {
                audioItemList = null;
            }

        } catch (ParserConfigurationException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        } catch (SAXException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        } catch (IOException ex) {
            DebugLog.log(ex);
            audioItemList = null;
        } catch (Exception ex) {
            // Any other failure, such as a failed request or URL encoding, also ends in a null
            // result after logging.
            DebugLog.log(ex);
            audioItemList = null;
        }
        return audioItemList;
    }
}
