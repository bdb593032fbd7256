/*
 * Keeps the signed-in user's tokens, profile fields, last sent email, country and time zone in one
 * private SharedPreferences file named by QCP_PREFERENCES_NAME. Every setter writes with commit,
 * which finishes the write before returning. Setters turn null values into empty strings, except
 * for country and time zone. Every getter goes through getPreferenceString, which returns an empty
 * string for a missing key, or N/A for country and time zone. clear wipes the whole file at once.
 */
package com.lanmetro.customerportallibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

public class QCP_QIDInfoStroageUtil
{
    /**
     * preference key for values related to accessToken and refreshToken
     */
    public static final String QCP_PREFERENCES_NAME = "QNAP_CPINFO_PROPERTY";
    /**
     * Keys within the QCP_PREFERENCES_NAME file. The user-profile keys are written together by
     * setQCPQIDUserInfo and read back by their matching getters.
     */
    public static final String QCP_QID_PREFERENCES_KEY_ACCESSTOKEN = "cpinfo_access";
    public static final String QCP_QID_PREFERENCES_KEY_REFRESHTOKEN = "cpinfo_refresh";
    public static final String QCP_QID_PREFERENCES_KEY_DISPLAYNAME = "cpinfo_displayname";
    public static final String QCP_QID_PREFERENCES_KEY_EMAIL = "cpinfo_email";
    public static final String QCP_QID_PREFERENCES_KEY_USERID = "cpinfo_userid";
    public static final String QCP_QID_PREFERENCES_KEY_PHONE = "cpinfo_phone";
    public static final String QCP_QID_PREFERENCES_KEY_LASTNAME = "cpinfo_lastname";
    public static final String QCP_PREFERENCES_KEY_SENT_EMAIL = "cpinfo_sent_email";


    /**
     * Default returned by getCountryKey and getTimeZoneKey when their key has never been stored or
     * has been cleared.
     */
    public static final String QCP_PREFERENCES_VALUE_NA = "N/A";
    public static final String QCP_PREFERENCES_KEY_COUNTRY = "cpinfo_country";
    public static final String QCP_PREFERENCES_KEY_TIME_ZONE = "cpinfo_timezone";


