/*
 * Keeps the app's QID accounts in a local SQLite table and a public access token in a
 * shared-preferences file, and builds the avatar shown for an account. Writes go through
 * updateQidInfoIntoDB, which inserts or updates one record per account. Reads go through
 * getQidInfoFromDB, which tries the key as a user id, then as a qid, then as an email, so most
 * getters accept any of these three. Each method that touches the database creates its own manager
 * rather than sharing one. Emails and phones are held as one comma-joined string, written with
 * converDataListToString and split back with converStringToDataArrayList.
 */
package com.lanmetro.common.library.login;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lanmetro.common.library.util.QCL_HashUtil;
import com.lanmetro.common.library.database.QCL_CloudDeviceListDatabaseManager;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.io.File;
import java.util.ArrayList;

public class QCL_CloudUtil {
    /**
     * Name of the private shared-preferences file that holds the public access token; the getter
     * and setter both open it by this name, so changing it leaves tokens already stored
     * unreachable.
     */
    public static final String CLOUD_PREFERENCES_NAME = "QNAP_CLOUD_PROPERTY";
    public static final String CLOUD_PREFERENCE_PUBLIC_ACCESS_TOKEN = "cloud_public_access_token";

    /**
     * Login hosts: the alpha pair is chosen when getQIDLoginDomain is asked for a non-production
     * host and the production pair otherwise, each pair with a separate host for devices whose
     * region is China.
     */
    public static final String QID_LOGIN_ALPHA_SITE = "alpha-account.cloud.example";
    public static final String QID_LOGIN_ALPHA_SITE_CHINA = "alpha-account.cloud-cn.example";
    public static final String QID_LOGIN_PRODUCTION_SITE = "account.cloud.example";
    public static final String QID_LOGIN_PRODUCTION_SITE_CHINA = "account.cloud-cn.example";

    private static final String AVATAR_SSIZE = "/avatar/%s/s";
    /**
     * Avatar path for the m size; %s is replaced with the account's user id, e.g. u1 gives
     * /avatar/u1/m.
     */
    private static final String AVATAR_MSIZE = "/avatar/%s/m";


