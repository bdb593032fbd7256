package com.zendavel.qsync.controller;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.Gson;
import com.zendavel.qsync.filestation.AcceptShareReturnValue;
import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.filestation.DenyShareReturnValue;
import com.zendavel.qsync.filestation.LeaveShareReturnValue;
import com.zendavel.qsync.filestation.ProgressResponse;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.filestation.RemoveEventReturnValue;
import com.zendavel.qsync.filestation.ShareMemberInfo;
import com.zendavel.qsync.filestation.ShareMemberReturnValue;
import com.zendavel.qsync.filestation.SharePolicyReturnValue;
import com.zendavel.qsync.filestation.ShareToReturnValue;
import com.zendavel.qsync.filestation.UnShareReturnValue;
import com.zendavel.qsync.jsonTypeRef.qbox_get_nas_status;
import com.zendavel.qsync.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_info;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class ListController {

    public static ShareMemberReturnValue setShareMemberInfo(
            QCL_Session session, Context context, String share_id,
            int permission, ArrayList<ShareMemberInfo> memberInfoList, Handler handler, QBW_CommandResultController uiEventCallback) {
        // Every early return hands back this freshly constructed object with its default fields,
        // never null.
        ShareMemberReturnValue ret = new ShareMemberReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        if (null == share_id) {
            return ret;
        } else if (share_id.equals("")) {
            return ret;
        }

        // Zero and negative permission values are rejected before any request.
        if (permission <= 0)
            return ret;

        if (null == memberInfoList) {
            return ret;
        }

        try {
            // 30000 sits in the same position as the timeout argument of getNasStatus. The same
            // value is passed by every request in this class.
            String response = new CgiResult(context).setShareMember(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), share_id, permission, memberInfoList, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);

            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                // Status is stored before the pid is handled. If a later step throws, the status
                // parsed here is still returned.
                if (!parser.getTagValue("status").equals("")) {
                    // A non-numeric status throws NumberFormatException. The catch below logs it
                    // and returns ret with whatever was set before.
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("pid").equals("")) {
                    String pid = parser.getTagValue("pid");
                    ret.setPid(pid);
                    // A pid in the response is followed through asyncCgiExeSuccess. If that
                    // returns false, status is forced to -1 and pid cleared, so callers never see
                    // a pid for a run that was not confirmed.
                    if (!asyncCgiExeSuccess(session, context, pid, handler,uiEventCallback)) {
                        ret.setStatus(-1);
                        ret.setPid("");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    public static qbox_team_folder_get_info getShareFolderInfo(QCL_Session session, Context context, String path, Handler handler, QBW_CommandResultController uiEventCallback) {
        // Returns null for invalid arguments, an empty or unparsable response, or any exception.
        qbox_team_folder_get_info ret = null;
        if (session == null) {
            return ret;
        }

        if (context == null) {
            return ret;
        }

        if (path == null)
            return ret;
        else if (path.equals(""))
            return ret;

        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getShareInfo(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(),path,session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            // Unknown JSON fields are ignored and field names match regardless of case, so extra
            // or differently cased fields from the server do not fail the parse.
            ObjectMapper mapper = new ObjectMapper();
            //set deserialization feature
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            //set mapper feature
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            // There is no empty-response check here. Jackson throws on empty input, which the
            // catch turns into null.
            ret = mapper.readValue(response, qbox_team_folder_get_info.class);
        } catch (Exception e) {
            DebugLog.log(e);
            ret = null;
        }

        return ret;
    }


    public static qbox_team_folder getTeamFolderList(QCL_Session session, Context context, QtsFileStationDefineValue.EventType eventType, int filterType, int start, int limit, QBW_CommandResultController uiEventCallback) {
        qbox_team_folder ret = null;

        if (session == null) {
            return ret;
        }
        if (context == null) {
            return ret;
        }
        if (start < 0) {
            return ret;
        }
        // Requires 0 <= start <= limit. For example, start 50 with limit 20 returns null without
        // contacting the server.
        if (limit < start) {
            return ret;
        }

        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getMyEvent(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), eventType, filterType, start, limit, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            // An empty response returns null before any parsing, so the caller cannot tell it
            // apart from a parse failure or an invalid argument.
            if (!SyncUtils.isStringNotEmpty(response)) return null;

            String uid = session.getUsername();
            ObjectMapper mapper = new ObjectMapper();
            //set deserialization feature
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            //set mapper feature
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            //use module for deserializer
            SimpleModule module = new SimpleModule();
            // The item deserializer is built with the current session's username. The mapper is
            // created per call, so the deserializer always matches the session passed in.
            module.addDeserializer(qbox_team_folder.TeamFolderItem.class, new qbox_team_folder.FileItemCreator(uid));
            mapper.registerModule(module);

            ret = mapper.readValue(response, qbox_team_folder.class);

            if (ret == null) return null;

            ArrayList<qbox_team_folder.TeamFolderItem> mTeamFolderItemList = ret.getTeam_folder();
            if (mTeamFolderItemList != null) {
                // Removes every null element, so code that iterates the team folder list sees no
                // nulls.
                mTeamFolderItemList.removeAll(Collections.singleton(null));
            }

            if (ret.getEvent() != null) {
                List<qbox_team_folder.teamFolderEvent> eventList = ret.getEvent();

                HashMap<String, ArrayList<qbox_team_folder.Receiver>> receiverMap = new HashMap<>();
                ArrayList<qbox_team_folder.TeamFolderItem> receiverList = new ArrayList<>();

                for (qbox_team_folder.teamFolderEvent event : eventList) {
                    // events with status 1 are skipped
                    if (event.getEvent_status() == 1) {
                        continue;
                    }
                    qbox_team_folder.TeamFolderItem teamFolderItem = new qbox_team_folder.TeamFolderItem();
                    // FilenameUtils.getName keeps only the last path segment and accepts both '/'
                    // and '\' as separators, e.g. "/Public/a/report.doc" gives "report.doc".
                    String fileName = FilenameUtils.getName(event.getFile());
                    String shareID = event.getShare_id();
                    //set object
                    teamFolderItem.setName(fileName);
                    teamFolderItem.setDisplayName(fileName);
                    teamFolderItem.setType(event.getEvent_type());
                    teamFolderItem.setStatus(event.getEvent_status());
                    teamFolderItem.setOriginal_path(event.getFile());
                    teamFolderItem.setShare_id(shareID);
                    // Only the first kept event for a share id supplies event_id. Ids of later
                    // events with the same share id are not kept on the item.
                    teamFolderItem.event_id = event.getEvent_id();

                    // one item per share id; later events only add receivers
                    boolean createItem = false;
                    ArrayList<qbox_team_folder.Receiver> receiverArray = null;
                    if (receiverMap.get(shareID) == null) {
                        receiverArray = new ArrayList<>();
                        receiverMap.put(shareID, receiverArray);
                        createItem = true;
                    } else {
                        receiverArray = receiverMap.get(shareID);
                    }

                    qbox_team_folder.Receiver receiver = new qbox_team_folder.Receiver(event.getTarget_name(), event.getPermission(), event.getEvent_status(), "");
                    receiverArray.add(receiver);
                    //add to item list
                    if (createItem) {
                        // The item holds the same list object that stays in receiverMap. Receivers
                        // added by later events for this share id therefore show up in this item
                        // without it being looked up again.
                        teamFolderItem.setreceiver(receiverArray);
                        receiverList.add(teamFolderItem);
                    }

                }
                // Clearing the map only drops its entries. The receiver lists stay reachable
                // through the items in receiverList.
                receiverMap.clear();
                // When the response has an event list, the team_folder list parsed from the
                // response is replaced by the items built from events. Only when getEvent() is
                // null does the parsed list, with nulls removed, reach the caller.
                ret.setTeam_folder(receiverList);
                // The event list is emptied after conversion, so the returned object carries
                // events only as team_folder items.
                ret.getEvent().clear();
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        return ret;
    }

    public static qbox_get_user_list getUserList(QCL_Session session, Context context,
                                                 QtsFileStationDefineValue.UserType userType, int start, int limit, String user_filter, String group_filter, String localUserName, Handler handler, QBW_CommandResultController uiEventCallback) {
        qbox_get_user_list ret = null;

        if (session == null) {
            return ret;
        }
        if (context == null) {
            return ret;
        }
        // Requires 0 <= start <= limit. Otherwise null is returned without a request.
        if (start < 0) {
            return ret;
        }
        if (limit < 0) {
            return ret;
        }
        if (limit < start) {
            return ret;
        }

        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getUserList(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), userType, start, limit, user_filter, group_filter, localUserName, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                ObjectMapper mapper = new ObjectMapper();
                //set deserialization feature
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                //set mapper feature
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

                // Null is returned when the response is empty. A parse failure is caught and also
                // leaves null.
                ret = mapper.readValue(response, qbox_get_user_list.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return ret;
    }

    public static int isFolderCanBeShare(QCL_Session session, Context context, String share_id, Handler handler,QBW_CommandResultController uiEventCallback) {
        // 0 is returned for a null session or context, an empty response, a missing status tag and
        // any exception, as well as for a server status of 0. Exceptions here are not logged.
        int status = 0;
        if (session == null) {
            return status;
        }

        if (context == null) {
            return status;
        }

        try {
            // share_id is passed on without a null or empty check, unlike setShareMemberInfo.
            String response = new CgiResult(context).isFolderCanbeShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), share_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);
                if (!parser.getTagValue("status").equals("")) {
                    status = Integer.parseInt(parser.getTagValue("status"));
                }
            }
        } catch (Exception e) {

        }

        return status;
    }

    public static ShareToReturnValue shareTo(QCL_Session session, Context context, int path_id, ArrayList<String> sendto_array, String message, Handler handler, QBW_CommandResultController uiEventCallback) {
        // A null session or context returns the default object. sendto_array and message are
        // passed on unchecked.
        ShareToReturnValue ret = new ShareToReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).shareTo(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), path_id, sendto_array, message, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("pid").equals("")) {
                    ret.setPid(parser.getTagValue("pid"));
                }

                // Unlike setShareMemberInfo and unshare, the pid is followed only when the server
                // status is 0. With any other status the pid is returned as received and is not
                // checked.
                String pid = ret.getPid();
                if (ret.getStatus() == 0 && !pid.equals("")) {
                    if (!asyncCgiExeSuccess(session, context, pid, handler,uiEventCallback)) {
                        ret.setStatus(-1);
                        ret.setPid("");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    public static AcceptShareReturnValue acceptShare(QCL_Session session, Context context, String mid, String accept_name, String share_id, Handler handler, QBW_CommandResultController uiEventCallback) {
        AcceptShareReturnValue ret = new AcceptShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).acceptShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), mid, accept_name, share_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                // The file path is set only when the tag is present and non-empty. Otherwise the
                // object's default remains.
                if (!parser.getTagValue("file").equals("")) {
                    ret.setFilePath(parser.getTagValue("file"));
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    public static DenyShareReturnValue denyShare(QCL_Session session, Context context, String mid, String deny_name, Handler handler, QBW_CommandResultController uiEventCallback) {
        DenyShareReturnValue ret = new DenyShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).denyShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), mid, deny_name, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    // Any value other than the exact string "true" is stored as false. A missing
                    // or empty tag leaves the default untouched.
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    public static LeaveShareReturnValue leaveShare(QCL_Session session, Context context, String mid, String deny_name, Handler handler, QBW_CommandResultController uiEventCallback) {
        LeaveShareReturnValue ret = new LeaveShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).leaveShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), mid, deny_name, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    // Same rule as denyShare: only "true" counts as success, and an absent tag
                    // leaves the default.
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    public static UnShareReturnValue unshare(QCL_Session session, Context context, String share_path, Handler handler, QBW_CommandResultController uiEventCallback) {
        UnShareReturnValue ret = new UnShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).unshare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), share_path, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                // The pid is followed whenever the tag is present, whatever the status value.
                if (!parser.getTagValue("pid").equals("")) {
                    ret.setPid(parser.getTagValue("pid"));

                    if (!parser.getTagValue("pid").equals("")) {
                        String pid = parser.getTagValue("pid");
                        ret.setPid(pid);
                        if (!asyncCgiExeSuccess(session, context, pid, handler,uiEventCallback)) {
                            ret.setStatus(-1);
                            ret.setPid("");
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Returns null for a null or empty pid, an empty response or a JSON error, so callers polling
     * progress must handle null.
     */
    public static ProgressResponse getProgress(QCL_Session session, Context context, String pid, Handler handler, QBW_CommandResultController uiEventCallback) {
        ProgressResponse response = null;

        if (null == session) {
            return response;
        }

        if (null == context) {
            return response;
        }

        if (null == pid) {
            return response;
        } else if (pid.equals("")) {
            return response;
        }

        try {
            String cgiOutput = new CgiResult(context).getProcess(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), pid, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + cgiOutput);
            if (!cgiOutput.equals("")) {
                // Fields missing from the JSON keep Gson's defaults for ProgressResponse.
                response = new Gson().fromJson(cgiOutput, ProgressResponse.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return response;
    }

    public static RemoveEventReturnValue removeEvent(QCL_Session session, Context context, String event_id, Handler handler, QBW_CommandResultController uiEventCallback) {
        RemoveEventReturnValue ret = new RemoveEventReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).removeEvent(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), event_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    // Only "true" sets success. Another value sets false, and a missing tag leaves
                    // the default.
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    public static QtsFileStationDefineValue.SharePolicy getSharePolicy(QCL_Session session, Context context, Handler handler, QBW_CommandResultController uiEventCallback) {
        // DENY is also the result for a null session or context.
        QtsFileStationDefineValue.SharePolicy ret = QtsFileStationDefineValue.SharePolicy.DENY;

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).getSharePolicy(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("share_policy").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("share_policy"));
                    // Only 16, 32 and 64 are mapped. Any other value, a missing tag, an empty
                    // response or an exception leaves the DENY default.
                    switch (status) {
                        case 16:
                            ret = QtsFileStationDefineValue.SharePolicy.CHECK;
                            break;

                        case 32:
                            ret = QtsFileStationDefineValue.SharePolicy.DENY;
                            break;

                        case 64:
                            ret = QtsFileStationDefineValue.SharePolicy.ALLOW;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    public static SharePolicyReturnValue setSharePolicy(QCL_Session session, Context context, QtsFileStationDefineValue.SharePolicy policy, Handler handler, QBW_CommandResultController uiEventCallback) {
        SharePolicyReturnValue ret = new SharePolicyReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).setSharePolicy(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), policy, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    // Only "true" sets success. Another value sets false, and a missing tag leaves
                    // the default.
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Returns "" for invalid arguments, an empty response, a missing event_file tag or any
     * exception. An empty path therefore means no path was obtained.
     */
    public static String getSharePath(QCL_Session session, Context context, String event_id, Handler handler, QBW_CommandResultController uiEventCallback) {
        String path = "";

        if (null == session) {
            return path;
        }

        if (null == context) {
            return path;
        }

        try {
            String response = new CgiResult(context).getSharePath(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), event_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("event_file").equals("")) {
                    path = parser.getTagValue("event_file");
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return path;
    }


    @Deprecated
    public static qbox_get_nas_status getNasStatus(QCL_Session session, Context context, int timeout, QBW_CommandResultController uiEventCallback) {
        if (null == session)
            return null;
        if (null == context)
            return null;
        // A zero or negative timeout falls back to 30000, the value the other requests in this
        // class use.
        if (0 >= timeout)
            timeout = 30000;
        qbox_get_nas_status ret = null;
        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getNasStatus(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), timeout,uiEventCallback);
            DebugLog.log("response: " + response);
            ObjectMapper mapper = new ObjectMapper();
            //set deserialization feature
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            //set mapper feature
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            // An empty or malformed response makes readValue throw. The stack trace is printed and
            // null is returned.
            ret = mapper.readValue(response, qbox_get_nas_status.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
