/*
 * Maps a directory-listing JSON response and offers two custom entry deserializers that act
 * through side effects. FileItemCreator turns each entry into a QCL_FileItem and appends it to a
 * caller's list. It applies hidden-item filtering and builds a video-transcode map when the
 * firmware passes a version check. WriteItemToFormatlsCommand renders each existing entry as an
 * ls-style text line appended to an output file, and collects folder names into a caller's list.
 * Both return null for every entry, so callers read their lists and the file, not the bound datas
 * list. The writer emits a section header from its constructor, so one instance corresponds to one
 * listed folder.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class get_list {
    private long real_total;

    private int rtt_support;
    private long total;
    /**
     * Package-private but still bound, since the class-level annotation exposes fields of any
     * visibility.
     */
    ArrayList<Datas> datas;
    private int status;


    public long getReal_total() {
        return real_total;
    }

    public void setReal_total(long real_total) {
        this.real_total = real_total;
    }


    public int getRtt_support() {
        return rtt_support;
    }

    public void setRtt_support(int rtt_support) {
        this.rtt_support = rtt_support;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }


    public ArrayList<Datas> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<Datas> datas) {
        this.datas = datas;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Unlike the file-stat record, isfolder here is a string and epochmt a long.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Datas {
        private long epochmt;
        private int exist;
        private String filename;
        private String filesize;
        private int filetype;
        private String group;
        private int iscommpressed;
        private String isfolder;
        private int mp4_1080;
        private int mp4_240;
        private int mp4_360;
        private int mp4_480;
        private int mp4_720;
        private String mt;
        private String owner;
        private String qbox_share_id;
        private int qbox_share_id_status;
        @QsyncAnnotation.CGI(version = "4.3")
        private int qbox_type;
        private int versioning_support;

        public long getEpochmt() {
            return epochmt;
        }

        public void setEpochmt(int epochmt) {
            this.epochmt = epochmt;
        }

        public int getExist() {
            return exist;
        }

        public void setExist(int exist) {
            this.exist = exist;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getFilesize() {
            return filesize;
        }

        public void setFilesize(String filesize) {
            this.filesize = filesize;
        }

        public int getFiletype() {
            return filetype;
        }

        public void setFiletype(int filetype) {
            this.filetype = filetype;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public int getIscommpressed() {
            return iscommpressed;
        }

        public void setIscommpressed(int iscommpressed) {
            this.iscommpressed = iscommpressed;
        }

        public String getIsfolder() {
            return isfolder;
        }

        public void setIsfolder(String isfolder) {
            this.isfolder = isfolder;
        }

        public int getMp4_1080() {
            return mp4_1080;
        }

        public void setMp4_1080(int mp4_1080) {
            this.mp4_1080 = mp4_1080;
        }

        public int getMp4_240() {
            return mp4_240;
        }

        public void setMp4_240(int mp4_240) {
            this.mp4_240 = mp4_240;
        }

        public int getMp4_360() {
            return mp4_360;
        }

        public void setMp4_360(int mp4_360) {
            this.mp4_360 = mp4_360;
        }

        public int getMp4_480() {
            return mp4_480;
        }

        public void setMp4_480(int mp4_480) {
            this.mp4_480 = mp4_480;
        }

        public int getMp4_720() {
            return mp4_720;
        }

        public void setMp4_720(int mp4_720) {
            this.mp4_720 = mp4_720;
        }

        public String getMt() {
            return mt;
        }

        public void setMt(String mt) {
            this.mt = mt;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getQbox_share_id() {
            return qbox_share_id;
        }

        public void setQbox_share_id(String qbox_share_id) {
            this.qbox_share_id = qbox_share_id;
        }

        public int getQbox_share_id_status() {
            return qbox_share_id_status;
        }

        public void setQbox_share_id_status(int qbox_share_id_status) {
            this.qbox_share_id_status = qbox_share_id_status;
        }

        public int getQbox_type() {
            return qbox_type;
        }

        public void setQbox_type(int qbox_type) {
            this.qbox_type = qbox_type;
        }

        public int getVersioning_support() {
            return versioning_support;
        }

        public void setVersioning_support(int versioning_support) {
            this.versioning_support = versioning_support;
        }
    }

    /**
     * Appends to the list it was given, so the same list accumulates items across every entry
     * parsed with this instance.
     */
    public final static class FileItemCreator extends JsonDeserializer<Datas> {
        ArrayList<QCL_FileItem> fileItemList = null;
        private boolean mIsSearchType = false;
        private String mNasFW;
        private String mCurrentDisplayDir;
        private int mShowHiddenItems;
        private String mCurrentFolderDir;
        private QBW_CommandResultController mCommandResult = null;
        private String mRttSupport;


        /**
         * This constructor sets search mode, in which each filename carries a path and the folder
         * is derived per entry. mRttSupport stays null here, so the transcode map gets a null
         * "rtt_support" value.
         */
        public FileItemCreator(ArrayList<QCL_FileItem> list, String firmwareVer, int isShow, String currentFolder, String currentDisplayDir, QCL_Session session, String serverUniqueId, QBW_CommandResultController commandResult) {
            fileItemList = list;
            mNasFW = firmwareVer;
            mShowHiddenItems = isShow;
            mCurrentFolderDir = currentFolder;
            mCurrentDisplayDir = currentDisplayDir;
            mSession = session;
            mServerUniqueId = serverUniqueId;
            mIsSearchType = true;
            mCommandResult = commandResult;
        }

        /**
         * Delegates, then records the rtt flag and turns search mode off, so every entry is placed
         * under the given currentFolder.
         */
        public FileItemCreator(ArrayList<QCL_FileItem> list, String firmwareVer, int isShow, String currentFolder, String currentDisplayDir, QCL_Session session, String serverUniqueId, String rttSupport, QBW_CommandResultController commandResult) {

            this(list, firmwareVer, isShow, currentFolder, currentDisplayDir, session, serverUniqueId, commandResult);
            mRttSupport = rttSupport;
            mIsSearchType = false;
        }

        private QCL_Session mSession;
        private String mServerUniqueId;

        @Override
        public Datas deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

            // Checked before the tree is read; a cancelled command adds nothing to the list.
            if( (mCommandResult != null) && ( mCommandResult.isCancelled() )) {
                DebugLog.log("onCancelled, get_list is interrupted");
                return null;
            }
            JsonNode node = jp.getCodec().readTree(jp);

            // filename, filesize and isfolder are read directly. qbox_type is optional and
            // defaults to 0.
            String fileName = node.get("filename").asText();
            String timeString = "";
            String size = node.get("filesize").asText();
            int qboxType = 0;
            if(node.has("qbox_type")) {
                qboxType = node.get("qbox_type").asInt();
            }
            // In search mode, if formatDirNoEndSeparator yields "/Public/a/b.txt", the name
            // becomes "b.txt" and the folder becomes "/Public/a/" (getFullPath keeps the trailing
            // separator). The folder replaces mCurrentFolderDir for this and later entries.
            if( mIsSearchType) {
                String strPath = SyncUtils.formatDirNoEndSeparator(fileName);
                fileName = FilenameUtils.getName(strPath);
                mCurrentFolderDir = FilenameUtils.getFullPath(strPath);
            }

            // asInt also parses numeric text, so both 1 and "1" count as a folder.
            int isFolder = node.get("isfolder").asInt();
            // epochmt wins and is scaled from seconds to milliseconds, e.g. 1700000000 gives
            // "1700000000000". Otherwise the mt text is used as is, and with neither key the time
            // stays "".
            if (node.has("epochmt")) {
                timeString = String.valueOf(node.get("epochmt").asLong() *1000);
            } else if (node.has("mt")) {
                timeString = node.get("mt").asText();
            }

            // The transcode map is built only when validNASFWversion accepts mNasFW against
            // "4.0.0". Otherwise null is passed to the item. Each resolution key is added only if
            // present, with its value as text.
            boolean showNewStructure = QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mNasFW);
            HashMap<String, String> videoTranscodeInfoHashMap = null;
            if (showNewStructure) {
                videoTranscodeInfoHashMap = new HashMap<>();
                videoTranscodeInfoHashMap.put("rtt_support", mRttSupport);
                if (node.has("mp4_240")) {
                    String mp4_240_status = node.get("mp4_240").asText();
                    videoTranscodeInfoHashMap.put("mp4_240", mp4_240_status);
                }
                if (node.has("mp4_360")) {
                    String mp4_360_status = node.get("mp4_360").asText();
                    videoTranscodeInfoHashMap.put("mp4_360", mp4_360_status);
                }
                if (node.has("mp4_480")) {
                    String mp4_480_status = node.get("mp4_480").asText();
                    videoTranscodeInfoHashMap.put("mp4_480", mp4_480_status);
                }
                if (node.has("mp4_720")) {
                    String mp4_720_status = node.get("mp4_720").asText();
                    videoTranscodeInfoHashMap.put("mp4_720", mp4_720_status);
                }
                if (node.has("flv_720")) {
                    String flv_720_status = node.get("flv_720").asText();
                    videoTranscodeInfoHashMap.put("flv_720", flv_720_status);
                }
                if (node.has("mp4_1080")) {
                    String mp4_1080_status = node.get("mp4_1080").asText();
                    videoTranscodeInfoHashMap.put("mp4_1080", mp4_1080_status);
                }
            }
            boolean isFolderCreate = false;
            boolean isFileCreate = false;
            DebugLog.log("showHiddenItems: "+ mShowHiddenItems);
            // With mShowHiddenItems at 1 every entry is kept. Otherwise a name starting with "."
            // sets neither flag, so nothing is added for it.
            if (mShowHiddenItems == 1) {
                if (isFolder == 1){
                    isFolderCreate = true;
                } else {
                    isFileCreate = true;
                }
            } else {
                if (!fileName.startsWith(".")) {
                    if (isFolder == 1){
                        isFolderCreate = true;
                    } else {
                        isFileCreate = true;
                    }
                }
            }

            if (isFolderCreate) {
                String folderType;
                // qbox_type 4 selects the team-shared folder type; every other value gets the
                // plain folder type.
                if(qboxType == 4){
                    folderType = CommonResource.FOLDER_TYPE_TEAM_SHARED;
                }else{
                    folderType = CommonResource.FOLDER_TYPE;
                }

                QCL_FileItem fileItem;
                // Folder items get blank extension and path fields and the folder flag true.
                fileItem = new QCL_FileItem(fileName,
                        "",
                        "",
                        "",
                        "",
                        timeString,
                        true,
                        folderType,
                        "",
                        "",
                        "",
                        "",
                        size,
                        videoTranscodeInfoHashMap);
                fileItem.setServerUniqueId(mServerUniqueId);
                fileItem.setTargetPathAndDisplayPath(mCurrentFolderDir, mCurrentDisplayDir);
                fileItemList.add(fileItem);
            } else if (isFileCreate) {
                String extention = FilenameUtils.getExtension(fileName);
                // Download and AirPlay paths come from ListController using the session and the
                // current folder. The subtype is the lowercased extension before filterType maps
                // it.
                String path = ListController.DownloadPath(mSession, mCurrentFolderDir, fileName);
                String subType = extention.toLowerCase();
                //Map some file types to a common type
                subType = ListController.filterType(subType);
                QCL_FileItem fileItem;
                fileItem = new QCL_FileItem(fileName,
                        extention,
                        extention,
                        path,
                        "",
                        timeString,
                        false,
                        subType,
                        "",
                        "",
                        "",
                        "",
                        size,
                        videoTranscodeInfoHashMap);
                fileItem.setAirplayPath(ListController.generateAirplayPath(mSession, mCurrentFolderDir, fileName));
                fileItem.setServerUniqueId(mServerUniqueId);
                fileItem.setTargetPathAndDisplayPath(mCurrentFolderDir, mCurrentDisplayDir);
                fileItemList.add(fileItem);
                DebugLog.log("Added file name: " + fileName);
                DebugLog.log("path: " + path);
                DebugLog.log("hasSubFolder: " + false);

            }
            // Always null, because the result is the appended QCL_FileItem, not a bound record.
            return null;
        }
    }

    /**
     * Each instance writes one folder section: the constructor writes the header, and each
     * deserialize call appends one line.
     */
    public final static class WriteItemToFormatlsCommand extends JsonDeserializer<Datas> {
        private ArrayList<String> mDirList;
        private String mOutputFilePath;
        private int mShowHiddenItems;
        private String mRootDir;
        private String mCurrentFolderDir;
        private QBW_CommandResultController mCommandResult = null;
        private boolean mIsWriteResultToFile = false;
        /**
         * The lock belongs to this instance, so it orders writes only among calls on the same
         * deserializer.
         */
        private Object mWriteFileLock = new Object();

        public WriteItemToFormatlsCommand(ArrayList<String> dirList, String outputFilePath, boolean addTotalLine, int showHiddenItems, String rootDir, String currentFolder, boolean isWriteResultToFile, QBW_CommandResultController commandResult) {
            mDirList = dirList;
            mOutputFilePath = outputFilePath;
            mShowHiddenItems = showHiddenItems;
            mRootDir = rootDir;
            mCurrentFolderDir = currentFolder;
            mIsWriteResultToFile = isWriteResultToFile;
            mCommandResult = commandResult;

            // The header is a blank line followed by "<folder>:", appended to the file only when
            // file output is on. A failed write here is printed, not thrown.
            String outputStr = mCurrentFolderDir + ":";
            DebugLog.log("outputStr:" + outputStr);
            if (mIsWriteResultToFile) {
                synchronized (mWriteFileLock) {
                    File file = new File(mOutputFilePath);
                    try {
                        String newLineStr = "\n";
                        FileUtils.write(file, newLineStr, Charset.defaultCharset(), true);
                        newLineStr = outputStr + "\n";
                        FileUtils.write(file, newLineStr, Charset.defaultCharset(), true);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public Datas deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

            JsonNode node = jp.getCodec().readTree(jp);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            // Bound with the same lenient mapper settings as the file-stat deserializer, ignoring
            // unknown keys and key case.
            Datas datas = mapper.convertValue(node, Datas.class);
            if (datas == null) {
                return null;
            }
            // Entries not marked exist 1 produce no line and are not collected as folders.
            if (datas.getExist() != 1) {
                return null;
            }

            String format;
            String size = datas.getFilesize();
            // Folder rows use type char "d" and size "0". File rows use "-" and the server's
            // filesize.
            boolean isFolder = datas.getIsfolder().equals("1");
            if (isFolder) {
                format = "d";
                size = "0";
            } else {
                format = "-";
            }
            // Slashes become dashes and everything from the last colon on is dropped, so
            // "YYYY/MM/DD hh:mm:ss" becomes "YYYY-MM-DD hh:mm".
            String timeString = datas.getMt().replace("/", "-");
            timeString = timeString.substring(0, timeString.lastIndexOf(":"));
            // Seconds are scaled to milliseconds, e.g. 1700000000 gives "1700000000000".
            String epochmt = String.valueOf(datas.getEpochmt() * 1000);
            String fileName = datas.getFilename();
            // Produces "<d|->rwxrwx--- root     sdcard_r   <size> <time> <ms>|<name>", with fixed
            // permissions and owner columns. The name follows the "|".
            String outputStr = String.format(format + "rwxrwx--- root     sdcard_r   %s %s %s|%s", size, timeString, epochmt, fileName);

            // Folder names are collected whether or not file output is enabled.
            if (isFolder) {
                mDirList.add(fileName);
            }
            if (mIsWriteResultToFile) {
                synchronized (mWriteFileLock) {
                    DebugLog.log("outputStr:" + outputStr);
                    File file = new File(mOutputFilePath);
                    try {
                        String newLineStr = outputStr + "\n";
                        FileUtils.write(file, newLineStr, Charset.defaultCharset(), true);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // Unlike the header write, a failed line write is rethrown and ends the
                        // whole parse.
                        throw ex;
                    }
                }
            }
            // Always null; output goes to the file and mDirList.
            return null;
        }
    }
}