    /**
     * Stores the token in the preference file; commit writes synchronously, so a
     * getPublicAccessToken call right after sees the new value. Passing null removes the key,
     * which the getter then reads back as the empty default. A null context writes nothing.
     */
    public static void setPublicAccessToken(Context context, String strToken) {

        if (context == null)
            return;
        try {
            SharedPreferences pref = context.getSharedPreferences(CLOUD_PREFERENCES_NAME, Context.MODE_PRIVATE);
            pref.edit().putString(CLOUD_PREFERENCE_PUBLIC_ACCESS_TOKEN, strToken).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored public token, or an empty string when the context is null, nothing is
     * stored or reading throws, so callers get an empty string rather than null in those cases.
     */
    public static String getPublicAccessToken(Context context) {
        String strToken = "";
        if (context == null)
            return strToken;

        try {
            SharedPreferences pref = context.getSharedPreferences(CLOUD_PREFERENCES_NAME, Context.MODE_PRIVATE);
            strToken = pref.getString(CLOUD_PREFERENCE_PUBLIC_ACCESS_TOKEN, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strToken;
    }


    /**
     * Removes cloud device rows for an account under each key they may have been stored with: the
     * id given, then the first email and the user id found in the account's QID record. The record
     * lookup goes through getQidInfoFromDB, so userid may be a user id, a qid or an email. A null
     * or empty id does nothing.
     */
    public static void deleteCloudDeviceListFromDB(Context context, String userid) {

        if (userid == null || userid.equals("")) {
            return;
        }
        try
        {
            QCL_CloudDeviceListDatabaseManager databaseManager = new QCL_CloudDeviceListDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                    , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
            databaseManager.delete(userid);

            ContentValues infoData = getQidInfoFromDB(context, userid);
            if (infoData != null) {

                // qid_email may hold several comma-joined addresses; only the first is used as a
                // device key, e.g. a@x,b@y, deletes rows under a@x.
                ArrayList<String> emailList = QCL_CloudUtil.converStringToDataArrayList(infoData.getAsString("qid_email"));
                if (emailList != null && emailList.size() > 0) {
                    databaseManager.delete(emailList.get(0));
                }
                String userId = infoData.getAsString("qid_user_id");
                if (userId != null && !userId.isEmpty()) {
                    databaseManager.delete(userId);
                }
            }

            databaseManager.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shortcut for a login that only yields tokens: when the qid contains @ it is also stored as
     * the email, e.g. qid a@x gives qid_email a@x, while a qid without @ leaves the email unset.
     */
    public static void updateQidInfoIntoDB(Context context, String qid, String accessToken, String refreshToken) {

        String emailAddr = null;
        if (qid != null && !qid.isEmpty() && qid.contains("@")) {
            emailAddr = qid;
        }

        updateQidInfoIntoDB(context, qid, accessToken, refreshToken, null, null, emailAddr, null);
    }

    /**
     * Same as the full form, with isClean passed as true.
     */
    public static void updateQidInfoIntoDB(Context context, String qid, String accessToken, String refreshToken, String displayName, String phone, String email, String userId) {
        updateQidInfoIntoDB(context, qid, accessToken, refreshToken, displayName, phone, email, userId, true);
    }

    // Inserts the QID record, or updates it when it is found by user id or by qid.
    public static void updateQidInfoIntoDB(Context context, String qid, String accessToken, String refreshToken, String displayName, String phone, String email, String userId, boolean isClean) {
        // A null or empty qid writes nothing, since the qid is the key that the later lookups
        // match on.
        if (qid == null || qid.equals("")) {
            return;
        }
        try {

            QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                    , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));

            // The two tokens are always part of the written values, even when null; the optional
            // profile fields are only put when given, so null ones are left out of the values
            // entirely.
            ContentValues cv = new ContentValues();
            cv.put("qid", qid);
            cv.put("access_token", accessToken);
            cv.put("refresh_token", refreshToken);

            if (displayName != null) {
                cv.put("qid_display_name", displayName);
            }
            if (email != null) {
                cv.put("qid_email", email);
            }
            if (phone != null) {
                cv.put("qid_phone", phone);
            }

            if (userId != null) {
                cv.put("qid_user_id", userId);
            }

            // The qid is counted both as a user id and as a qid, because callers may pass either.
            // A user-id match wins: with counts 1 and 1 the row is updated by user id, and only
            // when both are 0 is a new row inserted.
            int findQidByUserId = qidInfoDatabaseManager.getCountByUserId(qid);
            int findQid = qidInfoDatabaseManager.getCount(qid);

            if (findQidByUserId == 0 && findQid == 0)
            {
                qidInfoDatabaseManager.insert(cv);
            }
            else if (findQidByUserId > 0) {
                qidInfoDatabaseManager.updateByUserId(cv, qid, isClean);
            }
            else
            {
                qidInfoDatabaseManager.update(cv, qid, isClean);
            }

            qidInfoDatabaseManager.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first record whose email matches, copied into a ContentValues with the seven
     * known columns, or null when nothing matches or the query throws. The cursor and manager are
     * closed in finally, which also runs on the early return.
     */
    public static ContentValues getQidInfoByEmailFromDB(Context context, String email) {
        ContentValues data = new ContentValues();
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));

        Cursor cursor = null;
        try
        {
            cursor = qidInfoDatabaseManager.queryByEmail(email);

            // moveToFirst is false on an empty result, which falls through to the null return;
            // only the first row is read even if several match.
            if (cursor != null && cursor.moveToFirst())
            {
                data.put("access_token", cursor.getString(cursor.getColumnIndex("access_token")));
                data.put("refresh_token", cursor.getString(cursor.getColumnIndex("refresh_token")));
                data.put("qid", cursor.getString(cursor.getColumnIndex("qid")));
                data.put("qid_email", cursor.getString(cursor.getColumnIndex("qid_email")));
                data.put("qid_phone", cursor.getString(cursor.getColumnIndex("qid_phone")));
                data.put("qid_display_name", cursor.getString(cursor.getColumnIndex("qid_display_name")));
                data.put("qid_user_id", cursor.getString(cursor.getColumnIndex("qid_user_id")));
                return data;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            qidInfoDatabaseManager.close();
        }
        return null;
    }

    /**
     * Same lookup as the email one, but matched on the user id, with the same null result on no
     * match or error.
     */
    public static ContentValues getQidInfoByUserIDFromDB(Context context, String userId) {

        ContentValues data = new ContentValues();
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));

        Cursor cursor = null;
        try
        {
            cursor = qidInfoDatabaseManager.queryByUserId(userId);

            if (cursor != null && cursor.moveToFirst())
            {
                data.put("access_token", cursor.getString(cursor.getColumnIndex("access_token")));
                data.put("refresh_token", cursor.getString(cursor.getColumnIndex("refresh_token")));
                data.put("qid", cursor.getString(cursor.getColumnIndex("qid")));
                data.put("qid_email", cursor.getString(cursor.getColumnIndex("qid_email")));
                data.put("qid_phone", cursor.getString(cursor.getColumnIndex("qid_phone")));
                data.put("qid_display_name", cursor.getString(cursor.getColumnIndex("qid_display_name")));
                data.put("qid_user_id", cursor.getString(cursor.getColumnIndex("qid_user_id")));
                return data;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            qidInfoDatabaseManager.close();
        }
        return null;
    }


    /**
     * Resolves any of the three keys to one record by trying user id, then qid, then email, and
     * returns the first hit or null. Each step opens and closes its own database manager, so a
     * complete miss costs three queries. When a value matches different records in different
     * columns, the user-id match is the one returned.
     */
    public static ContentValues getQidInfoFromDB(Context context, String qidOrUserId) {
        ContentValues data = getQidInfoByUserIDFromDB(context, qidOrUserId);
        if (data != null)
            return data;
        else {
            data = getQidInfoByQidFromDB(context, qidOrUserId);
            if (data != null)
                return data;
            else {
                data = getQidInfoByEmailFromDB(context, qidOrUserId);
                if (data != null) {
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Same lookup as the email one, but matched on the qid column.
     */
    public static ContentValues getQidInfoByQidFromDB(Context context, String qid) {
        ContentValues data = new ContentValues();
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));

        Cursor cursor = null;
        try
        {
            cursor = qidInfoDatabaseManager.query(qid);

            if (cursor != null && cursor.moveToFirst())
            {
                data.put("access_token", cursor.getString(cursor.getColumnIndex("access_token")));
                data.put("refresh_token", cursor.getString(cursor.getColumnIndex("refresh_token")));
                data.put("qid", cursor.getString(cursor.getColumnIndex("qid")));
                data.put("qid_email", cursor.getString(cursor.getColumnIndex("qid_email")));
                data.put("qid_phone", cursor.getString(cursor.getColumnIndex("qid_phone")));
                data.put("qid_display_name", cursor.getString(cursor.getColumnIndex("qid_display_name")));
                data.put("qid_user_id", cursor.getString(cursor.getColumnIndex("qid_user_id")));
                return data;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            qidInfoDatabaseManager.close();
        }
        return null;
    }

    /**
     * The argument is deleted both as a qid and as a user id, so a record is removed whichever of
     * the two the caller holds; a null context or empty key does nothing.
     */
    public static void deleteQidInfoFromDB(Context context, String qid) {
        if (context == null || qid == null || qid.isEmpty()) {
            return;
        }

        try {
            QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context),
                    null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
            qidInfoDatabaseManager.delete(qid);
            qidInfoDatabaseManager.deleteByUserId(qid);
            qidInfoDatabaseManager.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the access token for the account keyed by qid. A direct user-id record with a
     * non-empty token wins; otherwise the general lookup is used and the token it stores is
     * returned as is. userId is only tested for being non-empty: when the qid resolves to no
     * record, a non-empty userId makes the method return the public access token from preferences.
     * With neither, the result is an empty string.
     */
    public static String getAccessToken(Context context, String qid, String userId) {
        String strToken = "";
        if (context == null) {
            return strToken;
        }

        try {
            if (qid != null && qid.isEmpty() == false)
            {
                ContentValues dataByUserId = getQidInfoByUserIDFromDB(context, qid);
                if (dataByUserId != null)
                {
                    String strTemp = dataByUserId.getAsString("access_token");
                    if (strTemp != null && !strTemp.isEmpty())
                    {
                        return strTemp;
                    }
                }
                ContentValues data = getQidInfoFromDB(context, qid);
                if (data != null) {
                    return data.getAsString("access_token");
                }
            }

            if (userId != null && userId.isEmpty() == false)
            {
                return getPublicAccessToken(context);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return strToken;
    }

    /**
     * Returns the first phone of the account's comma-joined phone list, e.g. 0911,0922, gives
     * 0911, or an empty string when the context is null, there is no record or no phone is stored.
     */
    public static String getPhoneInfo(Context context, String qid) {
        String phone = "";
        if (context == null) {
            return phone;
        }

        try {
            if (qid != null && qid.isEmpty() == false) {
                ContentValues data = getQidInfoFromDB(context, qid);
                if (data != null) {
                    String phoneListStr = data.getAsString("qid_phone");
                    ArrayList<String> phoneList = converStringToDataArrayList(phoneListStr);
                    if (phoneList != null && phoneList.size() > 0) {
                        phone = phoneList.get(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phone;
    }

    /**
     * Returns the first stored email only if it contains @. Otherwise, including when there is no
     * record, a qid that contains @ is returned itself, and else an empty string.
     */
    public static String getEmailInfo(Context context, String qid) {
        String email = "";
        if (context == null) {
            return email;
        }

        try {
            if (qid != null && qid.isEmpty() == false) {
                ContentValues data = getQidInfoFromDB(context, qid);
                if (data != null) {
                    String emailListStr = data.getAsString("qid_email");
                    ArrayList<String> emailList = converStringToDataArrayList(emailListStr);
                    // Only the first entry is tested; if it lacks @, later entries are not tried.
                    if (emailList != null && emailList.size() > 0 && emailList.get(0).contains("@")) {
                        email = emailList.get(0);
                    }
                }

                // Fall back to the qid itself when it is an email address.
                if (email == null || email.isEmpty()) {
                    if (qid.contains("@")) {
                        email = qid;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Picks a name to show for the account in this order: display name, first stored email, first
     * stored phone, then the qid when it contains @, else an empty string. A lookup that throws
     * falls through to the qid check instead of failing the call.
     */
    public static String getNickInfo(Context context, String qid) {
        if (context == null || qid == null || qid.isEmpty()) {
            return "";
        }

        try {
            ContentValues data = getQidInfoFromDB(context, qid);
            if (data != null) {
                String nick = data.getAsString("qid_display_name");
                if (nick != null && !nick.isEmpty()) {
                    return nick;
                }
                String emailListStr = data.getAsString("qid_email");
                ArrayList<String> emailList = converStringToDataArrayList(emailListStr);
                if (emailList != null && emailList.size() > 0) {
                    return emailList.get(0);
                }
                String phoneListStr = data.getAsString("qid_phone");
                ArrayList<String> phoneList = converStringToDataArrayList(phoneListStr);
                if (phoneList != null && phoneList.size() > 0) {
                    return phoneList.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fall back to the qid itself when it is an email address.
        if (qid.contains("@")) {
            return qid;
        }

        return "";
    }

    /**
     * Maps any key accepted by getQidInfoFromDB to the stored user id, returning an empty string
     * rather than null when there is no record or the record has no user id.
     */
    public static String getUserIdByQid(Context context, String qid) {
        String userId = "";
        if (context == null || qid == null || qid.isEmpty()) {
            return userId;
        }

        try {
            ContentValues data = getQidInfoFromDB(context, qid);
            if (data != null) {
                userId = data.getAsString("qid_user_id");

                if (userId != null && !userId.isEmpty()) {
                    return userId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void printInfo(Context context, String qid) {
        if (context == null) {
            return;
        }

        if (qid != null && qid.isEmpty() == false) {
            ContentValues data = getQidInfoFromDB(context, qid);
            if (data != null) {
                data.getAsString("access_token");
                data.getAsString("refresh_token");
                data.getAsString("qid_email");
                data.getAsString("qid_phone");
                data.getAsString("qid_display_name");
                data.getAsString("qid_user_id");
            }
        }
    }

    /**
     * Same search as getAccessToken but for the refresh token, without the public-token fallback:
     * a non-empty token on a direct user-id record wins, else the token of whatever
     * getQidInfoFromDB finds, else an empty string.
     */
    public static String getRefreshToken(Context context, String qid) {
        String strToken = "";
        if (context == null) {
            return strToken;
        }

        try {
            if (qid != null && qid.isEmpty() == false) {

                ContentValues dataByUserId = getQidInfoByUserIDFromDB(context, qid);
                if (dataByUserId != null) {
                    String strTemp = dataByUserId.getAsString("refresh_token");
                    if (strTemp != null && !strTemp.isEmpty()) {
                        return strTemp;
                    }
                }

                ContentValues data = getQidInfoFromDB(context, qid);
                if (data != null) {
                    return data.getAsString("refresh_token");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strToken;
    }


    // Return the qid list
    public static ArrayList<String> getQidListFromDB(Context context) {
        ArrayList<String> qidList = new ArrayList<>();
        Cursor cursor = null;
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));

        try
        {
            cursor = qidInfoDatabaseManager.query();

            if (cursor != null)
            {
                // On an empty cursor moveToFirst just returns false and the count check skips the
                // loop, so the do-while never reads a row that is not there.
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                {
                    do {
                        qidList.add(cursor.getString(cursor.getColumnIndex("qid")));
                        cursor.moveToNext();
                    }while(!cursor.isAfterLast());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            qidInfoDatabaseManager.close();
        }

        return qidList;
    }

    /**
     * Same walk as getQidListFromDB over the user id column; rows without a user id add null
     * entries, since Cursor.getString returns null for SQL NULL.
     */
    public static ArrayList<String> getUserIdListFromDB(Context context) {
        ArrayList<String> userIdList = new ArrayList<>();

        Cursor cursor = null;
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));


        try
        {
            cursor = qidInfoDatabaseManager.query();
            if (cursor != null)
            {
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                {
                    do {
                        userIdList.add(cursor.getString(cursor.getColumnIndex("qid_user_id")));
                        cursor.moveToNext();
                    }while(!cursor.isAfterLast());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
            qidInfoDatabaseManager.close();
        }

        return userIdList;
    }

    /**
     * Same walk over the email column; each entry is the raw stored string and may itself hold
     * several comma-joined emails, so split it with converStringToDataArrayList before use.
     */
    public static ArrayList<String> getEmailListFromDB(Context context) {

        ArrayList<String> qidList = new ArrayList<>();
        Cursor cursor = null;
        QCL_QidInfoDatabaseManager qidInfoDatabaseManager = new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));


        try
        {
            cursor = qidInfoDatabaseManager.query();
            if (cursor != null)
            {
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                {
                    do {
                        qidList.add(cursor.getString(cursor.getColumnIndex("qid_email")));
                        cursor.moveToNext();
                    }while(!cursor.isAfterLast());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            qidInfoDatabaseManager.close();
        }

        return qidList;
    }

    /**
     * Counts every cloud device row, across all accounts; the result is 0 when the query throws as
     * well as when the table is empty.
     */
    public static int getCloudDeviceListCount(Context context)
    {
        int count = 0;
        try
        {
            QCL_CloudDeviceListDatabaseManager cloudDeviceListDatabaseManager = new QCL_CloudDeviceListDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context)
                    , null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
            count = cloudDeviceListDatabaseManager.getCount();
            cloudDeviceListDatabaseManager.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return count;
    }

    //Return true if the string is the same, ignoring case.
    public static boolean compareString(String string1, String string2) {
        // Null or empty inputs count as different, so two empty strings compare false; this keeps
        // missing ids from matching each other in compareTwoQidInfo.
        if (string1 == null || string1.isEmpty() || string2 == null || string2.isEmpty()) {
            return false;
        }

        try {
            if (string1.equalsIgnoreCase(string2)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Return true if these two info are the same.
    public static boolean compareTwoQidInfo(Context context, String qid1, String qid2) {


        // Each key is resolved to its stored record first, so a qid and the user id of the same
        // account compare equal; a key with no record gives false.
        if (context == null || qid1 == null || qid1.isEmpty() || qid2 == null || qid2.isEmpty()) {
            return false;
        }

        ContentValues info1 = QCL_CloudUtil.getQidInfoFromDB(context, qid1);
        ContentValues info2 = QCL_CloudUtil.getQidInfoFromDB(context, qid2);

        if (info1 == null || info2 == null) {
            return false;
        }

        String string1 = info1.getAsString("qid");
        String string2 = info2.getAsString("qid");

        // Records match when either their qid or their user id is equal ignoring case, e.g. qids
        // A@x and a@x match.
        if (compareString(string1, string2)) {
            return true;
        }

        String userId1 = info1.getAsString("qid_user_id");
        String userId2 = info2.getAsString("qid_user_id");
        if (compareString(userId1, userId2)) {
            return true;
        }
        return false;
    }

    // data type change, from ArrayList<String> to a String, we put all emails or phones into one string and split by ","
    // When restore it back, decode it by using the same way.
    public static String converDataListToString(ArrayList<String> dataList) {
        // Example: [a] gives a, and [a, b] gives a,b, with a trailing comma that
        // converStringToDataArrayList drops on the way back. An entry that itself contains a comma
        // comes back as two entries.
        if (dataList == null || dataList.size() == 0) {
            return "";
        } else {
            String convertedStr = "";
            // only one data, set it.
            if (dataList.size() == 1) {
                convertedStr = dataList.get(0);
            } else {
                // put all result in this string.
                for (String value : dataList) {
                    convertedStr += value + ",";
                }
            }
            return convertedStr;
        }
    }

    // data type change, from a String to a ArrayList<String></>, we use this list to handle multiple email/phone
    public static ArrayList<String> converStringToDataArrayList(String source) {
        // convert the results, we use ","
        ArrayList<String> dataList = new ArrayList<String>();
        if (source != null && !source.isEmpty()) {
            // String.split drops trailing empty parts, so a,b, gives [a, b] while a,,b keeps an
            // empty middle entry, [a, , b]. The array is empty only when the source is all commas,
            // e.g. ",,", and then the whole source is kept as the single entry.
            String array[] = source.split(",");
            for (int i = 0; i < array.length; i++) {
                dataList.add(array[i]);
            }

            // nothing was split out, keep the whole source
            if (dataList.size() == 0) {
                dataList.add(source);
            }
        }
        return dataList;
    }


    /**
     * Chooses among the four login hosts: bProduction picks the production or alpha pair, and
     * QCL_RegionUtil.isInChina picks the China or global host within it, e.g. production outside
     * China gives account.cloud.example.
     */
    public static String getQIDLoginDomain(Context context, boolean bProduction){
        if(bProduction == false){
            if(QCL_RegionUtil.isInChina(context) == true){
                return QID_LOGIN_ALPHA_SITE_CHINA;
            }else{
                return QID_LOGIN_ALPHA_SITE;
            }
        }else{
            if(QCL_RegionUtil.isInChina(context) == true){
                return QID_LOGIN_PRODUCTION_SITE_CHINA;
            }else{
                return QID_LOGIN_PRODUCTION_SITE;
            }
        }
    }


    public static String getQIDAvatarLink(Context context, String user){
        String userIdStr = getUserIdByQid(context, user);
        String avatarPath = String.format(AVATAR_MSIZE, userIdStr);
        return "https://"+ getQIDLoginDomain(context, true) + ":443" + avatarPath;
    }

    /**
     * The cached icon sits in the app cache directory under the SHA-256 hex digest of the user
     * string, so each distinct key, even two keys of one account, gets its own file; returns null
     * if either step throws.
     */
    public static File getQIDIconPath(Context context, String user){
        try {
            String QidIconPath = QCL_StorageHelper.getCacheDirectory(context).getPath();

            String iconName = QCL_HashUtil.computeSha256HexString(user);
            return new File(QidIconPath, iconName);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a circular avatar drawable made from the cached icon file, first fetching it from
     * the avatar link when the file is missing and bReqFromServerIfNotExist is true. The link is
     * built even when no fetch happens. Returns null when no file is present afterwards or any
     * step of decoding and drawing throws.
     */
    public static Drawable getQIDIconDrawable(Context context, String user, boolean bReqFromServerIfNotExist){
        BitmapDrawable loadicondrawable = null;
        File file = QCL_CloudUtil.getQIDIconPath(context, user);
        String loadIconUrl = QCL_CloudUtil.getQIDAvatarLink(context, user);

        if (file != null && file.exists() == false){
            if (bReqFromServerIfNotExist == true){
                // The fetch result is not checked here; the exists test below decides whether
                // there is anything to draw.
                QCL_HelperUtil.getFileFromServer(file, loadIconUrl, false);
            }
        }

        try {
            if(file.exists() == true){
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                // Crop the avatar into a circle.
                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
                // The output starts fully transparent; a black circle marks the area to keep, then
                // SRC_IN draws the avatar only where that circle has alpha, so the corners stay
                // transparent.
                final Canvas canvas = new Canvas(output);
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.BLACK);
                // Centre and radius use integer halves of the size, and the radius follows the
                // width: a 100x80 image gets radius 50 at (50, 40), cut off at top and bottom,
                // while a square image gets a full inscribed circle.
                canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);
                // The source bitmap is recycled only after it has been drawn into the output,
                // which is what the returned drawable wraps.
                bitmap.recycle();
                loadicondrawable = new BitmapDrawable(context.getResources(), output);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return  loadicondrawable;
    }
}
