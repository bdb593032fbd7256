/*
 * Flat Gson-mapped record of one file or folder entry, with one String field per JSON key named in
 * its @SerializedName annotation and a plain getter and setter for each. Every value, including
 * sizes, dimensions, durations and flags, stays a String, so any numeric or boolean reading is
 * left to callers. Each field starts as an empty string, so a key missing from the reply reads as
 * "" rather than null. MediaFileMoreInfoResponse carries a list of these under its "datas" key.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

public class MediaFileInfoResult {
    /**
     * The Java name and the JSON key match here. Further down, several fields differ from their
     * keys in case or underscores, so the annotation, not the field name, decides what Gson reads.
     */
    @SerializedName("filename")
    private String filename = "";

    /**
     * Held as text, not a boolean, so callers compare the string themselves; "" means the key was
     * absent or sent empty.
     */
    @SerializedName("isfolder")
    private String isFolder = "";

    /**
     * Gson copies the JSON value as text, so a number such as 1048576 arrives as the string
     * "1048576". A caller doing arithmetic must parse it, for example with Long.parseLong, and
     * must handle the "" left by a missing key.
     */
    @SerializedName("filesize")
    private String fileSize = "";

    @SerializedName("group")
    private String group = "";

    @SerializedName("owner")
    private String owner = "";

    /**
     * The JSON key is spelled "iscommpressed", and the field, getter and setter follow that
     * spelling; changing the key in the annotation would stop Gson from filling this field.
     */
    @SerializedName("iscommpressed")
    private String isCommpressed = "";

    @SerializedName("privilege")
    private String privilege = "";

    /**
     * privilege and privilege_ex are separate keys mapped to separate fields; neither is derived
     * from the other in this class.
     */
    @SerializedName("privilege_ex")
    private String privilegeEx = "";

    @SerializedName("filetype")
    private String fileType = "";

    @SerializedName("mt")
    private String mt = "";

    /**
     * epochmt and mt are independent strings here; nothing in this class converts one into the
     * other or keeps them in step.
     */
    @SerializedName("epochmt")
    private String epochMt = "";

    /**
     * The three qbox_ keys map to three separate strings, with no checks linking the share id to
     * its status.
     */
    @SerializedName("qbox_type")
    private String qboxType = "";

    @SerializedName("qbox_share_id_status")
    private String qboxShareIdStatus = "";

    @SerializedName("qbox_share_id")
    private String qboxShareId = "";

    @SerializedName("versioning_support")
    private String versioningSupport = "";

    @SerializedName("exist")
    private String exist = "";

    /**
     * The five mp4_ fields are declared with 720 before 480. This has no effect on mapping, since
     * Gson matches keys by name, not position.
     */
    @SerializedName("mp4_240")
    private String mp4_240 = "";

    @SerializedName("mp4_360")
    private String mp4_360 = "";

    @SerializedName("mp4_720")
    private String mp4_720 = "";

    @SerializedName("mp4_480")
    private String mp4_480 = "";

    @SerializedName("mp4_1080")
    private String mp4_1080 = "";

    @SerializedName("trans")
    private String trans = "";

    @SerializedName("play")
    private String play = "";

    @SerializedName("subtitle")
    private String subtitle = "";

    /**
     * Width, height, duration, bitrate and rotate are text as well. A caller computing, say, an
     * aspect ratio must parse both width and height and guard against "" first.
     */
    @SerializedName("width")
    private String width = "";

    @SerializedName("height")
    private String height = "";

    @SerializedName("duration")
    private String duration = "";

    @SerializedName("bitrate")
    private String bitrate = "";

    @SerializedName("vcodec")
    private String vcodec = "";

    @SerializedName("acodec")
    private String acodec = "";

    @SerializedName("rotate")
    private String rotate = "";

    @SerializedName("connect_status")
    private String connectStatus = "";

    @SerializedName("thumb_folder")
    private String thumbFolder = "";

    @SerializedName("sticky_bit")
    private String stickyBit = "";

    /**
     * Getters return the stored reference directly and setters overwrite it without validation, so
     * a setter given null replaces the "" default and later getters return null.
     */
    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getIsFolder() {
        return this.isFolder;
    }

    public void setIsFolder(String isFolder) {
        this.isFolder = isFolder;
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getIsCommpressed() {
        return this.isCommpressed;
    }

    public void setIsCommpressed(String isCommpressed) {
        this.isCommpressed = isCommpressed;
    }

    public String getPrivilege() {
        return this.privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public String getPrivilegeEx() {
        return this.privilegeEx;
    }

    public void setPrivilegeEx(String privilegeEx) {
        this.privilegeEx = privilegeEx;
    }

    public String getFileType() {
        return this.fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getMt() {
        return this.mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public String getEpochMt() {
        return this.epochMt;
    }

    public void setEpochMt(String epochMt) {
        this.epochMt = epochMt;
    }

    public String getQboxType() {
        return this.qboxType;
    }

    public void setQboxType(String qboxType) {
        this.qboxType = qboxType;
    }

    public String getQboxShareIdStatus() {
        return this.qboxShareIdStatus;
    }

    public void setQboxShareIdStatus(String qboxShareIdStatus) {
        this.qboxShareIdStatus = qboxShareIdStatus;
    }

    public String getQboxShareId() {
        return this.qboxShareId;
    }

    public void setQboxShareId(String qboxShareId) {
        this.qboxShareId = qboxShareId;
    }

    public String getVersioningSupport() {
        return this.versioningSupport;
    }

    public void setVersioningSupport(String versioningSupport) {
        this.versioningSupport = versioningSupport;
    }

    public String getExist() {
        return this.exist;
    }

    public void setExist(String exist) {
        this.exist = exist;
    }

    public String getMp4_240() {
        return this.mp4_240;
    }

    public void setMp4_240(String mp4_240) {
        this.mp4_240 = mp4_240;
    }

    public String getMp4_360() {
        return this.mp4_360;
    }

    public void setMp4_360(String mp4_360) {
        this.mp4_360 = mp4_360;
    }

    public String getMp4_720() {
        return this.mp4_720;
    }

    public void setMp4_720(String mp4_720) {
        this.mp4_720 = mp4_720;
    }

    public String getMp4_480() {
        return this.mp4_480;
    }

    public void setMp4_480(String mp4_480) {
        this.mp4_480 = mp4_480;
    }

    public String getMp4_1080() {
        return this.mp4_1080;
    }

    public void setMp4_1080(String mp4_1080) {
        this.mp4_1080 = mp4_1080;
    }

    public String getTrans() {
        return this.trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public String getPlay() {
        return this.play;
    }

    public void setPlay(String play) {
        this.play = play;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getWidth() {
        return this.width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return this.height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getVcodec() {
        return this.vcodec;
    }

    public void setVcodec(String vcodec) {
        this.vcodec = vcodec;
    }

    public String getAcodec() {
        return this.acodec;
    }

    public void setAcodec(String acodec) {
        this.acodec = acodec;
    }

    public String getRotate() {
        return this.rotate;
    }

    public void setRotate(String rotate) {
        this.rotate = rotate;
    }

    public String getConnectStatus() {
        return this.connectStatus;
    }

    public void setConnectStatus(String connectStatus) {
        this.connectStatus = connectStatus;
    }

    public String getThumbFolder() {
        return this.thumbFolder;
    }

    public void setThumbFolder(String thumbFolder) {
        this.thumbFolder = thumbFolder;
    }

    /**
     * Like every accessor pair above, this one only reads or writes its own field; no method in
     * the class touches another field.
     */
    public String getStickyBit() {
        return this.stickyBit;
    }

    public void setStickyBit(String stickyBit) {
        this.stickyBit = stickyBit;
    }
}
