/*
 * Requests Android runtime permissions, named by the integer types in
 * QBU_DynamicPermissionDefineValue, through EasyPermissions on behalf of an Activity, a platform
 * Fragment or an AndroidX Fragment. A caller constructs it with one host and a
 * QBU_DynamicPermissionCallback, then calls checkPermission. That maps types to manifest
 * permission strings and composes the rationale text. It then either reports success at once or
 * starts a request. When results are dispatched to this object as PermissionCallbacks,
 * onPermissionsGranted and onPermissionsDenied read the state checkPermission left behind: the
 * pending type list, the optional types and the count of strings asked for.
 */
package com.lanmetro.base.ui.widget.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import androidx.annotation.NonNull;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Holds one request's state at a time. Each checkPermission call overwrites the pending list,
 * count and rationale, so overlapping requests on one instance share these fields.
 */
public class QBU_DynamicPermission implements EasyPermissions.PermissionCallbacks {
    /**
     * The host as passed, kept untyped so getAvailableContext can derive a Context from any host
     * kind. It stays null after the no-argument constructor, which makes getAvailableContext
     * return null and checkPermission do nothing.
     */
    private Object mActivityOrFragment = null;
    /**
     * At most one of these three typed references is set per constructor. Request and dialog code
     * tries them in Activity, platform Fragment, AndroidX Fragment order.
     */
    private Activity mActivity = null;
    private Fragment mFragment = null;
    private androidx.fragment.app.Fragment mFragmentV4 = null;

    private QBU_DynamicPermissionCallback mCallback = null;

    // permission type
    private ArrayList<Integer> mPermissionTypes = null;
    /**
     * Types whose denial still counts as success in onPermissionsDenied.
     */
    private ArrayList<Integer> mOptionalPermissionTypes = null;

    /**
     * Number of permission strings in the last request. TYPE_CONTACTS_WRITE contributes two, so
     * this can exceed the number of types.
     */
    private int mAskPermissionCount = 0;

    // reject message title and description
    private String mRedirectTitle ="";
    /**
     * Settings-dialog message. It defaults from the constructor, and non-empty arguments to
     * checkPermission replace it.
     */
    private String mRedirectMsg ="";
    /**
     * Rationale passed to EasyPermissions.requestPermissions, rebuilt on each checkPermission call
     * by addUserRejectDescription.
     */
    private String mUserRejectMsg ="";


    //============================================================
    // QBU_DynamicPermission(Constructor)
    //============================================================
    public QBU_DynamicPermission(){
    }

