package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reply of the team folder list (qbox_get_my_event / qbox_team_folder_get_list):
 * {status, total, team_folder:[{share_id, event_id, name, display_name, file, owner, qbox_type,
 * event_type, status, receiver:[{name, status}]}], event:[{event_id, share_id, file, event_type,
 * event_status, target_name, permission}]}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class qbox_team_folder {
    private int status;
    private String total = "0";
    private ArrayList<TeamFolderItem> team_folder;
    private ArrayList<teamFolderEvent> event;

    public String getTotal() {
        return total;
    }

    public ArrayList<TeamFolderItem> getTeam_folder() {
        return team_folder;
    }

    public void setTeam_folder(ArrayList<TeamFolderItem> team_folder) {
        this.team_folder = team_folder;
    }

    public ArrayList<teamFolderEvent> getEvent() {
        return event;
    }

    /**
     * One team folder. Its status is an event status of the NAS (8 invited, 16 denied, 32
     * accepted, 128 left); its type the event type (4 shared by me, 8 shared with me).
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static final class TeamFolderItem {
        private String share_id = "";
        public String event_id = "";
        private String name = "";
        private String display_name = "";
        @JsonProperty("file")
        private String original_path = "";
        private String owner = "";
        private int qbox_type;
        @JsonProperty("event_type")
        private int type;
        private int status;
        private ArrayList<Receiver> receiver = new ArrayList<Receiver>();

        public TeamFolderItem() {
        }

        public String getShare_id() {
            return share_id;
        }

        public void setShare_id(String share_id) {
            this.share_id = share_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The name shown for the team folder; its folder name when none was given.
         */
        public String getDisplayName() {
            return display_name != null && !display_name.equals("") ? display_name : name;
        }

        public void setDisplayName(String displayName) {
            this.display_name = displayName;
        }

        public String getOriginal_path() {
            return original_path;
        }

        public void setOriginal_path(String original_path) {
            this.original_path = original_path;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public ArrayList<Receiver> getreceiver() {
            return receiver;
        }

        public void setreceiver(ArrayList<Receiver> receiver) {
            this.receiver = receiver;
        }
    }

    /**
     * A user a team folder is shared with, and that user's event status.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static final class Receiver {
        private String name = "";
        private int permission;
        private int status;
        private String description = "";

        public Receiver() {
        }

        public Receiver(String name, int permission, int status, String description) {
            this.name = name;
            this.permission = permission;
            this.status = status;
            this.description = description;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * One share event: the team folder (share_id, file), whom it concerns (target_name) and its
     * type and status.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static final class teamFolderEvent {
        private String event_id = "";
        private String share_id = "";
        private String file = "";
        private int event_type;
        private int event_status;
        private String target_name = "";
        private int permission;

        public String getEvent_id() {
            return event_id;
        }

        public String getShare_id() {
            return share_id;
        }

        public String getFile() {
            return file;
        }

        public int getEvent_type() {
            return event_type;
        }

        public int getEvent_status() {
            return event_status;
        }

        public String getTarget_name() {
            return target_name;
        }

        public int getPermission() {
            return permission;
        }
    }

    /**
     * Reads one team_folder entry. For a team folder of another owner the status is the one of
     * the signed-in user among its receivers. An entry without share_id is dropped (null).
     */
    public static final class FileItemCreator extends JsonDeserializer<TeamFolderItem> {
        private String mUid = "";

        public FileItemCreator(String uid) {
            mUid = uid != null ? uid : "";
        }

        @Override
        public TeamFolderItem deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            ObjectCodec oc = parser.getCodec();
            JsonNode node = oc.readTree(parser);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            TeamFolderItem item = mapper.convertValue(node, TeamFolderItem.class);
            if (item == null || item.getShare_id() == null || item.getShare_id().equals("")) {
                return null;
            }
            if (!mUid.equals(item.owner) && item.receiver != null) {
                for (Receiver receiver : item.receiver) {
                    if (mUid.equals(receiver.name)) {
                        item.status = receiver.status;
                    }
                }
            }
            return item;
        }
    }

    /**
     * The team folders shared with the user as folder items of the team folder entry
     * (currentPath): each is known to the NAS as "qtf://<share_id>", shown under its display name
     * (title) and typed FOLDER_TYPE_QSYNC_TEAM_SUB. Its target path is the entry path followed by
     * the team folder path, which CommonResource.getValidCurrentPath turns back into the team
     * folder path.
     */
    public static ArrayList<QCL_FileItem> transferTeamFolderListToQCL_FileItemList(ArrayList<TeamFolderItem> teamFolderList, String currentPath) {
        ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
        if (teamFolderList == null) {
            return list;
        }
        for (TeamFolderItem item : teamFolderList) {
            if (item == null) {
                continue;
            }
            String teamFolderPath = "qtf://" + item.getShare_id();
            QCL_FileItem fileItem = new QCL_FileItem();
            fileItem.setName(item.getName());
            fileItem.setTitle(item.getDisplayName());
            fileItem.setPath(teamFolderPath);
            fileItem.setFolderPath(item.getName());
            fileItem.setOriginalPath(item.getOriginal_path());
            fileItem.setTargetPath(SyncUtils.formatDir(currentPath) + teamFolderPath);
            fileItem.setType(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB);
            fileItem.setHasSubFolder(true);
            list.add(fileItem);
        }
        return list;
    }

    /**
     * Maps each team folder "qtf://<share_id>/" to the path of the folder it shares, in the form
     * FolderSyncManager.parseFilePath gives NAS paths.
     */
    public static void transferTeamFolderListToNormalPathHashTable(Hashtable<String, String> table, ArrayList<TeamFolderItem> teamFolderList, boolean isDir) {
        if (table == null || teamFolderList == null) {
            return;
        }
        for (TeamFolderItem item : teamFolderList) {
            if (item == null || item.getOriginal_path() == null || item.getOriginal_path().equals("")) {
                continue;
            }
            table.put("qtf://" + item.getShare_id() + "/", FolderSyncManager.parseFilePath(item.getOriginal_path(), isDir));
        }
    }
}
