/*
 * Turns a numeric transfer status code into a QBU_BGTaskStatus, then turns that status into
 * display resources. getTaskStatusByStatusCode builds the status object. getStringIDByTaskStatus
 * and getStatusColorByStatus then read its status and action fields to pick a string resource and
 * a colour resource. getStatusStringByTaskStatus resolves the string and fills in the app name.
 * All four methods are static and keep no state, and a 0 result, or null from the first step,
 * means no mapping exists.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

import android.content.Context;

import androidx.annotation.ColorRes;

import com.lanmetro.base.ui.widget.swipeview.R;

/**
 * Status values are matched as plain ints in the switch statements below, so a value with no case
 * falls through to the default result rather than failing.
 */
public class QBU_BGTaskStringHelper {

    /**
     * Maps a transfer status code to a QBU_BGTaskStatus, or null if the code is unknown.
     */
    public static QBU_BGTaskStatus getTaskStatusByStatusCode(int statusCode) {
        // Stays null when statusCode has no case, for example any negative value or 20 and above,
        // so callers must check it before passing it on, since the other methods read its fields
        // directly.
        QBU_BGTaskStatus bgTaskStatus = null;
        switch (statusCode) {
            case 0:
                bgTaskStatus = new QBU_BGTaskStatus(1, 2);
                break;
            case 1:
                bgTaskStatus = new QBU_BGTaskStatus(2, 3);
                break;
            case 2:
                bgTaskStatus = new QBU_BGTaskStatus(1, 1);
                break;
            case 3:
                bgTaskStatus = new QBU_BGTaskStatus(1, 6);
                break;
            case 4:
                bgTaskStatus = new QBU_BGTaskStatus(4, 3);
                break;
            case 5:
                bgTaskStatus = new QBU_BGTaskStatus(1, 5);
                break;
            case 6:
                bgTaskStatus = new QBU_BGTaskStatus(1, 4);
                break;
            case 7:
                bgTaskStatus = new QBU_BGTaskStatus(1, 10);
                break;
            case 8:
                bgTaskStatus = new QBU_BGTaskStatus(1, 9);
                break;
            case 9:
                bgTaskStatus = new QBU_BGTaskStatus(1, 8);
                break;
            case 10:
                bgTaskStatus = new QBU_BGTaskStatus(1, 3);
                break;
            // Codes 3 and 11 build identical status objects, so they end up with the same text and
            // colour downstream.
            case 11:
                bgTaskStatus = new QBU_BGTaskStatus(1, 6);
                break;
            case 12:
                bgTaskStatus = new QBU_BGTaskStatus(1, 12);
                break;
            case 13:
                bgTaskStatus = new QBU_BGTaskStatus(1, 14);
                break;
            case 14:
                bgTaskStatus = new QBU_BGTaskStatus(1, 11);
                break;

            // Case order does not matter in a switch, so listing 16 before 15 changes nothing.
            case 16:
                bgTaskStatus = new QBU_BGTaskStatus(1, 27);
                break;

            case 15:
                bgTaskStatus = new QBU_BGTaskStatus(1, 25);
                break;
            case 17:
                bgTaskStatus = new QBU_BGTaskStatus(1, 28);
                break;
            case 18:
                bgTaskStatus = new QBU_BGTaskStatus(1, 15);
                break;
            case 19:
                bgTaskStatus = new QBU_BGTaskStatus(1, 29);
                break;
        }
        return bgTaskStatus;

    }

    /**
     * Get string ID by QBU_BGTaskStatus
     */

