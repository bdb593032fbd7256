/*
 * Represents one entry of a file listing: its name, path, parent path, modification time as text,
 * size, and whether it is a folder. An entry can be built from raw strings, from a java.io.File,
 * or as a folder entry flagged for going back up a level. Every field is plain mutable state
 * behind a getter and setter. toString prints every field except size and the back-to-parent flag.
 */
package com.zendavel.qsync.TOGODrive.elements;

import android.text.format.DateFormat;

import java.io.File;

public class DataFile {

    String name;
    String path;
    String parentPath;
    String lastModifyDate;
    long size;
    boolean isFolder;
    boolean backToParent;

    public DataFile()
    {
        this.name = "";
        this.path = "";
        this.parentPath = "";
        this.lastModifyDate = "";
        this.size = 0;
        this.isFolder = false;
        this.backToParent = false;
    }

    /**
     * One trailing '/' is cut from path and parentPath, so "/a/b/" and "/a/b" are stored alike,
     * while "/a//" becomes "/a/". Both strings must be non-empty, because their last character is
     * read.
     */
    public DataFile(String name, String path, String parentPath, String lastModifyDate, long size, boolean isFolder )
    {
        this.name = name;
        this.path = (path.charAt(path.length()-1) == '/')?path.substring(0, path.length()-1):path;
        this.parentPath = (parentPath.charAt(parentPath.length()-1) == '/')?parentPath.substring(0,parentPath.length()-1):parentPath;
        this.lastModifyDate = lastModifyDate;
        this.size = size;
        this.isFolder = isFolder;
        this.backToParent = false;
    }

    /**
     * The file must have a parent. The date uses the 24-hour pattern yyyy-MM-dd HH:mm:ss. Folders
     * get size 0, because File.length() has no defined value for a directory.
     */
    public DataFile(File file)
    {
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        this.parentPath = file.getParentFile().getAbsolutePath();
        this.lastModifyDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", file.lastModified()).toString();
        this.size = file.length();
        this.isFolder = file.isDirectory();
        if (file.isDirectory()) {
            this.size = 0;
        }
        this.backToParent = false;
    }

    /**
     * Builds a folder entry for navigation. lastModifyDate stays null and size stays 0, so
     * toString shows lastModifyDate=null. Unlike the string constructor, these paths are kept as
     * given, trailing slash included.
     */
    public DataFile(String name, String path, String parentPath, boolean backToParent)
    {
        this.name = name;
        this.path = path;
        this.parentPath = parentPath;
        this.isFolder = true;
        this.backToParent = backToParent;
    }

    @Override
    public String toString()
    {
        return "dataFile [name=" + name + ", path=" + path + ", parentPath=" + parentPath + ", lastModifyDate=" + lastModifyDate + ", isFolder=" + isFolder + "]";
    }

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

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getLastModifyDate() {
        return lastModifyDate;
    }

    public void setLastModifyDate(String lastModifyDate) {
        this.lastModifyDate = lastModifyDate;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isBackToParent() {
        return backToParent;
    }

    public void setBackToParent(boolean backToParent) {
        this.backToParent = backToParent;
    }


}