    /**
     * Reads the default settings-dialog title and message. The message is formatted with the app
     * label resolved from the application info's labelRes.
     */
    public QBU_DynamicPermission(Activity callerActivity, QBU_DynamicPermissionCallback callback){
        mActivityOrFragment = callerActivity;
        mActivity = callerActivity;
        mCallback = callback;

        Context context = getAvailableContext();
        if(context != null){
            mRedirectTitle = mActivity.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            mRedirectMsg = String.format(mActivity.getString(R.string.qbu_permission_denied_direct_to_setting_msg), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
        }
    }

    public QBU_DynamicPermission(Fragment caller, QBU_DynamicPermissionCallback callback){
        mActivityOrFragment = caller;
        mFragment = caller;
        mCallback = callback;

        // A Fragment that has no Activity gives a null Context here, and the redirect title and
        // message then stay empty unless checkPermission supplies them.
        Context context = getAvailableContext();
        if(context != null){
            mRedirectTitle = context.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            mRedirectMsg = String.format(context.getString(R.string.qbu_permission_denied_direct_to_setting_msg), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
        }
    }

    /**
     * AndroidX variant. Unlike the platform Fragment path, requests and settings dialogs are given
     * this Fragment itself rather than its Activity.
     */
    public QBU_DynamicPermission(androidx.fragment.app.Fragment caller, QBU_DynamicPermissionCallback callback){
        mActivityOrFragment = caller;
        mFragmentV4 = caller;
        mCallback = callback;

        Context context = getAvailableContext();
        if(context != null){
            mRedirectTitle = context.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            mRedirectMsg = String.format(context.getString(R.string.qbu_permission_denied_direct_to_setting_msg), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
        }
    }

    //============================================================
    // onPermissionsGranted, onPermissionsDenied - for implements EasyPermissions.PermissionCallbacks
    //============================================================
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        DebugLog.log("onPermissionsGranted: requestCode: "+requestCode+":"+perms.size());
        // perms holds the strings granted in this result. Success is reported only when their
        // number equals the number asked for, so a partial grant is not reported here. Example:
        // TYPE_CONTACTS_WRITE alone sets the count to 2, so one granted string does not trigger
        // the callback.
        if(mAskPermissionCount == perms.size() && mCallback != null) {
            mCallback.onPermissionsGranted();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        DebugLog.log("onPermissionsDenied: requestCode: "+requestCode+":"+perms.size());
        if(mCallback != null) {
            // Remove already granted permission type from mPermissionTypes
            if(mPermissionTypes.size() > 0) {
                // Granted types are collected first and removed after the loop, so the list is not
                // shrunk while the loop indexes it. Afterwards mPermissionTypes, which is the
                // caller's own list object, holds only the still-denied types.
                ArrayList<Integer> temp = new ArrayList<>();
                for (int i = 0; i < mPermissionTypes.size(); i++) {
                    if (hasPermission(mPermissionTypes.get(i))) {
                        temp.add(mPermissionTypes.get(i));
                    }
                }

                mPermissionTypes.removeAll(temp);
            }

            //handle optional permission
            if(mOptionalPermissionTypes != null && mOptionalPermissionTypes.size() > 0){
                //check denied permission is optional permission or not
                int count = 0;
                // Counts how many optional types remain among the denied ones. Example: denied
                // [CAMERA] with optional [CAMERA, LOCATION] gives a count of 1, which equals the
                // list size, so the request is reported as granted. If every type turned out
                // granted, the list is empty and a count of 0 matches too.
                for(int optionalPermissionType : mOptionalPermissionTypes){
                    for(Integer permission : mPermissionTypes){
                        if(optionalPermissionType == permission){
                            count++;
                            break;
                        }
                    }
                }

                //denied permissions are all optional permission
                if( count == mPermissionTypes.size() ) {
                    mCallback.onPermissionsGranted();
                    return;
                }
            }

            // Passes the pruned list of denied types.
            mCallback.onPermissionsDenied(mPermissionTypes);
        }

        // Handle permanently denied permission
        // Check if permission "不再提醒" check, if yes, show dialog and direct user to App setting GUI
        // TODO: Or we can show Toast and do nothing ?
        if (mActivity != null) {
            // This block runs even when no callback is set. It is skipped only when the
            // optional-permission path returned above, so a purely optional denial never opens the
            // settings dialog.
            if (EasyPermissions.somePermissionPermanentlyDenied(mActivity, perms)) {
                new AppSettingsDialog.Builder(mActivity)
                        .setTitle(mRedirectTitle)
                        .setRationale(mRedirectMsg)
                        .setThemeResId(R.style.Theme_AppCompat_Light_Dialog)
                        .build()
                        .show();
            }
        } else if (mFragment != null) {
            // A platform Fragment goes through its host Activity for both the check and the
            // dialog.
            if (EasyPermissions.somePermissionPermanentlyDenied(mFragment.getActivity(), perms)) {
                new AppSettingsDialog.Builder(mFragment.getActivity())
                        .setTitle(mRedirectTitle)
                        .setRationale(mRedirectMsg)
                        .setThemeResId(R.style.Theme_AppCompat_Light_Dialog)
                        .build()
                        .show();
            }
        } else if (mFragmentV4 != null) {
            if (EasyPermissions.somePermissionPermanentlyDenied(mFragmentV4, perms)) {
                new AppSettingsDialog.Builder(mFragmentV4)
                        .setTitle(mRedirectTitle)
                        .setRationale(mRedirectMsg)
                        .setThemeResId(R.style.Theme_AppCompat_Light_Dialog)
                        .build()
                        .show();
            }
        }

    }

    /**
     * Left empty: this object does nothing with raw request results itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    //============================================================
    // public checkPermission - without custom dialog title / message / user reject
    //============================================================
    public void checkPermission(int permissionType){
        // Null texts keep the constructor's default dialog title and message and the per-type
        // rationale lines.
        checkPermission(permissionType, null, null, null);
    }

    //============================================================
    // checkPermission - with custom dialog title / message and user reject description
    //============================================================
    public void checkPermission(int permissionType, String userRejectDescription, String redirectTitle, String redirectMessage) {
        // Wraps the single type in a new mutable ArrayList, because later steps remove granted
        // types from the list in place.
        ArrayList<Integer> tempList = new ArrayList<Integer>() {{
            add(permissionType);
        }};
        checkPermission(tempList, null, userRejectDescription, redirectTitle, redirectMessage);
    }

    public void checkPermission(ArrayList<Integer> permissionTypes){
        checkPermission(permissionTypes, null, null, null, null);
    }

    /**
     * The optional list is stored for onPermissionsDenied. Types in it must also appear in
     * permissionTypes to be requested at all.
     */
    public void checkPermission(ArrayList<Integer> permissionTypes, ArrayList<Integer> optionalPermissionTypes){
        checkPermission(permissionTypes, optionalPermissionTypes, null, null, null);
    }


    public void checkPermission(ArrayList<Integer> permissionTypes, String userRejectDescription, String redirectTitle, String redirectMessage){
        checkPermission(permissionTypes, null, userRejectDescription, redirectTitle, redirectMessage);
    }

    /**
     * Order matters here. The rationale is built from the full list before hasMultiPermission
     * strips the granted types, and the count is reset before the request strings are built. The
     * list passed in is kept, not copied, and is changed in place.
     */
    public void checkPermission(ArrayList<Integer> permissionTypes, ArrayList<Integer> optionalPermissionTypes
            ,String userRejectDescription, String redirectTitle, String redirectMessage) {

        mPermissionTypes = permissionTypes;
        addUserRejectDescription(mPermissionTypes, userRejectDescription);
        setCustomDialogTitleMsg(redirectTitle, redirectMessage);

        // Resets the count so it covers only this request.
        mAskPermissionCount = 0;

        // Nothing is requested or reported when no host Context exists or the list is empty. An
        // empty list therefore gets no callback at all.
        if (getAvailableContext() != null && mPermissionTypes.size() > 0) {
            // This call also removes granted types from the list. permissionTypes and
            // mPermissionTypes are the same object, so the loop below maps only the missing types.
            if(hasMultiPermission(mPermissionTypes)) {
                // If all permission are granted, call callback.onPermissionsGranted()
                if(mCallback != null){
                    mCallback.onPermissionsGranted();
                }
            }
            else{

                List<String> perms = new ArrayList<>();
                for (int type : permissionTypes) {
                    // Each type adds its strings and their number to the count. Example: [CAMERA,
                    // CONTACTS_WRITE] with camera already granted leaves [CONTACTS_WRITE], giving
                    // two strings and a count of 2.
                    switch (type) {
                        case QBU_DynamicPermissionDefineValue.TYPE_CALENDAR:
                            perms.add("android.permission.READ_CALENDAR");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_CAMERA:
                            perms.add("android.permission.CAMERA");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_CONTACTS_READ:
                            perms.add("android.permission.READ_CONTACTS");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_CONTACTS_WRITE:
                            perms.add("android.permission.READ_CONTACTS");
                            perms.add("android.permission.WRITE_CONTACTS");
                            mAskPermissionCount += 2;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_LOCATION:
                            perms.add("android.permission.ACCESS_FINE_LOCATION");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_MICROPHONE:
                            perms.add("android.permission.RECORD_AUDIO");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_PHONE:
                            perms.add("android.permission.READ_PHONE_STATE");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_SENSORS:
                            perms.add("android.permission.BODY_SENSORS");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_SMS:
                            perms.add("android.permission.READ_SMS");
                            mAskPermissionCount += 1;
                            break;
                        case QBU_DynamicPermissionDefineValue.TYPE_STORAGE:
                            perms.add("android.permission.WRITE_EXTERNAL_STORAGE");
                            mAskPermissionCount += 1;
                            break;
                    }
                }

                // Every request uses the one PERMISSION_REQUEST_CODE, so results from different
                // calls cannot be told apart by request code.
                if (mActivity != null) {
                    EasyPermissions.requestPermissions(mActivity, mUserRejectMsg, QBU_DynamicPermissionDefineValue.PERMISSION_REQUEST_CODE, perms.toArray(new String[0]));
                } else if (mFragment != null) {
                    EasyPermissions.requestPermissions(mFragment.getActivity(), mUserRejectMsg, QBU_DynamicPermissionDefineValue.PERMISSION_REQUEST_CODE, perms.toArray(new String[0]));
                } else if (mFragmentV4 != null) {
                    EasyPermissions.requestPermissions(mFragmentV4, mUserRejectMsg, QBU_DynamicPermissionDefineValue.PERMISSION_REQUEST_CODE, perms.toArray(new String[0]));
                }
            }
        }

        // Stored after the request is started and read by onPermissionsDenied when results arrive.
        // By this point the all-granted path has already reported.
        mOptionalPermissionTypes = optionalPermissionTypes;
    }

    //============================================================
    // private hasPermission - private version - refer to getAvailableContext
    //============================================================
    private boolean hasPermission(int permissionType){
        // Checks against the host's Context, which is null when no host is available.
        return hasPermission(getAvailableContext(), permissionType);
    }

    //============================================================
    // public hasPermission - public minor version - need to carry context by caller
    //============================================================
    public boolean hasPermission(Context context, int permissionType){
        // A type with no case falls through and returns false. TYPE_CONTACTS_WRITE needs both the
        // read and write contact permissions.
        boolean hasPermission = false;

        switch(permissionType) {
            case QBU_DynamicPermissionDefineValue.TYPE_CALENDAR:
                if(EasyPermissions.hasPermissions(context, "android.permission.READ_CALENDAR")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_CAMERA:
                if(EasyPermissions.hasPermissions(context, "android.permission.CAMERA")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_CONTACTS_READ:
                if(EasyPermissions.hasPermissions(context, "android.permission.READ_CONTACTS")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_CONTACTS_WRITE:
                if(EasyPermissions.hasPermissions(context, "android.permission.READ_CONTACTS")
                        && EasyPermissions.hasPermissions(context, "android.permission.WRITE_CONTACTS")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_LOCATION:
                if(EasyPermissions.hasPermissions(context, "android.permission.ACCESS_FINE_LOCATION")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_MICROPHONE:
                if(EasyPermissions.hasPermissions(context, "android.permission.RECORD_AUDIO")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_PHONE:
                if(EasyPermissions.hasPermissions(context, "android.permission.READ_PHONE_STATE")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_SENSORS:
                if(EasyPermissions.hasPermissions(context, "android.permission.BODY_SENSORS")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_SMS:
                if(EasyPermissions.hasPermissions(context, "android.permission.READ_SMS")){
                    hasPermission = true;
                }
                break;
            case QBU_DynamicPermissionDefineValue.TYPE_STORAGE:
                if(EasyPermissions.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
                    hasPermission = true;
                }
                break;
        }

        return hasPermission;
    }

    /**
     * Returns true only when every type is granted. As a side effect it removes the granted types
     * from the given list. Example: [CAMERA, LOCATION] with camera granted returns false and
     * leaves [LOCATION].
     */
    private boolean hasMultiPermission(ArrayList<Integer> permissionTypes){
        boolean hasMultiPermission = true;
        ArrayList<Integer> temp = new ArrayList<>();
        for(int type : permissionTypes){
            if(hasPermission(type)){
                temp.add(type);
            }
            else {
                hasMultiPermission = false;
            }
        }

        // Removing inside the for-each loop would throw ConcurrentModificationException, so
        // removal waits until the loop ends.
        if(temp.size() > 0) {
            permissionTypes.removeAll(temp);
        }

        return hasMultiPermission;
    }

    //============================================================
    // setCustomDialogTitleMsg
    //============================================================
    private void setCustomDialogTitleMsg(String redirectTitle, String redirectMessage){
        // A null or empty value keeps the current text. A value set here stays for later calls on
        // the same instance, because nothing resets it.
        if(redirectTitle != null && !redirectTitle.isEmpty()){
            mRedirectTitle = redirectTitle;
        }

        if(redirectMessage != null && !redirectMessage.isEmpty()){
            mRedirectMsg = redirectMessage;
        }
    }

    //============================================================
    // addUserRejectDescription
    //============================================================
    private void addUserRejectDescription(ArrayList<Integer> permissionTypes, String userRejectDescription){
        Context context = getAvailableContext();
        // Each call restarts from the base rationale formatted with the app label, discarding any
        // previous request's text. This dereferences the host Context without a null check, so it
        // relies on a host being present.
        mUserRejectMsg = String.format(context.getString(R.string.qbu_permission_rationale), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
        if(userRejectDescription != null && !userRejectDescription.isEmpty()){
            // A custom description replaces the per-type lines. The -1 type is ignored on that
            // path.
            addUserRejectDescription(-1, userRejectDescription,false);
        }
        else {
            for (int i = 0; i < permissionTypes.size(); i++) {
                if (i == 0) {
                    // Only the first type is flagged as head, so the blank line before the list is
                    // added once.
                    addUserRejectDescription(permissionTypes.get(i), null, true);
                }
                else{
                    addUserRejectDescription(permissionTypes.get(i), null, false);
                }
            }
        }
    }

    /**
     * With text, the text is appended after a blank line. Without text, only types from
     * TYPE_CALENDAR to TYPE_STORAGE are handled. The head adds an extra newline to separate the
     * list from the base text. Example: [CAMERA, LOCATION] gives the base text, a blank line, then
     * the camera and location descriptions on separate lines. Calendar, sensors and SMS have no
     * case, so for them only the head newline can be added.
     */
    private void addUserRejectDescription(int permissionType, String userRejectDescription, boolean isHead) {
        if(userRejectDescription != null && !userRejectDescription.isEmpty()){
            mUserRejectMsg += "\n\n" + userRejectDescription;
        }
        else {
            Context context = getAvailableContext();
            if (permissionType >= QBU_DynamicPermissionDefineValue.TYPE_CALENDAR
                    && permissionType <= QBU_DynamicPermissionDefineValue.TYPE_STORAGE) {
                if(isHead){
                    mUserRejectMsg += "\n";
                }
                switch (permissionType) {
                    case QBU_DynamicPermissionDefineValue.TYPE_CAMERA:
                        mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_camera);
                        break;
                    case QBU_DynamicPermissionDefineValue.TYPE_CONTACTS_READ:
                    case QBU_DynamicPermissionDefineValue.TYPE_CONTACTS_WRITE:
                        mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_contacts);
                        break;
                    case QBU_DynamicPermissionDefineValue.TYPE_LOCATION:
                        mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_location);
                        break;
                    case QBU_DynamicPermissionDefineValue.TYPE_MICROPHONE:
                        mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_microphone);
                        break;
                    case QBU_DynamicPermissionDefineValue.TYPE_PHONE:
                        // The phone description embeds the app label.
                        mUserRejectMsg += "\n" + String.format(context.getString(R.string.qbu_permission_descr_phone),context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
                        break;
                    case QBU_DynamicPermissionDefineValue.TYPE_STORAGE:
                        mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_storage);
                        break;
                }
            }
        }
    }

    //============================================================
    // getAvailableContext - return null or context
    //============================================================
    private Context getAvailableContext(){
        // An Activity host is checked first. For either Fragment kind the Context is its host
        // Activity, which is null when the Fragment has none.
        Context context=null;
        if (mActivityOrFragment instanceof Activity) {
            context = (Activity) mActivityOrFragment;
        } else if (mActivityOrFragment instanceof androidx.fragment.app.Fragment) {
            context = ((androidx.fragment.app.Fragment) mActivityOrFragment).getActivity();
        } else if (mActivityOrFragment instanceof android.app.Fragment) {
            context = ((android.app.Fragment) mActivityOrFragment).getActivity();
        }

        return context;
    }


}
