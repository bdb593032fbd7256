/*
 * Chooses file type icons and decides whether an item counts as multimedia. The decision uses a
 * server type string when one is present and falls back to the lowercased file extension and
 * CommonResource's extension maps when it is not. Every icon lookup, whether by file item or by
 * extension, goes through getIconResIdByExtension, so all callers get the same icon for the same
 * input.
 */
package com.zendavel.qsync.common.util;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

import org.apache.commons.io.FilenameUtils;

public class MultiIconUtil {

    public static int ICON_FOLDER = R.drawable.qbu_ic_filetype_folder;
    public static int ICON_FOLDER_QSYNC = R.drawable.qbu_ic_filetype_qsyncfolder;
    public static int ICON_FOLDER_QSYNC_TEAM_FOLDER = R.drawable.qbu_ic_filetype_teamfolders;

    public static boolean isMultiMediaType(QCL_FileItem fi) {
        if (null == fi)
            return false;

        // FilenameUtils.getExtension returns the text after the last dot, or an empty string when
        // there is no dot.
        return isMultiMediaType( FilenameUtils.getExtension( fi.getName() ), fi.getType() );
    }

    /**
     * A non-empty type takes priority and must equal one of the three media type constants
     * exactly. The extension is only checked when type is null or empty, and in that case ext must
     * not be null, or toLowerCase throws.
     */
    public static boolean isMultiMediaType(String ext, String type) {
        if(type!=null && !type.equals("")){
            if (type.equals(CommonResource.PHOTO_TYPE)) {
                return true;
            } else if (type.equals(CommonResource.AUDIO_TYPE)) {
                return true;
            } else if (type.equals(CommonResource.VIDEO_TYPE)) {
                return true;
            }
        }else{
            if (CommonResource.PHOTO_TYPE_LIST.get(ext.toLowerCase()) != null) {
                return true;
            } else if (CommonResource.AUDIO_TYPE_LIST.get(ext.toLowerCase()) != null) {
                return true;
            } else if (CommonResource.VIDEO_TYPE_LIST.get(ext.toLowerCase()) != null) {
                return true;
            }
        }
        return false;
    }

    public static int getIconResIdByFileItem(QCL_FileItem fileItem){
        // fileItem and its getExtention() result must not be null. The extension is lowercased
        // before the lookup.
        return getIconResIdByExtension(fileItem.getExtention().toLowerCase(), fileItem.getType());
    }

    /**
     * The check runs in three stages. Known document extensions win first, so a "PDF" file whose
     * type says photo still gets the PDF icon. Next, a non-empty type is matched by substring, so
     * the order photo, audio, video, folder, archive, subtitle decides which icon wins when a type
     * contains more than one constant. Last, the extension is looked up in the maps. A folder icon
     * can only come from the type stage.
     */
    public static int getIconResIdByExtension(String ext, String type) {
        int IMAGE_TYPE_ICON = R.drawable.qbu_ic_filetype_image;
        int AUDIO_TYPE_ICON = R.drawable.qbu_ic_filetype_audio;
        int VIDEO_TYPE_ICON = R.drawable.qbu_ic_filetype_video;
        int FOLDER_TYPE_ICON = R.drawable.qbu_ic_filetype_folder;
        int FILETYPE_ZIP = R.drawable.qbu_ic_filetype_zip;
        int FILETYPE_SUBTITLE = R.drawable.ico_file_subtitle;
        if (ext.toLowerCase().equals("doc") || ext.toLowerCase().equals("docx")) {
            return R.drawable.qbu_ic_filetype_word;
        } else if (ext.toLowerCase().equals("xls") || ext.toLowerCase().equals("xlsx")) {
            return R.drawable.qbu_ic_filetype_excel;
        } else if (ext.toLowerCase().equals("pdf")) {
            return R.drawable.qbu_ic_filetype_pdf;
        } else if (ext.toLowerCase().equals("ppt") || ext.toLowerCase().equals("pptx")) {
            return R.drawable.qbu_ic_filetype_ppt;
        } else if (ext.toLowerCase().equals("html")) {
            return R.drawable.qbu_ic_filetype_html;
        } else if (ext.toLowerCase().equals("txt")) {
            return R.drawable.qbu_ic_filetype_text;
        } else if (ext.toLowerCase().equals("iso")) {
            return R.drawable.qbu_ic_filetype_iso;
        } else if (ext.toLowerCase().equals("rtf")) {
            return R.drawable.qbu_ic_filetype_rtf;
        } else if (ext.toLowerCase().equals("swf")) {
            return R.drawable.qbu_ic_filetype_swf;
        } else {
            // A non-empty type that matches none of the constants falls through to the unknown
            // icon without consulting the extension maps.
            if (type != null && !type.equals("")) {
                if (type.contains(CommonResource.PHOTO_TYPE)) {
                    return IMAGE_TYPE_ICON;
                } else if (type.contains(CommonResource.AUDIO_TYPE)) {
                    return AUDIO_TYPE_ICON;
                } else if (type.contains(CommonResource.VIDEO_TYPE)) {
                    return VIDEO_TYPE_ICON;
                } else if (type.contains(CommonResource.FOLDER_TYPE)) {
                    return FOLDER_TYPE_ICON;
                } else if (type.contains(CommonResource.ARCHIVE_TYPE)) {
                    return FILETYPE_ZIP;
                } else if (type.contains(CommonResource.SUBTITLE_TYPE)) {
                    return FILETYPE_SUBTITLE;
                }
            } else {
                if (CommonResource.PHOTO_TYPE_LIST.get(ext.toLowerCase()) != null) {
                    return IMAGE_TYPE_ICON;
                } else if (CommonResource.AUDIO_TYPE_LIST.get(ext.toLowerCase()) != null) {
                    return AUDIO_TYPE_ICON;
                } else if (CommonResource.VIDEO_TYPE_LIST.get(ext.toLowerCase()) != null) {
                    return VIDEO_TYPE_ICON;
                } else if (CommonResource.ARCHIVE_TYPE_LIST.get(ext.toLowerCase()) != null) {
                    return FILETYPE_ZIP;
                } else if (CommonResource.SUBTITLE_TYPE_LIST.get(ext.toLowerCase()) != null) {
                    return FILETYPE_SUBTITLE;
                }
            }
            // This is also reached when the extension is in none of the maps, for example an
            // extension with no entry in any list.
            return R.drawable.qbu_ic_filetype_unknow;
        }
    }

    public static int iconFilterByExtension(String ext) {
        // Passing a null type forces the lookup to use the extension only.
        return getIconResIdByExtension(ext, null);
    }

    public static int iconLargefilter(QCL_FileItem fi) {
        return getIconResIdByFileItem(fi);
    }

    public static int iconfilter(QCL_FileItem fi){
        return getIconResIdByFileItem(fi);
    }

    public static int getIconFilterResId(QCL_FileItem fi){
        return getIconResIdByFileItem(fi);
    }

    public static int getIconFilterDrawableResId(QCL_FileItem fi){
        return getIconResIdByFileItem(fi);
    }

    public static int iconFilterByExtension(String ext, String type) {
        return getIconResIdByExtension(ext, type);
    }
}
