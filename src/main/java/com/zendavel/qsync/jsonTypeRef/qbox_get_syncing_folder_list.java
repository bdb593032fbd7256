/*
 * Binds a syncing-folder list response: a total and a list of folderItem entries. FileItemCreator
 * parses each folder entry on its own with a lenient ObjectMapper and drops entries whose
 * privilege is 0. For each entry it keeps, it appends a share-folder QCL_FileItem to a list the
 * caller supplied. The item list and the deserializer's return value are separate outputs, and the
 * caller's list holds only the accepted folders, in parse order.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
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
import com.lanmetro.common.library.datastruct.QCL_FileItem;

import java.io.IOException;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public final class qbox_get_syncing_folder_list {
    private int total;
    
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    private ArrayList<folderItem> folder;
    public ArrayList<folderItem> getFolder() {
        return folder;
    }

    public void setFolder(ArrayList<folderItem> folder) {
        this.folder = folder;
    }
    

    @JsonAutoDetect(fieldVisibility = Visibility.ANY)
    public static final class folderItem{
        /**
         * Package-private fields are still bound, because field visibility is ANY.
         */
        int read_deletable = 0;
        int privilege;
        String path;
        String name;
        
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getPrivilege() {
            return privilege;
        }

        public void setPrivilege(int privilege) {
            this.privilege = privilege;
        }

        public int getRead_deletable() {
            return read_deletable;
        }

        public void setRead_deletable(int read_deletable) {
            this.read_deletable = read_deletable;
        }
    }
    
    /**
     * Builds file items for display as each folder entry is parsed, and returns the bound
     * folderItem.
     */
    public static final class FileItemCreator extends JsonDeserializer<folderItem> {
        private ArrayList<QCL_FileItem> mFileItemList = null;
        public FileItemCreator(ArrayList<QCL_FileItem> result) {
            this.mFileItemList = result;
        }
        @Override 
        public folderItem deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            ObjectCodec oc = parser.getCodec();
            JsonNode node = oc.readTree(parser);
			// A new mapper per entry ignores unknown keys and matches names case-insensitively, so
			// a key such as "Path" still fills path.
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
			folderItem item = mapper.convertValue(node, folderItem.class);

            if(item == null){
                return null;
            }
            // An entry with privilege 0 is left out of mFileItemList, and null is returned for it.
            if(item.getPrivilege() == Integer.valueOf("0").intValue()){
            	return null;
            }
            
            // path must be non-null here; any path containing "/share/HDA_DATA" is replaced by the
            // entry's name for the original path.
            String sPath = item.getPath();
            if(sPath.contains("/share/HDA_DATA")){
                sPath = item.getName();
            }
            String sName = item.getName();
            // name must be non-empty; a leading slash is removed, so "/Public" becomes "Public"
            // for the folder path and the display name.
            if(sName.charAt(0) == '/'){
                sName = sName.substring(1);
            }

            QCL_FileItem fileItem = new QCL_FileItem();
            // The unmodified name becomes the item path, while the folder path uses the
            // slash-stripped form.
            fileItem.setPath(item.getName());
            fileItem.setFolderPath(sName);
            fileItem.setOriginalPath(sPath);
            // Only "/home/.Qsync" keeps its leading slash in the display name; every other name
            // uses the stripped form.
            sName = "/home/.Qsync".equals(item.getName()) ? "/home/.Qsync" : sName;
            fileItem.setName(sName);
            fileItem.setType(CommonResource.FOLDER_TYPE_SHARE_FOLDER);
            fileItem.setHasSubFolder(true);
            mFileItemList.add(fileItem);
            return item;
        }
    }
}
