/*
 * Holds a share-link list response for Jackson: a total count and a list of Datas entries whose
 * private fields are bound directly. ShareLinkItemCreator is a custom deserializer for Datas that
 * builds no Datas object. It reads each JSON entry as a tree, turns it into a HashMap row with a
 * readable size and formatted end time, appends the row to the list given at construction, and
 * returns null. Callers read the parsed rows from that list, not from the returned objects.
 */
package com.zendavel.qsync.jsonTypeRef;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public final class get_share_list {
	private int total;
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
	/**
	 * Entries are bound straight from the response; a missing key leaves the list null.
	 */
	private ArrayList<Datas> datas;
	public ArrayList<Datas> getDatas() {
		return datas;
	}
	public void setDatas(ArrayList<Datas> datas) {
		this.datas = datas;
	}
	@JsonAutoDetect(fieldVisibility = Visibility.ANY)
	public static final class Datas {
		private String download_link;
		private String filesize;
		private long start_time;
		private long expire_time;
		private int isFolder;
		private String creator;
		private String access_code;
		private String link_name;
		private int ht;
		private int all_available;
		private String filename;
		private String ssid;

		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public int getIsFolder() {
			return isFolder;
		}
		public void setIsFolder(int isFolder) {
			this.isFolder = isFolder;
		}
		public String getFilesize() {
			return filesize;
		}
		public void setFilesize(String filesize) {
			this.filesize = filesize;
		}
		public String getDownload_link() {
			return download_link;
		}
		public void setDownload_link(String download_link) {
			this.download_link = download_link;
		}
		public long getStart_time() {
			return start_time;
		}
		public void setStart_time(long start_time) {
			this.start_time = start_time;
		}
		public long getExpire_time() {
			return expire_time;
		}
		public void setExpire_time(long expire_time) {
			this.expire_time = expire_time;
		}
		public String getCreator() {
			return creator;
		}
		public void setCreator(String creator) {
			this.creator = creator;
		}
		public String getAccess_code() {
			return access_code;
		}
		public void setAccess_code(String access_code) {
			this.access_code = access_code;
		}
		public String getLink_name() {
			return link_name;
		}
		public void setLink_name(String link_name) {
			this.link_name = link_name;
		}
		public int getHt() {
			return ht;
		}
		public void setHt(int ht) {
			this.ht = ht;
		}
		public int getAll_available() {
			return all_available;
		}
		public void setAll_available(int all_available) {
			this.all_available = all_available;
		}
		public String getFilename() {
			return filename;
		}
		public void setFilename(String filename) {
			this.filename = filename;
		}
		
	}
	/**
	 * Feeds a caller-owned list of display rows as a side effect of parsing; the Context is handed
	 * to the size converter when formatting filesize.
	 */
	public static final class ShareLinkItemCreator extends JsonDeserializer<Datas> {
		private Context context = null;
		/**
		 * Owned by the caller and only appended to; rows are never cleared or checked for
		 * duplicates here.
		 */
		private ArrayList<HashMap<String, Object>> mItemList = null;
		public ShareLinkItemCreator(Context context, ArrayList<HashMap<String, Object>> list) {
			this.context = context;
			this.mItemList = list;
		}
		@Override
		public Datas deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			ObjectCodec oc = parser.getCodec();
	        JsonNode node = oc.readTree(parser);
	        
	        // Each missing key falls back to an empty string, or 0 for numbers, so every row gets
	        // every map key.
	        String sFileName = node.has("filename") ? node.get("filename").asText() : "";
	        // The raw numeric size goes through asLong and becomes a readable string using the
	        // Context; an absent key yields the literal "0", not a formatted zero.
	        String sFileSize = (node.has("filesize")
	        		? QCL_FileSizeConvert.convertToStringRepresentation(context,node.get("filesize").asLong()) : "0");
	        String sLink = node.has("download_link") ? node.get("download_link").asText() : "";
	        // expire_time is multiplied by 1000 before formatting, e.g. 60 becomes 60000; a value
	        // of 0 or a missing key keeps sEndTime as "0".
	        final long lExpireTime = node.has("expire_time") ? node.get("expire_time").asLong() : 0;
	        String sEndTime = "0";
	        if(lExpireTime != 0){
	        	sEndTime = QCL_HelperUtil.transferTimeFormat(lExpireTime*1000);
	        }
	        String sAccessCode = node.has("access_code") ? node.get("access_code").asText() : "";
	         
	        String sCreator = node.has("creator") ? node.get("creator").asText() : "";
	        
	        // The response key is lowercase "isfolder", unlike the Datas field isFolder.
	        int iisFolder = node.has("isfolder") ? node.get("isfolder").asInt() : 0;
	        
	        int ht = node.has("ht") ? node.get("ht").asInt() : 0;
	        String ssid = node.has("ssid") ? node.get("ssid").asText() : "";

	        // The value read from "smart_link" is stored under the map key "smart_link" and
	        // corresponds to link_name in Datas.
	        String Link_name =  node.has("smart_link") ? node.get("smart_link").asText() : "";
	        
	        int iallAvailable = node.has("all_available") ? node.get("all_available").asInt() : 0;
	        
	        // Map keys differ from the JSON names for two values: download_link is stored as
	        // "link" and the formatted expire_time as "endTime".
	        HashMap<String, Object> item = new HashMap<String, Object>();
	        item.put("filename", sFileName);
			item.put("filesize", sFileSize);
			item.put("link", sLink);
			item.put("endTime", sEndTime);
			item.put("access_code", sAccessCode);
			item.put("creator",sCreator);
			item.put("isfolder", new Integer(iisFolder));
			item.put("ht", new Integer(ht));
			item.put("ssid", ssid);
			item.put("smart_link", Link_name);
			item.put("all_available", new Integer(iallAvailable));
			// Rows are appended one per entry, in parse order.
			mItemList.add(item);
			
			// Null is returned on purpose, because the result lives in mItemList.
			return null;
		}
	}
}