    /**
     * set both access token and refresh token to the preference
     */
    public static void setQCPQIDTokenInfo(Context context, String access_token, String refresh_token)
    {
        // A null context makes this a silent no-op, and the same holds for every setter and for
        // clear.
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences(QCP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try
        {
            // Null tokens are stored as empty strings, so a later getter returns "" the same way
            // it does for a missing key. Both tokens go into one commit, so they are updated
            // together.
            editor.putString(QCP_QID_PREFERENCES_KEY_ACCESSTOKEN, (access_token == null ? "" : access_token));
            editor.putString(QCP_QID_PREFERENCES_KEY_REFRESHTOKEN, (refresh_token == null ? "" : refresh_token));

            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * get access token from preference
     */
    public static String getQCPAccessToken(Context context)
    {
        return getPreferenceString(context, QCP_QID_PREFERENCES_KEY_ACCESSTOKEN);
    }

    /**
     * get refresh token from preference
     */
    public static String getQCPRefreshToken(Context context)
    {
        return getPreferenceString(context, QCP_QID_PREFERENCES_KEY_REFRESHTOKEN);
    }

    /**
     * Writes all five profile fields in one commit, storing each null argument as an empty string.
     * Passing null for a field therefore clears it rather than keeping its old value.
     */
    public static void setQCPQIDUserInfo(Context context, String userid, String email, String phone, String displayname, String lastname)
    {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences(QCP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try
        {

            // The key order here has no effect, because nothing is written until commit.
            editor.putString(QCP_QID_PREFERENCES_KEY_USERID, (userid == null ? "" : userid));
            editor.putString(QCP_QID_PREFERENCES_KEY_EMAIL, (email == null ? "" : email));
            editor.putString(QCP_QID_PREFERENCES_KEY_PHONE, (phone == null ? "" : phone));
            editor.putString(QCP_QID_PREFERENCES_KEY_DISPLAYNAME, (displayname == null ? "" : displayname));
            editor.putString(QCP_QID_PREFERENCES_KEY_LASTNAME, (lastname == null ? "" : lastname));

            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * get user id from preference
     */
    public static String getQCPUserId(Context context)
    {
        return getPreferenceString(context, QCP_QID_PREFERENCES_KEY_USERID);
    }

    /**
     * get email of QID user
     */
    public static String getQCPQidEmail(Context context)
    {
        return getPreferenceString(context, QCP_QID_PREFERENCES_KEY_EMAIL);
    }

    /**
     * Stores a single email under its own key, separate from the profile email written by
     * setQCPQIDUserInfo.
     */
    public static void setQCPSentEmail(Context context, String email)
    {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences(QCP_PREFERENCES_NAME, Context.MODE_PRIVATE);

        try
        {
            String sEmail = (email == null ? "" : email);
            prefs.edit().putString(QCP_PREFERENCES_KEY_SENT_EMAIL, sEmail).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * get last sent email from preference
     */
    public static String getQCPSentEmail(Context context)
    {
        return getPreferenceString(context, QCP_PREFERENCES_KEY_SENT_EMAIL);
    }

    /**
     * get phone number from preference
     */
    public static String getQCPPhone(Context context)
    {
        return getPreferenceString(context, QCP_QID_PREFERENCES_KEY_PHONE);
    }

    /**
     * get display name from preference
     */
    public static String getQCPDisplayName(Context context)
    {
        return getPreferenceString(context, QCP_QID_PREFERENCES_KEY_DISPLAYNAME);
    }


    /**
     * get last name from preference
     */
    public static String getQCPLastName(Context context)
    {
        return getPreferenceString(context, QCP_QID_PREFERENCES_KEY_LASTNAME);
    }

    /**
     * Returns N/A when no country has been stored, but "" when context is null, because
     * getPreferenceString returns its empty result before reading the default.
     */
    public static String getCountryKey(Context context)
    {
        return getPreferenceString(context, QCP_PREFERENCES_KEY_COUNTRY, QCP_PREFERENCES_VALUE_NA);
    }

    /**
     * Stores country exactly as given. A null country removes the key, since SharedPreferences
     * treats putting null as a removal, so getCountryKey returns N/A again.
     */
    public static void setCountryKey(Context context, String country)
    {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences(QCP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try
        {
            editor.putString(QCP_PREFERENCES_KEY_COUNTRY, country);
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getTimeZoneKey(Context context)
    {
        return getPreferenceString(context, QCP_PREFERENCES_KEY_TIME_ZONE, QCP_PREFERENCES_VALUE_NA);
    }

    /**
     * Behaves like setCountryKey: a null timezone removes the key, so getTimeZoneKey falls back to
     * N/A.
     */
    public static void setTimezoneKey(Context context, String timezone)
    {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences(QCP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try
        {
            editor.putString(QCP_PREFERENCES_KEY_TIME_ZONE, timezone);
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes every key in this preference file: tokens, profile, sent email, country and time
     * zone.
     */
    public static void clear(Context context)
    {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences(QCP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    /**
     * Uses "" as the default, so a missing key and a stored empty string read the same.
     */
    private static String getPreferenceString(Context ctx, String key)
    {
        return getPreferenceString(ctx, key, "");
    }

    /**
     * result starts as "", so a null context or a failed read returns "" rather than
     * defaultString. For example, getCountryKey(null) returns "", not N/A. With a valid context
     * and a missing key, prefs.getString returns defaultString.
     */
    private static String getPreferenceString(Context ctx, String key, String defaultString)
    {
        String result = "";

        if (ctx == null)
            return result;

        try
        {
            SharedPreferences prefs = ctx.getSharedPreferences(QCP_PREFERENCES_NAME, Context.MODE_PRIVATE);
            result = prefs.getString(key, defaultString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

}
