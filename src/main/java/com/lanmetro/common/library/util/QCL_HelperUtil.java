/*
 * Static helpers for formatting and parsing dates, comparing strings in natural order, building
 * QCL_Server records from discovered devices, mapping the default locale to a language tag,
 * reading HTTP redirects, checking or fetching installed apps, and downloading a file over a URL.
 * The class keeps no mutable state: every date method builds its own SimpleDateFormat, so
 * concurrent calls never share a formatter. Methods mostly stand alone; overloads delegate to a
 * fuller variant, GetUTCDateTimeAsDate chains the UTC formatter into the parser, and
 * getFileFromServer relies on closeQuietly for stream cleanup.
 */
package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import androidx.annotation.NonNull;
import android.widget.Toast;

import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerInfo;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

public class QCL_HelperUtil {
    private static final String TAG = "QCL_HelperUtil";
    /**
     * Shared by GetUTCDateTimeAsString, StringDateToDate and getDateTimeNow, so a string produced
     * by one of them can be parsed back by StringDateToDate.
     */
    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Formats the instant as UTC wall-clock text, then parses that text in the default zone. The
     * returned Date therefore reads in local time as the UTC clock did. Example: in UTC+8, 08:00
     * local becomes the Date for 00:00 local. Seconds survive; milliseconds are dropped.
     */
    public static Date GetUTCDateTimeAsDate(Date date) {
        return StringDateToDate(GetUTCDateTimeAsString(date));
    }

    public static String GetUTCDateTimeAsString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Parses in the default time zone with DATEFORMAT and returns null when the text does not
     * match, so callers must handle a null result.
     */
    public static Date StringDateToDate(String StrDate) {
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
        try {
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToReturn;
    }

    /**
     * Uses the default time zone, so the same milliseconds give different text on devices set to
     * different zones.
     */
    public static String translateToDateTimeString(long milliseconds) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(c1.getTime());
    }

    /**
     * Hours appear only from 60 minutes up. Example: 3,725,000 ms gives sec 3725, second 5 and
     * minute 62, which becomes hour 1, minute 2 and "01:02:05". Example: 65,000 ms gives "1:05",
     * with no leading zero on the minutes. Sub-second remainders are truncated.
     */
    public static String convertMsToDisplayTime(long input) {
        String s;
        long sec = input / 1000;
        long second = sec % 60;
        long minute = sec / 60;
        if (minute >= 60) {
            long hour = minute / 60;
            minute %= 60;
            s = String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            s = String.format("%d:%02d", minute, second);
        }
        return s;
    }

