package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;

/**
 * URIs of local files handed to other apps. Such a file goes out as a content URI of the app's
 * file provider (authority "<package>.fileprovider", res/xml/qcl_file_paths.xml maps the whole
 * file system under "/root"), and the intent gets read and write grants for it. Without that
 * provider a plain file URI is used.
 */
public class QCL_Uri {

    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";
    private static final String ROOT_PATH_NAME = "/root";

    public static Uri fromFile(File file, Context context, Intent intent) {
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            return uri;
        } catch (Exception e) {
            DebugLog.log("QCL_Uri - no file provider for " + file + ": " + e);
            return Uri.fromFile(file);
        }
    }

    /**
     * A "file://" text is turned into a provider URI as fromFile does; any other text (http or
     * content URLs) is parsed as it is.
     */
    public static Uri parse(String uriString, Context context, Intent intent) {
        Uri uri = Uri.parse(uriString);
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return fromFile(new File(uri.getPath()), context, intent);
        }
        return uri;
    }

    /**
     * The local path of a URI made by fromFile or parse: the path of a file URI, or the provider
     * path without its "/root" prefix.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        if ("content".equals(uri.getScheme()) && uri.getAuthority() != null
                && uri.getAuthority().endsWith(FILE_PROVIDER_SUFFIX)
                && path != null && path.startsWith(ROOT_PATH_NAME + "/")) {
            return path.substring(ROOT_PATH_NAME.length());
        }
        return path;
    }
}