    public static int getStringIDByTaskStatus(QBU_BGTaskStatus bgTaskStatus) {
        // bgTaskStatus must not be null, because both fields are read before any check.
        int status = bgTaskStatus.status;
        int action = bgTaskStatus.action;
        // Stays 0 for any status without a case, such as 0, 7 or 17, and for status 4 when action
        // is neither 4 nor 2; getStatusStringByTaskStatus treats 0 as no text.
        int stringID = 0;
        switch (status) {
            case 6:
                // Within these outcome statuses the action picks the wording: 4 selects the
                // download strings, 2 the upload strings, and any other action falls back to a
                // generic message.
                if (action == 4) {
                    stringID = R.string.str_download_failed_waiting_for_retry;
                } else if (action == 2) {
                    stringID = R.string.str_upload_failed_waiting_for_retry;
                } else {
                    stringID = R.string.error_app_launch_failed;
                }
                break;
            case 4:
                if (action == 4) {
                    stringID = R.string.str_download_skipped;
                }
                else if (action == 2) {
                    stringID = R.string.str_upload_skipped;
                }
                break;
            case 1:
            // Statuses 1 and 26 share the success wording; actions 2 and 8 both get the upload
            // text and 5 gets the rename text.
            case 26:
                if (action == 4) {
                    stringID = R.string.downloaded;
                } else if (action == 2 || action == 8) {
                    stringID = R.string.uploaded;
                } else if(action == 5){
                    stringID = R.string.renameSuccessful;
                }else {
                    stringID = R.string.str_message_succeeded;
                }
                break;
            case 3:
                if (action == 4) {
                    stringID = R.string.downloading;
                } else if (action == 2 || action == 8) {
                    stringID = R.string.uploading;
                } else {
                    stringID = R.string.dialogProcessing;
                }
                break;
            case 22:
                stringID = R.string.dialogProcessing;
                break;
            case 2:
                stringID = R.string.wating;
                break;
            case 10:
                stringID = R.string.str_paused_wifi_only;
                break;
            case 5:
                stringID = R.string.str_stopped;
                break;
            case 13:
                stringID = R.string.str_failed_authentication_no_remember_password_failure;
                break;
            case 8:
                stringID = R.string.str_failed_authentication_failure;
                break;
            case 12:
                stringID = R.string.str_failed_sslcertificate_failure;
                break;
            case 11:
                stringID = R.string.str_failed_two_step_failure;
                break;
            case 14:
                stringID = R.string.no_space_left_on_device;
                break;
            case 15:
                stringID = R.string.error_file_does_not_exists;
                break;
            case 24:
                stringID = R.string.str_generating_thumbnail;
                break;

            case 16:
                stringID = R.string.noNetwork;
                break;

            case 23:
                stringID = R.string.str_out_of_space;
                break;
            // Statuses 9, 25 and 27 all produce the same permission-denied text.
            case 9:
                stringID = R.string.str_permission_denied;
                break;
            case 25:
                stringID = R.string.str_permission_denied;
                break;
            case 27:
                stringID = R.string.str_permission_denied;
                break;
            case 28:
                stringID = R.string.str_paused_charge_only;
                break;
            default:
                break;
        }

        return stringID;
    }

    public static String getStatusStringByTaskStatus(QBU_BGTaskStatus bgTaskStatus, Context context) {
        // Example: status 2 gives R.string.wating, which is fetched and passed through
        // String.format with app_name as its only argument; a string without a format specifier
        // comes back unchanged, because String.format ignores extra arguments.
        int stringID = getStringIDByTaskStatus(bgTaskStatus);
        if (stringID != 0) {
            return String.format(context.getString(stringID), context.getString(R.string.app_name));
        }
        // An unmapped status yields the empty string rather than null, so the result can be set on
        // a TextView directly.
        return "";
    }

    /**
     * Returns a colour resource ID, or 0 for statuses without a case, for example 7, 17 or 21.
     */
    @ColorRes
    public static int getStatusColorByStatus(QBU_BGTaskStatus bgTaskStatus) {
        int status = bgTaskStatus.status;
        int action = bgTaskStatus.action;
        int stringColor = 0;
        switch (status) {
            // Status 0 gets a neutral text colour even though getStringIDByTaskStatus maps it to
            // no string.
            case 0:
                stringColor = R.color.text_color_status;
                break;
            // Status 4 shares the completed colour with 1, while 26, which shares 1's text, takes
            // the transferring colour instead.
            case 4:
            case 1:
                stringColor = R.color.qbu_color_transfer_status_completed;
                break;
            case 2:
                stringColor = R.color.qbu_color_transfer_status_waitting;
                break;
            case 3:
            case 22:
            case 24:
            case 26:
                stringColor = R.color.qbu_color_transfer_status_transfering;
                break;
            // Statuses 18, 19, 20 and 29 get the failed colour here although the string lookup has
            // no case for them, so they pair an empty label with the failed colour.
            case 6:
            case 8:
            case 9:
            case 12:
            case 11:
            case 14:
            case 15:
            case 16:
            case 23:
            case 13:
            case 18:
            case 19:
            case 20:
            case 25:
            case 27:
            case 28:
            case 29:
                stringColor = R.color.qbu_color_transfer_status_failed;
                break;
            case 5:
                stringColor = R.color.qbu_color_transfer_status_stopped;
                break;
            // Status 10 uses the failed colour while its text is the Wi-Fi-only paused message.
            case 10:
                stringColor = R.color.qbu_color_transfer_status_failed;
                break;
            default:
                break;
        }
        return stringColor;
    }
}