    public static String getDateTimeNow() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Despite the UTC wording, returns epoch milliseconds as a decimal string rather than
     * formatted text; epoch millis are zone-independent.
     */
    public static String getUTCDateTimeNow() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static Calendar translateToCalendar(long milliseconds) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(milliseconds);
        return c1;
    }

    /**
     * Returns -1 when the host cannot be resolved, does not answer within timeOut ms, or the check
     * throws; otherwise returns the wall-clock time spent inside isReachable. This call blocks, so
     * keep it off the UI thread.
     */
    public static int pingAddressTime(String hostAddress, int timeOut) {
        java.net.InetAddress inetAddress = null;
        int nPingTime = -1;
		/*
		 * return time in ms
		 */
        Date start;
        Date stop;
        try {
            inetAddress = java.net.InetAddress.getByName(hostAddress);
        } catch (java.net.UnknownHostException e) {
            System.out.println("Problem, unknown host:");
            DebugLog.log(e);
        }
        if (inetAddress != null) {
            try {
                start = new Date();
                // isReachable throws IllegalArgumentException for a negative timeOut, handled
                // below.
                if (inetAddress.isReachable(timeOut)) {
                    stop = new Date();
                    nPingTime = (int) (stop.getTime() - start.getTime());
                }
            } catch (java.io.IOException e) {
                System.out.println("Problem, a network error has occurred:");
                DebugLog.log(e);
            } catch (IllegalArgumentException e) {
                System.out.println("Problem, timeout was invalid:");
                DebugLog.log(e);
            }
        }
        return nPingTime;
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from any thread; a failure while
     * posting is logged and swallowed.
     */
    public static void toastMessage(final Activity activity, final String msg, final int duration) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, msg, duration).show();
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Only Activity contexts produce a toast; any other Context, or null, is silently ignored.
     */
    public static void toastMessage(final Context context, final String msg, final int duration) {
        try {
            if (context instanceof Activity) {
                toastMessage((Activity) context, msg, duration);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Reads the bundled asset line by line and takes the first line containing "package_name". Its
     * value is everything after the first '='. If the line has no '=', indexOf gives -1 and the
     * whole line is taken. A missing asset or any read error leaves the flag false and falls back
     * to the app's own package name. With a null context the asset call throws, and the result
     * stays "".
     */
    public static String getVlinkAppPackageName(Context context) {
        String appPackageName = "";
        InputStream is = null;
        BufferedReader in = null;

        boolean findAppNameFromTxtFile = false;
        try {
            String temp = "";
            is = context.getAssets().open("Vlink_Info_1_1.txt");
            if (is != null) {
                in = new BufferedReader(new InputStreamReader(is));
                while ((temp = in.readLine()) != null) {
                    String info = temp.substring(temp.indexOf("=") + 1);
                    if (temp.contains("package_name")) {
                        findAppNameFromTxtFile = true;
                        appPackageName = info;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the context's package name below
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        if (!findAppNameFromTxtFile && context != null) {
            appPackageName = context.getPackageName();
        }

        return appPackageName;
    }

    /**
     * Case-insensitive natural-order comparison: runs of digits are compared as numbers, other
     * characters by code unit. Example: "file2" vs "file10" compares 2 with 10 and returns -1,
     * where plain text order would put "file10" first. Returns a negative, zero or positive int
     * like a Comparator.
     */
    public static int compareString(String str1, String str2) {
        int i = 0;
        char[] c1 = str1.toLowerCase().toCharArray();
        char[] c2 = str2.toLowerCase().toCharArray();
        int l1 = c1.length;
        int l2 = c2.length;
        int i1 = 0, i2 = 0;
        for (; i1 < l1 && i2 < l2; ) {
            try {
                char ca = c1[i1++];
                char cb = c2[i2++];
                // Both sides sit on a digit, so each index is advanced over its whole digit run
                // and the runs are compared as long values. Equal numbers let the loop continue
                // past them.
                if (ca >= '0' && ca <= '9' && cb >= '0' && cb <= '9') {
                    long da = ca - '0';
                    long db = cb - '0';
                    while (i1 < l1) {
                        ca = c1[i1];
                        if (ca < '0' || ca > '9') break;
                        da = da * 10 + (ca - '0');
                        ++i1;
                    }
                    while (i2 < l2) {
                        cb = c2[i2];
                        if (cb < '0' || cb > '9') break;
                        db = db * 10 + (cb - '0');
                        ++i2;
                    }
                    if (da != db) {
                        return da > db ? 1 : -1;
                    }
                } else if (ca != cb) {
                    return ca - cb;
                }
            } catch (Exception e) {
                DebugLog.log(e);
                i = 0;
                return i;
            }
        }
        // An empty string sorts before any non-empty one by the length difference.
        if (l1 == 0 || l2 == 0) {
            i = l1 - l2;
        } else if (i1 < l1 || i2 < l2) {
            i = (l1 - i1) - (l2 - i2);
        } else {
            // When the loop ends with both strings used up, the result is i2 - i1, the
            // difference in how far each index got. For "a01" against "a1" the numbers are equal,
            // i1 = 3 and i2 = 2, so the result is -1 and the form with more leading zeros sorts
            // first.
            i = -(i1-i2);
        }
        return i;
    }

    /**
     * Plain case-insensitive character comparison with no numeric handling, so "file10" sorts
     * before "file2". Ties on a common prefix are broken by length.
     */
    public static int compareStringByChar(String str1, String str2) {
        int i = 0;
        char[] c1 = str1.toLowerCase().toCharArray();
        char[] c2 = str2.toLowerCase().toCharArray();
        int l1 = c1.length;
        int l2 = c2.length;
        int i1 = 0, i2 = 0;
        for (; i1 < l1 && i2 < l2; ) {
            try {
                char ca = c1[i1++];
                char cb = c2[i2++];
                if (ca != cb) {
                    return ca - cb;
                }
            } catch (Exception e) {
                DebugLog.log(e);
                i = 0;
                return i;
            }
        }
        if (l1 == 0 || l2 == 0) {
            i = l1 - l2;
        } else {
            i = l1 - l2;
        }
        return i;
    }
    /**
     * Case-sensitive natural-order comparison. Digit runs are parsed as int values, and letters of
     * different case are not folded.
     */
    public static int compareStringByAscii(String str1, String str2) {
        char[] c1 = str1.toCharArray();
        char[] c2 = str2.toCharArray();
        int l1 = c1.length;
        int l2 = c2.length;
        int i = 0;
        int j = 0;

        while (i < l1 && j < l2) {
            char ca = c1[i++];
            char cb = c2[j++];

            if (ca >= '0' && ca <= '9' && cb >= '0' && cb <= '9') {
                int da = ca - '0';
                int db = cb - '0';

                while (i < l1) {
                    ca = c1[i];
                    if (ca < '0' || ca > '9') break;
                    da = da * 10 + (ca - '0');
                    ++i;
                }
                while (j < l2) {
                    cb = c2[j];
                    if (cb < '0' || cb > '9') break;
                    db = db * 10 + (cb - '0');
                    ++j;
                }
                if (da != db) {
                    return da > db ? 1 : -1;
                }
            } else if (ca != cb) {
                // when only one side is beyond Latin-1, the order is reversed
                return (ca > 255) ^ (cb > 255) ? cb - ca : ca - cb;
            }
        }
        // The tail rule matches compareString, but when both strings are used up this returns i -
        // j, the opposite sign. For "a01" vs "a1" the numbers match, i = 3 and j = 2, so the
        // result is 1 and the form with more leading zeros sorts after.
        return (i < l1 || j < l2) ? (l1 - i) - (l2 - j) : i - j;
    }

    /**
     * Delegates with useSSL false, so the plain port becomes the connection port.
     */
    public static QCL_Server convertTASInfoToServer(QCL_BoxServerInfo tasInfo) {
        return convertTASInfoToServer(tasInfo, false);
    }

    /**
     * Returns null for null input. The connection port is picked by useSSL, while both the plain
     * and SSL ports are also kept as system ports. Credentials are copied and the
     * remember-password flag is set to "1".
     */
    public static QCL_Server convertTASInfoToServer(QCL_BoxServerInfo tasInfo, boolean useSSL) {
        QCL_Server server = null;
        if (tasInfo != null) {
            String sysPort = useSSL ? tasInfo.getSslPort() : tasInfo.getPort();
            server = new QCL_Server.Builder()
                    .setName(tasInfo.getModelName())
                    .setHost(tasInfo.getAddress())
                    .setConfigured(true)
                    .setPort(sysPort)
                    .setSystemPort(tasInfo.getPort())
                    .setSystemSSLPort(tasInfo.getSslPort())
                    .setUsername(tasInfo.getUsername())
                    .setPassword(tasInfo.getPassword())
                    .setModelName(tasInfo.getModelName())
                    .setDoRememberPassword("1")
                    .setIsQGenie(false)
                    .setTVRemoteServer(true)
                    .build();
        }
        return server;
    }

    /**
     * Maps a UDP discovery record into a QCL_Server. No username or password is set, so
     * credentials must be added before any login; null input gives null.
     */
    public static QCL_Server convertServerInfo(QtsUdpRemoteNAS serverInfo) {
        if (serverInfo == null)
            return null;

        QCL_Server server = new QCL_Server.Builder()
                .setName(serverInfo.getServerName())
                .setHost(serverInfo.getIpAddress())
                .setConfigured(serverInfo.isConfigured())
                .setSystemPort(serverInfo.getSystemPort())
                .setSystemSSLPort(serverInfo.getSecureSystemPort())
                .setWebPort(serverInfo.getWebServerPort())
                .setWebSSLPort(serverInfo.getSecureWebServerPort())
                .setMac0(serverInfo.getMacAddress())
                .setPreamble(serverInfo.getIdentifiedMACValue())
                .setFirmwareVersion(serverInfo.getFirmwareVersion())
                .setIsSecureWebEnable(serverInfo.isSecureWebEnable())
                .setIsSecureAdminEnable(serverInfo.isSecureAdminEnable())
                .setModelName(serverInfo.getModelName())
                .setInternalModelName(serverInfo.getInternalModelName())
                .setDisplayModelName(serverInfo.getDisplayModelName())
                .setMycloudnas(serverInfo.getMycloudnas())
                .build();

        return server;
    }
    /**
     * Uses the device's default locale and time zone. The output matches the default pattern of
     * transferDataTimeToTimestamp, so the two round-trip to the second.
     */
    public static String transferTimeFormat(long timeMillis) {
        Date curDate = new Date(timeMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return sdf.format(curDate);
    }
    /**
     * Null or empty input gives "". Other text must be a decimal epoch-milliseconds value, or
     * Long.parseLong throws NumberFormatException.
     */
    public static String transferTimeFormat(String timeMillis) {
        String s = "";
        if(timeMillis != null && !timeMillis.isEmpty()){
            Date curDate = new Date(Long.parseLong(timeMillis));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            s = sdf.format(curDate);
        }

        return s;
    }

    /**
     * Parses text in the same "yyyy/MM/dd HH:mm:ss" form that transferTimeFormat writes, in the
     * default zone.
     */
    public static long transferDataTimeToTimestamp(String dataTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return transferDataTimeToTimestamp(sdf, dataTime);
    }

    /**
     * Returns 0 on any parse failure or null text, which callers cannot tell apart from the epoch
     * itself.
     */
    public static long transferDataTimeToTimestamp(@NonNull SimpleDateFormat sdf, String dataTime) {
        long timestamp = 0;
        try {
            timestamp = sdf.parse(dataTime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timestamp;
    }
    public static String getCurrentDate() {
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        return sdf.format(curDate);
    }
    /**
     * Deletes children before their directory, because File.delete does not remove a non-empty
     * directory. Individual delete failures are ignored.
     */
    public static void deleteFileRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteFileRecursive(child);

        fileOrDirectory.delete();
    }
    public static String getLanguageString(){
        return getLanguageString(false);
    }
    /**
     * Maps the default locale to a lower-case language-country tag. Chinese with no country or TW
     * gives "zh-tw", HK gives "zh-hk", and any other country gives "zh-cn". Languages not listed
     * fall back to "en". Russian maps to "ru-ru" only when isSupportExtend is true; otherwise it
     * also gets "en".
     */
    public static String getLanguageString(boolean isSupportExtend){
        String langString = "en";

        String lang = "ENG", country = "";

        try {
            lang = Locale.getDefault().getLanguage();
            country = Locale.getDefault().getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lang.equalsIgnoreCase("zh")) {
            if(country.isEmpty() || country.equalsIgnoreCase("tw")) {
                langString = "zh-tw";
            } else if(country.equalsIgnoreCase("hk")) {
                langString = "zh-hk";
            } else {
                langString = "zh-cn";
            }
        } else if (lang.equalsIgnoreCase("ja")) {
            langString = "ja-jp";
        } else if (lang.equalsIgnoreCase("de")) {
            langString = "de-de";
        } else if (lang.equalsIgnoreCase("es")) {
            langString = "es-es";
        } else if (lang.equalsIgnoreCase("pl")) {
            langString = "pl-pl";
        } else if (lang.equalsIgnoreCase("nl")) {
            langString = "nl-nl";
        } else if (lang.equalsIgnoreCase("cs")) {
            langString = "cs-cz";
        } else if (lang.equalsIgnoreCase("it")) {
            langString = "it-it";
        } else if (lang.equalsIgnoreCase("pt")) {
            langString = "pt-pt";
        } else if (lang.equalsIgnoreCase("fr")) {
            langString = "fr-fr";
        } else if (lang.equalsIgnoreCase("ko")) {
            langString = "ko-kr";
        } else if (lang.equalsIgnoreCase("sv")) {
            langString = "sv-se";
        } else if (lang.equalsIgnoreCase("es")) {
            langString = "en-us";
        }

        if(isSupportExtend){
            if (lang.equalsIgnoreCase("ru")) {
                langString = "ru-ru";
            }
        }
        return langString;
    }

    /**
     * Accepts an optional leading minus, digits and an optional fraction with digits after the
     * dot. "-12.5" passes, while "+1", ".5", "1." and "1e3" fail.
     */
    public static boolean isNumeric(String str) {
        return (str == null || str.isEmpty()) ? false : str.matches("-?\\d+(\\.\\d+)?");
    }
    /**
     * getResponseCode sends the request if it has not been sent yet, so this may perform network
     * I/O. Only a 301, 302, 303, 307 or 308 Location that uses https, carries an explicit
     * host:port, and whose host already appears in url yields a QCL_RedirectInfo. Every other case
     * returns null.
     */
    public static QCL_RedirectInfo getRedirectAddress(HttpURLConnection urlConnection, String url){
        if(urlConnection == null || url == null || url.isEmpty())
            return null;

        try {
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == 307
                    || responseCode == 308) {
                String newurl = urlConnection.getHeaderField("Location");
                if (newurl == null)
                    return null;
                // expected form: https://<ip>:<port>/...
                String subString = newurl.substring(6);
                int pos = subString.indexOf(":");
                String redirectIP = "";
                String redirectPort = "";
                if(pos > 0){
                    redirectIP = subString.substring(2, pos);
                    subString = subString.substring(pos);
                    int posSep = subString.indexOf("/");
                    redirectPort = posSep > 0 ? subString.substring(1, posSep) : subString.substring(1);
                }

                if(subString != null && !subString.isEmpty() && !redirectIP.isEmpty() && newurl != null && newurl.startsWith("https:")){
                    if (url.contains(redirectIP)) {
                        return new QCL_RedirectInfo(redirectIP, redirectPort);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Scans every installed application for an exact package-name match; null or empty arguments
     * give false.
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        if(context == null || packageName == null || packageName.isEmpty())
            return false;

        List<ApplicationInfo> applicationInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : applicationInfoList) {
            if(applicationInfo.packageName != null && packageName.equals(applicationInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the store app's market URI first and falls back to the store web page when no activity
     * handles it. The method always returns true when it does not throw.
     */
    public static boolean downloadApplication(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        return true;
    }
    /**
     * Downloads into a sibling file named with a "temp" suffix, then moves it onto downloadFile. A
     * partial download therefore never overwrites the target. The same File is always returned, so
     * callers must check exists() to learn whether the download succeeded.
     */
    public static File getFileFromServer(File downloadFile, String fileUrl, boolean deleteOld) {
        boolean filsIsExist = true;
        try {
            URL myFileUrl = new URL(fileUrl);
            URLConnection urlConnection = myFileUrl.openConnection();

            urlConnection.connect();
            DebugLog.log("ready to get file length");
            long fileLength = urlConnection.getContentLength();

            DebugLog.log("file length:" + fileLength);

            // The suffix is appended directly to the full path, so "a.apk" becomes "a.apktemp" in
            // the same directory, which keeps the move within one directory.
            File tempFile = new File(downloadFile.getAbsoluteFile() + "temp");
            InputStream stream = urlConnection.getInputStream();
            try {
                int numread;
                FileOutputStream downloadingOutputStream = new FileOutputStream(tempFile);
                try {
                    byte[] buf = new byte[8192];
                    while ((numread = stream.read(buf)) > 0) {
                        downloadingOutputStream.write(buf, 0, numread);
                    }
                    downloadingOutputStream.flush();
                    downloadingOutputStream.close();
                } finally {
                    closeQuietly(downloadingOutputStream);
                }
            } finally {
                closeQuietly(stream);
            }

            // FileUtils.moveFile fails when the destination already exists, so the old file must
            // be removed first. Without deleteOld, an existing target makes the move throw an
            // IOException, which is logged.
            if (deleteOld && downloadFile.exists()) {
                downloadFile.delete();
            }

            FileUtils.moveFile(tempFile, downloadFile);
        } catch (FileNotFoundException ex) {
            filsIsExist = false;
            DebugLog.log(ex);
        } catch (MalformedURLException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        }

        if (!filsIsExist && downloadFile.exists()) {
            downloadFile.delete();
        }

        return downloadFile;
    }

    /**
     * Closes without throwing, ignores null and logs any IOException. It can follow an explicit
     * close(), since closing an already closed stream has no effect.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            DebugLog.log(e);
        }
    }
}
