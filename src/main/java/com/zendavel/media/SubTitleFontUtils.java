/*
 * Copies a subtitle font from the app's assets into a folder on external storage and keeps a
 * version file beside it. initialize does the work on a new thread: it creates the folder, reads
 * or writes the version file, copies the font when it is missing, and copies it again when the
 * stored version compares above the current one. The helpers pass state through the fontFolder,
 * fontFile, versionFile and upgradeVersion fields, so they must run in the order initialize uses.
 * The singleton keeps the context from its first creation, and deInitialize clears the file fields
 * and drops the instance.
 */
package com.zendavel.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This Class is responsible to copy the bundled subtitle font from the assets to external storage (Android/data/)
 */

public class SubTitleFontUtils {
    private static final String TAG = "[SubTitleFontUtils] ";
    private static final String FONT_VERSION = "1.0.0";
    private static final String FONT_STYLE_NAME = "unifont-7.0.06.ttf";
    private static final String FONT_VERION_NOTES_NAME = "version.txt";
    /**
     * Resolved against the external storage root captured in the constructor.
     */
    private static final String FONT_FOLDER_PATH = "/Android/data/.com.zendavel";
    private static final String ASSETS_FONT_PATH = "fonts/unifont-7.0.06.ttf";

    /**
     * Created on the first getInstance call; later calls get this object and their context
     * argument is ignored.
     */
    private static SubTitleFontUtils sInstance;
    private Context context;
    private File fontFolder;
    private File fontFile;
    private File versionFile;
    /**
     * Set by initializeFontVersionFile and read through isUpgrade in initialize.
     */
    private boolean upgradeVersion = false;
    private File externalStoragePath = null;

    private SubTitleFontUtils(Context context) {
        this.context = context;
        this.externalStoragePath = Environment.getExternalStorageDirectory();
    }

    public static synchronized SubTitleFontUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SubTitleFontUtils(context);
        }
        return sInstance;
    }

    /**
     * Releases the fields before dropping the instance, so the next getInstance builds a new one
     * with a fresh context.
     */
    public static synchronized void deInitialize() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    private void release()
    {
        externalStoragePath = null;
        fontFile = null;
        fontFolder = null;
        versionFile = null;
    }

    /**
     * Initialize the control
     */
    public void initialize() {
        DebugLog.log(TAG + "initialize");
        // The folder step must come first because every other helper builds its path from
        // fontFolder, and isSubTitleFileExisted sets fontFile, which the delete below relies on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initializeFontFolder();
                initializeFontVersionFile();
                if (!isSubTitleFileExisted()) //No existed font file
                    setUpSubTitleFont();
                else {
                    DebugLog.log(TAG + ", The font file had been existed!");
                    // upgradeVersion was decided just above by initializeFontVersionFile; when it
                    // is set, the existing font is deleted and the asset is copied again.
                    if (isUpgrade()) {
                        DebugLog.log(TAG + ", The font version should be upgraded");
                        if (fontFolder != null)
                            fontFile.delete();
                        DebugLog.log(TAG + ", update new version font file.");
                        setUpSubTitleFont();
                    }
                }
            }
        }).start();
    }

    /**
     * set up the sub title font into the storage
     */
   private void setUpSubTitleFont() {
        DebugLog.log(TAG + "setUpSubTitleFont");
        // A null stream means opening the asset failed; the exception was only printed.
        InputStream is = getFontFromAsset(context);
        if (is != null) {
            copyFileToStorage(is);
        } else {
            DebugLog.logE(TAG + " Can't find the font file in project.");
        }
    }

    /**
     * Read the font file from the assets folder
     */
    private InputStream getFontFromAsset(Context context) {
        InputStream is = null;
        AssetManager assetManager = context.getAssets();
        try {
            is = assetManager.open(ASSETS_FONT_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Copy InputStream to the external storage
     */
    private File copyFileToStorage(InputStream is) {
        File file = null;
        OutputStream os = null;

        try {
            // Writes into fontFolder, so initializeFontFolder must have run before this.
            file = new File(fontFolder.getAbsolutePath() + "/" + FONT_STYLE_NAME);
            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = 0;
            // Copies in 1 KB chunks until read returns -1 at the end; for example, a 2500-byte
            // font takes reads of 1024, 1024 and 452 bytes.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.close();
            is.close();	
        } catch (IOException e) {
            DebugLog.logE(TAG + " Failed to copy the font file: " + e);
            // A partly written file is deleted and null is returned, so the next initialize finds
            // no font and copies it again.
            if (file != null)
                file.delete();
            file = null;
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Create the folder if the folder does not exist
     */
    private boolean initializeFontFolder() {
        // mkdirs also creates missing parent folders; initialize ignores the returned result.
        fontFolder = new File(externalStoragePath, FONT_FOLDER_PATH);
        if (fontFolder.exists()) {
            return true;
        } else {
            return fontFolder.mkdirs();
        }
    }

    /**
     * Check whether the font file exists in the font folder
     */
    private boolean isSubTitleFileExisted() {
        // Also stores the path in fontFile for the later delete in initialize.
        fontFile = new File(fontFolder.getAbsolutePath() + "/" + FONT_STYLE_NAME);
        if (fontFile.exists())
            return true;
        else
            return false;
    }

    /**
     * Check whether the version file exists in the font folder
     */
    private boolean isVersionFileExisted() {
        // Sets versionFile, which initializeFontVersionFile then writes to in either branch.
        versionFile = new File(fontFolder.getAbsolutePath() + "/" + FONT_VERION_NOTES_NAME);
        if (versionFile.exists())
            return true;
        else
            return false;
    }

    /**
     * Initialize the font version file
     */

    private void initializeFontVersionFile() {
        // A missing version file is created with FONT_VERSION and leaves upgradeVersion false; an
        // existing one is compared and rewritten only when an upgrade is flagged.
        if (isVersionFileExisted()) {
            upgradeVersion = isFontVersonUpdate(versionFile);
            DebugLog.log(TAG + ", upgradeVersion:" + upgradeVersion);
            if (upgradeVersion == true)
            {
                try {
                    writeVersionToFile(versionFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                writeVersionToFile(versionFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compare the stored font version with the current font version
     */
    private boolean isFontVersonUpdate(File file) {
        boolean bUpdate = false;
        // If reading throws, this initial empty string goes to the comparison; readVersionFromFile
        // can also return null for an empty file.
        String readData = "";
        try {
            readData = readVersionFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Flags an upgrade only when the comparator returns a positive value for the stored
        // version against FONT_VERSION.
        if (QCL_FirmwareParserUtil.compareNASFWversion(readData, FONT_VERSION) > 0)
            bUpdate = true;
        else
            bUpdate = false;

        return bUpdate;
    }

    /**
     * Write the font file vesion to the version file
     */
    private void writeVersionToFile(File file) throws IOException {
        // Passing false overwrites instead of appending, so the file holds just the current
        // version followed by a line break.
        FileWriter fos = new FileWriter(file,false);
        BufferedWriter bw = new BufferedWriter(fos);
        bw.write(FONT_VERSION);
        bw.newLine();
        bw.close();
    }

    /**
     * Read the font file vesion from the version file
     */
    private String readVersionFromFile(File file) throws IOException {
        String readData = "";
        FileReader fin = new FileReader(file);
        BufferedReader br = new BufferedReader(fin);
        // Only the first line is read, and it is null if the file is empty.
        readData = br.readLine();
        DebugLog.log(TAG + "----readData:" + readData);
        br.close();
        return readData;
    }

    /**
     * return the current status which is upgrading or not
     */
    private boolean isUpgrade() {
        return upgradeVersion;
    }
}
