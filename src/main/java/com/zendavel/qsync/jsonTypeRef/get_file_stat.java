/*
 * Maps a file-stat JSON response onto plain fields: totals, a status and a list of per-entry
 * records. FileItemCreator is a custom Jackson deserializer for those entries. Besides returning
 * the parsed record, it fills a caller-supplied QCL_FileItem and writes an outcome code into slot
 * 0 of a caller-supplied int array. The caller therefore reads the result from those two objects
 * after parsing. Cancellation through the command-result controller skips all of this.
 */
package com.zendavel.qsync.jsonTypeRef;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Visibility ANY lets Jackson bind the package-private fields directly, even where no setter name
 * matches a JSON key.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class get_file_stat {
    long total;
    long real_total;
    int status;
    /**
     * Stays null when the response carries no entry list.
     */
    ArrayList<stat_datas> Datas = null;


    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getReal_total() {
        return real_total;
    }

    public void setReal_total(long real_total) {
        this.real_total = real_total;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<stat_datas> getDatas() {
        return Datas;
    }

    public void setDatas(ArrayList<stat_datas> datas) {
        Datas = datas;
    }

    /**
     * Keeps epochmt and filesize as strings, so the deserializer below can test epochmt for "" or
     * "0" before using it.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class stat_datas {
        private String epochmt;
        private int exist;
        private String filename;
        private String filesize;
        private int isfolder;
        private String mt;

        public String getEpochmt() {
            return epochmt;
        }

        public void setEpochmt(String epochmt) {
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

        public int getIsfolder() {
            return isfolder;
        }

        public void setIsfolder(int isfolder) {
            this.isfolder = isfolder;
        }

        public String getMt() {
            return mt;
        }

        public void setMt(String mt) {
            this.mt = mt;
        }
    }

    /**
     * One instance carries the target item and result array, so entries parsed by the same
     * instance all write into the same objects.
     */
    public final static class FileItemCreator extends JsonDeserializer<stat_datas> {
        private String mRemoteFolderPath = null;
        private QCL_FileItem mFileItem = null;
        /**
         * Used only as an out-parameter; index 0 must exist because each processed entry writes
         * it.
         */
        private int mCommandResultCode[] = null;
        private QBW_CommandResultController mCommandResult = null;
        public FileItemCreator( String remoteFolderPath, QCL_FileItem fileItem, @NonNull int commandResultCode[], QBW_CommandResultController commandResult){
            mRemoteFolderPath = remoteFolderPath;
            mFileItem = fileItem;
            mCommandResultCode = commandResultCode;
            mCommandResult = commandResult;
        }

        @Override
        public stat_datas deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
                JsonProcessingException {

            // A cancelled command returns at once, before the tree is read, so neither the file
            // item nor the result code is touched.
            if( (mCommandResult != null) && ( mCommandResult.isCancelled() )) {
                DebugLog.log("onCancelled, get_file_stat is interrupted");
                return null;
            }
            // Reads the entry as a tree so it can be re-bound by a separate, lenient mapper
            // instead of the outer one.
            JsonNode node = jp.getCodec().readTree(jp);
            ObjectMapper mapper = new ObjectMapper();
            // Unknown keys are ignored and key case is not matched strictly, so extra or
            // differently cased server fields don't fail the bind.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            stat_datas statData = mapper.convertValue(node,stat_datas.class);
            // convertValue yields null for a JSON null entry, which is passed through unchanged.
            if( statData == null ){
                return null;
            }
            boolean isExist = false;
            boolean isEpocMtExist = false;
            if( statData.getExist() == 1 ){
                isExist = true;
            }
            String epochmt = statData.getEpochmt();
            // Appending "000" turns seconds into milliseconds as text, e.g. "1700000000" becomes
            // "1700000000000". It is only used when the check below passes.
            String epocMT = epochmt + "000";
            // An empty or "0" epochmt is treated as having no modification time.
            if(epochmt != null && !epochmt.equals("") && !epochmt.equals("0")) {
               isEpocMtExist = true;
            }
            String fileName = statData.getFilename();
            // The path is set as soon as the entry exists, even if the time check then fails and
            // the else branch runs.
            if( isExist ) {
                mFileItem.setPath(mRemoteFolderPath);
            }
            if( isExist && isEpocMtExist ) {
               //isfolder 1: folder, otherwise file
               if (statData.getIsfolder() == 1) {
                   // A folder's path becomes the parent joined with its name, run through
                   // formatDir, and its name is emptied.
                   String remoteFolderPath = SyncUtils.formatPath(mRemoteFolderPath, fileName);
                   remoteFolderPath = SyncUtils.formatDir(remoteFolderPath);
                   mFileItem.setPath(remoteFolderPath);
                   mFileItem.setName("");
                   mFileItem.setType("Folder");
               } else {
                   mFileItem.setName(fileName);
                   // Apache getExtension takes the text after the last dot, e.g. "a.tar.gz" gives
                   // "gz" and "readme" gives "".
                   String extension = FilenameUtils.getExtension(fileName);
                   mFileItem.setExtention(extension);
               }
               mFileItem.setSize(statData.getFilesize());
               mFileItem.setTime(epocMT);
               // 3 marks an existing entry with a usable time. 2 covers a missing entry or a
               // missing time.
               mCommandResultCode[0] = 3;
           } else {
               // Clears only this deserializer's own reference; the caller's item keeps whatever
               // path was already set above.
               mFileItem = null;
               mCommandResultCode[0] = 2;
           }
           DebugLog.log("[SYNCED] isNASFileItem exist:" + isExist + ", epocMtExist:" + isEpocMtExist + ", folderPath:" + mRemoteFolderPath);
           // The raw record is returned in every non-cancelled case, so the bound list still holds
           // the parsed entries.
           return statData;
        }
    }
}
