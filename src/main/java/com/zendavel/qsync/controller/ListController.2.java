package com.zendavel.qsync.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.jsonTypeRef.get_file_stat;
import com.zendavel.qsync.serverlogin.SessionErrorManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListController {

	public static ArrayList<QCL_FileItem> getFolderList(Context context, QCL_Session session, String folderPath, Handler handler, boolean reLogin, QBW_CommandResultController commandResultController){
        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }
		String response = "";
		try {
			final ArrayList<QCL_FileItem> folderList = new ArrayList<QCL_FileItem>();

			boolean showHiddenItems =false;
			SharedPreferences settings = null;

			if (context != null && (settings = context.getSharedPreferences("qsync_preferences", 0)) != null) {
				// Only the stored value 1 shows hidden items. A missing preference or any other
				// value hides them.
				if(settings.getInt("show_hidden_files", 0)==1){
					showHiddenItems = true;
				}
			}

			//parse the folderPath before sending to server
			folderPath = getAvailableFolderPath(folderPath);
			String encodedFolderPath = replaceBlank(URLEncoder.encode(folderPath, "UTF-8"));
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
					+ "func=get_tree&sid=" + session.getSid() + "&is_iso=0&node=" + encodedFolderPath;

			if(showHiddenItems) {
				destUrl +="&hidden_file=1";
			} else {
				destUrl +="&hidden_file=0";
			}
			DebugLog.log("destUrl: " + destUrl);

			response = getRequest(destUrl, session);

			// The raw reply is cached before parsing, so it is stored even when parsing later
			// throws.
			FileController.write(session.getServer(), folderPath, response, context);

			DebugLog.log("response: " + response);

			JSONArray folderItems = new JSONArray(response);

			for(int i=0;i<folderItems.length();i++) {
				JSONObject folderItem = folderItems.getJSONObject(i);
				String folderName = folderItem.getString("text");
				String iconString = folderItem.getString("iconCls");
				boolean hasSubFolder = false;
				// Only entries with icon "folder" or "external" are listed. Every other entry is
				// dropped in both branches below.
				if(iconString.equals("folder") || iconString.equals("external")) {
					hasSubFolder = true;
				} else {
					hasSubFolder = false;
				}

				DebugLog.log("hasSubFolder: " + hasSubFolder);
				DebugLog.log("showHiddenItems: " + (showHiddenItems ? 1 : 0));

				if(showHiddenItems) {
					if(hasSubFolder) {
						String folderNodeID = folderItem.getString("id");

						//On a ToGo box, skip the QGenie folders inside the Qsync folder
                        if(session.isToGoBox() && folderNodeID.startsWith("/Qsync") && isQGenieInQsyncSpecifyFolder(folderName)) {
                            continue;
                        }

						// The item's own path prefers the Qsync sid and falls back to the normal
						// sid when the Qsync sid is empty.
						String folderFolderPath = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
								+ (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid())
								+ "&is_iso=0&node=" + folderNodeID;
						folderList.add(new QCL_FileItem(folderName, "", "", folderFolderPath, folderNodeID, "", hasSubFolder, "Folder", "", "", "", ""));
						DebugLog.log("Added folder name: " + folderName);
						DebugLog.log("path: " + folderFolderPath);
					}
				} else {
					// With hidden items off, any name starting with "." is skipped as well as
					// non-folder entries.
					if(hasSubFolder && !folderName.startsWith(".")) {
						String folderNodeID = folderItem.getString("id");

						//On a ToGo box, skip the QGenie folders inside the Qsync folder
                        if(session.isToGoBox() && folderNodeID.startsWith("/Qsync") && isQGenieInQsyncSpecifyFolder(folderName)) {
                            continue;
                        }

						String folderFolderPath = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
								+ (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid())
								+ "&is_iso=0&node=" + folderNodeID;
						folderList.add(new QCL_FileItem(folderName, "", "", folderFolderPath, folderNodeID, "", hasSubFolder, "Folder", "", "", "", ""));
						DebugLog.log("Added folder name: " + folderName);
						DebugLog.log("path: " + folderFolderPath);
					}
				}
			}
			return folderList;
			
		} catch (Exception e) {
			DebugLog.log(e);
			if (reLogin) {
				//Relogin and get the folder list again
				if (session != null) 
				{
					// A fresh controller is used for the login here. The other methods pass the
					// caller's controller instead.
					QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), new QBW_CommandResultController());
					
					if (tempSession != null && !tempSession.getSid().equals("")) 
					{
						// Passing false means the call is retried at most once. A second failure
						// takes the error branch instead of logging in again.
						return getFolderList(context, tempSession, folderPath, handler, false, commandResultController);
					} 
					
				}	
			}
			else
			{
				SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
				if (handler != null) {
					Message msg = Message.obtain();
					if (msg != null) {
						Bundle data = new Bundle();
						// The handler gets the raw reply under "response" together with the
						// wrapped exception. Because response starts as "", it is empty when the
						// request itself threw.
						data.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			}
		}
		return null;
	}

	public static ArrayList<QCL_FileItem> getFileListInFolder(Context context, QCL_Session session, String folderPath, String parentFolderName, int startIndex, int countPerPage, Handler handler, boolean reLogin, int sortMode, int sortOrder, OnFileListInFolderErrorListener errorListener, QBW_CommandResultController commandResultController) {
		String response = "";

        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }

		try
		{
			QCL_Server server = null;
			if (session != null) 
			{	
				server = session.getServer();
				if (server != null) 
				{
					server.getUniqueID();
				}
			}

            int showHiddenElement =0;
            SharedPreferences settings = null;

            if(context != null && (settings = context.getSharedPreferences("qsync_preferences", 0)) != null)
            {
                showHiddenElement = settings.getInt("show_hidden_files", 0);
            }

            String combineFolderPath = SyncUtils.formatDir(getAvailableFolderPath(folderPath));
            // The request needs the folder without its trailing separator. For example, "a/b/c/"
            // becomes "a/b/c", while the cache key keeps the formatted path.
            String renamedFolderPath = FilenameUtils.getFullPathNoEndSeparator(combineFolderPath);
            // folderPath is replaced so that a retry after relogin gets the already formatted
            // path.
            folderPath = combineFolderPath;

            String destUrl = null;
            if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())) {
                // The format starts with "://" because the protocol is put in front below. Its
                // arguments are host, port, sid, path, limit and start, in that order.
                destUrl = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_list&sid=%s&list_mode=all&path=%s&limit=%d&start=%d";
            }else{
                destUrl = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_list&sid=%s&is_iso=0&list_mode=all&path=%s&limit=%d&start=%d";
            }

            String encodedPath = replaceBlank(URLEncoder.encode(renamedFolderPath, "UTF-8"));
            // Only an SSL setting of "1" selects https. Every other value uses http.
            String protocol = server.getSSL().equals("1") ? "https" : "http";
            destUrl = protocol + String.format(destUrl, session.getServerHost(), session.getPortInt(), session.getSid(), encodedPath, countPerPage, startIndex);
            if(showHiddenElement==1) {
                destUrl +="&hidden_file=1";
            } else {
                destUrl +="&hidden_file=0";
            }

            // Sort modes 0 to 3 map to server sort keys. Mode 0 uses natural sort only when the
            // firmware passes the 4.1.0 check. Any other mode adds no sort parameter.
            switch (sortMode) {
                case 0:
                    if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())){
                        destUrl +="&sort=natural";
                    }else {
                        destUrl += "&sort=filename";
                    }
                    break;
                case 1:
                    destUrl +="&sort=mt";
                    break;
                case 2:
                    destUrl +="&sort=filesize";
                    break;
                case 3:
                    destUrl +="&sort=filetype";
                    break;
            }
            // Only 0 gives ascending order. Every other value gives descending.
            if(sortOrder==0) {
                destUrl +="&dir=ASC";
            } else {
                destUrl +="&dir=DESC";
            }
			DebugLog.log("destUrl: " + destUrl);
			response = getRequest(destUrl, session);

			DebugLog.log("response: " + response);
			// A cancelled request returns null before the cache write, so cancelled replies are
			// never cached.
			if(commandResultController.isCancelled()){
				return null;
			}
			// Only the first page is cached, so later pages do not overwrite the stored listing of
			// the folder.
			if (startIndex == 0) {
				FileController.write(session.getServer(), combineFolderPath, response, context);
			}

			// This is the only listing method that also passes the hidden-file setting to the
			// parser.
			return JSONParser.parseFileList(response, showHiddenElement, combineFolderPath, parentFolderName, session, commandResultController);

		} catch (Exception e) {
			DebugLog.log(e);
			if (reLogin) {
				if (session != null) 
				{
					QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), commandResultController);
					
					if (tempSession != null && !tempSession.getSid().equals("")) 
					{
						return getFileListInFolder(context, tempSession, folderPath, parentFolderName, startIndex, countPerPage, handler, false, sortMode, sortOrder, errorListener, commandResultController);
					} 
				}				
			}
			else
			{
				SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
				if (handler != null) {
					Message msg = Message.obtain();
					if (msg != null) {
						Bundle data = new Bundle();
						data.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
				// The listener gets the same exception and raw response as the handler message. It
				// is called only when relogin was not requested.
				if(errorListener!=null){
					errorListener.onFileListInFolderError(e, response, commandResultController);
				}
			}
		}
		return null;
	}
	
	public static String getFileList(Context context, QCL_Session session, String folderPath, long startIndex,int countPerPage, Handler handler, boolean reLogin, int sortMode,int sortOrder, boolean includeHiddenElement, QBW_CommandResultController commandResultController, OnFileListInFolderErrorListener errorListener) {
		String response = "";

        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }

		try
		{
			QCL_Server server = null;
			if (session != null) 
			{	
				server = session.getServer();
				if (server != null) 
				{
					server.getUniqueID();
				}
			}

            int showHiddenElement =0;
            SharedPreferences settings = null;

            if(context != null && (settings = context.getSharedPreferences("qsync_preferences", 0)) != null)
            {
                showHiddenElement = settings.getInt("show_hidden_files", 0);
            }

            String combineFolderPath = SyncUtils.formatDir(getAvailableFolderPath(folderPath));
            String renamedFolderPath = FilenameUtils.getFullPathNoEndSeparator(combineFolderPath);
            folderPath = combineFolderPath;

            String destUrl = null;
            if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())) {
                destUrl = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_list&sid=%s&list_mode=all&path=%s&limit=%d&start=%d";
            }else{
                destUrl = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_list&sid=%s&is_iso=0&list_mode=all&path=%s&limit=%d&start=%d";
            }

            String protocol = "http";
            String encodedPath = replaceBlank(URLEncoder.encode(renamedFolderPath, "UTF-8"));
            boolean isSsl = server.getSSL().equals("1");
            if (isSsl)
                protocol = "https";
            destUrl = protocol + String.format(destUrl, session.getServerHost(), session.getPortInt(), session.getSid(), encodedPath, countPerPage, startIndex);
            // includeHiddenElement forces hidden files into the request, whatever the stored
            // preference says.
            if(showHiddenElement==1||includeHiddenElement) {
                destUrl +="&hidden_file=1";
            } else {
                destUrl +="&hidden_file=0";
            }

            switch (sortMode) {
                case 0:
                    if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())){
                        destUrl +="&sort=natural";
                    }else {
                        destUrl += "&sort=filename";
                    }
                    break;
                case 1:
                    destUrl +="&sort=mt";
                    break;
                case 2:
                    destUrl +="&sort=filesize";
                    break;
                case 3:
                    destUrl +="&sort=filetype";
                    break;
            }
            if(sortOrder==0) {
                destUrl +="&dir=ASC";
            } else {
                destUrl +="&dir=DESC";
            }
			DebugLog.log("destUrl: " + destUrl);
			response = getRequest(destUrl, session);

			DebugLog.log("response: " + response);
			if(commandResultController!=null){
				if(commandResultController.isCancelled()){
					return null;
				}
			}
			if (startIndex == 0) {
				FileController.write(session.getServer(), combineFolderPath, response, context);
			}

			// The raw reply is returned unparsed, and parsing is left to the caller.
			return response;

		} catch (Exception e) {
			DebugLog.log(e);
			if (reLogin) {
				if (session != null) 
				{
					QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), commandResultController);
					
					if (tempSession != null && !tempSession.getSid().equals("")) 
					{
						return getFileList(context, tempSession, folderPath, startIndex, countPerPage, handler, false, sortMode, sortOrder, includeHiddenElement, commandResultController, errorListener);
					} 
				}				
			}
			else
			{
				SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
				if (handler != null) {
					Message msg = Message.obtain();
					if (msg != null) {
						Bundle data = new Bundle();
						data.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
				if(errorListener!=null){
					errorListener.onFileListInFolderError(e, response, commandResultController);
				}
			}
		}
		return null;
	}

	public interface OnFileListInFolderErrorListener {
		void onFileListInFolderError(Exception e, String response, QBW_CommandResultController commandResultController);
	}

    public static ArrayList<QCL_FileItem> getSyncingFolderList(QCL_Session session, Context context, Handler handler, boolean reLogin, QBW_CommandResultController commandResultController){
        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }
        String response = "";
        try
        {
            CgiResult cgiResult = new CgiResult(context);
            response = cgiResult.getQsyncingFolderList(false, session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), 30000, commandResultController);
            DebugLog.log("response: " + response);
            // The syncing root list is cached under the key "root" rather than a folder path.
            FileController.write(session.getServer(), "root", response, context);
            return JSONParser.parseFileListRoot(response);

        } catch (Exception e) {
            DebugLog.log(e);
            if (reLogin) {
                if (session != null)
                {
                    QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), commandResultController);
                    // A session is used for the retry only if its sid is non-empty. Otherwise the
                    // method falls through and returns null.
                    if (tempSession != null && tempSession.getSid().length()>0)
                    {
                        return getSyncingFolderList(tempSession, context, handler, false, commandResultController);
                    }
                }
            }
            else
            {
                SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = new Exception(e);
                    handler.sendMessage(msg);
                }
            }
        }
        return null;
    }

	public static boolean setEnableQsyncStation(Context context, String key, String deviceName, String sid, QCL_Server server, QBW_CommandResultController commandResultController) {
	    boolean isRegister = false;
		if(commandResultController == null){
			commandResultController = new QBW_CommandResultController();
		}
		String response = "";
		try
		{
			CgiResult cgiResult = new CgiResult(context);
			response = cgiResult.enableQsyncStation(key, deviceName, sid, server, 30000, commandResultController);
            DebugLog.log("response: " + response);
            // Registration counts as successful for any non-empty reply. An exception leaves it
            // false.
            isRegister = !response.equals("");
		} catch (Exception e) {
			DebugLog.log(e);

		}

		return isRegister;
	}

	public static com.lanmetro.common.library.datastruct.QCL_FileItem getMediaFileMoreInfo(QCL_Session session, Context context, boolean isFolder, String path, String fileName, boolean reLogin, Handler handler, @NonNull int[] commandResultCode, QBW_CommandResultController commandResultController)
    {
        // @NonNull is not checked at run time. The result code is written through index 0, so a
        // null array must be caught here.
        if (commandResultCode == null) {
            DebugLog.log("Need to instance array commandResultCode");
            return null;
        }

        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }

        com.lanmetro.common.library.datastruct.QCL_FileItem itemInfo = null;

        // Relogin results go to this separate controller, so a login failure does not overwrite
        // the caller's controller, which keeps the request's own error code.
        QBW_CommandResultController sessionCommandResultController = new QBW_CommandResultController();

        // the caller's path is kept for the retry after relogin
        String originalPath = path;
        // For a folder the last path segment becomes fileName and the rest becomes path. If the
        // formatted path is "/a/b/c/", pos is 6 and pos2 is 4, so fileName is "c" and path is
        // "/a/b/".
        if (isFolder) {
            path =  SyncUtils.formatDir(path);
            int pos = path.lastIndexOf("/");
            int pos2 = path.substring(0, pos).lastIndexOf("/") + 1;
            fileName = path.substring(pos2, pos);
            path = path.substring(0, pos2);
        }
        try
        {

            ArrayList<String> filesName = new ArrayList<String>();
            filesName.add(fileName);
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getMediaFileMoreInfo(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), path, String.valueOf(1), filesName, 30000, commandResultController);

            // The controller's error code is logged next to the reply, to show why a reply came
            // back empty.
            DebugLog.log("response: " + response + ", ctx result:" + commandResultController.getErrorCode());
            if(response.equals("")) {
                if (reLogin) {
                    if (session != null) {
                        QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), sessionCommandResultController);
                        if (tempSession != null && tempSession.getSid().length()>0) {
                            return getMediaFileMoreInfo(tempSession, context, isFolder, originalPath, fileName, false, handler, commandResultCode, commandResultController);
                        }
                    }
                    // The reply was empty and relogin gave no usable session, so this returns null
                    // without setting a result code.
                    return null;
                } else {
                    // Code 1 means the server gave an empty reply and no relogin was allowed.
                    // Codes 2 and 3 are set from the parsed reply further down.
                    commandResultCode[0] = 1;
                    return null;
                }
            }else {
                itemInfo = new com.lanmetro.common.library.datastruct.QCL_FileItem();

                long jsonParseTime = System.currentTimeMillis();
                com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                // Unknown fields are ignored and field names match in any case, so extra or
                // differently cased keys in the reply do not make readValue throw.
                mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(com.fasterxml.jackson.databind.MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                com.fasterxml.jackson.databind.module.SimpleModule module = new com.fasterxml.jackson.databind.module.SimpleModule();
                // itemInfo is handed to the deserializer, so the object returned below is whatever
                // that deserializer fills in while parsing.
                module.addDeserializer(get_file_stat.stat_datas.class, new get_file_stat.FileItemCreator(path, itemInfo, commandResultCode, commandResultController));
                mapper.registerModule(module);
                get_file_stat sharedInfo = mapper.readValue(response, get_file_stat.class);
                if (sharedInfo != null)
                {
                    // Only the first data entry is checked. Code 3 means it exists and its folder
                    // flag matches isFolder. Code 2 means it is missing or its type differs. If
                    // neither branch matches, the caller's code is left as it was.
                    if (sharedInfo.getDatas()!=null && sharedInfo.getDatas().get(0) != null) {
                        boolean b_isfolder = sharedInfo.getDatas().get(0).getIsfolder() == 1;
                        if (b_isfolder == isFolder) {
                            boolean is_exist = sharedInfo.getDatas().get(0).getExist() == 1;
                            if (is_exist) {
                                commandResultCode[0] = 3;
                            } else {
                                commandResultCode[0] = 2;
                            }
                        }
                        else {
                            commandResultCode[0] = 2;
                        }
                    }else if(sharedInfo.getStatus() == 5){
                        commandResultCode[0] = 2;
                    }
                }
                // The time measured here covers only the Jackson parse, not the network request.
                jsonParseTime = System.currentTimeMillis() - jsonParseTime;
                DebugLog.log("[SYNCED] get_file_stat parse time:" + jsonParseTime);
            }
            return itemInfo;

        } catch (Exception e) {
            DebugLog.log(e);
            if (reLogin) {
                if (session != null)
                {
                    QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), sessionCommandResultController);
                    if (tempSession != null && tempSession.getSid().length()>0)
                    {
                        return getMediaFileMoreInfo(tempSession, context, isFolder, originalPath, fileName, false, handler, commandResultCode, commandResultController);
                    }
                }
            }
            else
            {
                SessionErrorManager.getInstance().handleSessionError(context, session, sessionCommandResultController);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = new Exception(e);
                    handler.sendMessage(msg);
                }
            }
        }
        // If the request failed without relogin, this is still null. If parsing started before the
        // exception, it may be a partly filled item.
        return itemInfo;
    }

}
