/*
 * Shows and edits how file name conflicts during sync are resolved for the current server,
 * covering both the local choice and the NAS central-control state. The local choice is stored as
 * a "conflict_policy" code in the server profile database. It is picked through a single-choice
 * dialog whose index maps to codes through PreferenceDefineValue.mOptionOrder. The NAS state is
 * cached as a "conflict_policy_nas" value from 1 to 4; it is drawn from the cache at once, then
 * refreshed by a background thread that asks the NAS, and updateUI turns it into enabled, disabled
 * and hidden views. Switching between the client and the central policy runs on a worker thread,
 * may first ask for the management password, and reloads the state afterwards.
 */
package com.zendavel.qsync.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.transferstatus.SyncFileConflictPolicy;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

public class PreferenceFragment extends QBU_BaseFragment {
    /**
     * The only message mHandler reacts to. It is sent after a switch that needed no password
     * succeeds, so the state is read again.
     */
    private static final int MESSAGE_LOAD_CONFLICT = 1;
    private int mConflictPolicy = 5;
    private SharedPreferences mPreferences = null;
    private Activity mActivity = null;
    private QCL_Server mServer = null;
    
    private View mRootView = null;
    
    private Thread mThreadGet = null;
    private Thread mThreadSet = null;
    
    /**
     * Last NAS state code, from 1 to 4, written by setConflictPolicySetting. The row click handler
     * reads it to block local edits in state 2. It stays 1 until the first refresh writes it.
     */
    private int mConflictPolicyNAS = 1;
    
    private EditText mEditText = null;
    /**
     * Target saved when the password dialog opens: true to use the client policy under central
     * control, false to return to the central one. The positive button listener reads it once the
     * password is confirmed.
     */
    private boolean mIsSetClientPolicyInCentralControl = false;
    /**
     * Last NAS setting read by the refresh thread, or null when none was read. updateUI and
     * getNasConflictPolicySetting read it for the central policy name and the privilege check.
     */
    private SyncFileConflictPolicy.ConflictPolicyItem mPolicyItem = null;
    /**
     * Waiting dialog; it is read and replaced only inside the runOnUiThread block of
     * showProgressDialog.
     */
    private Dialog mDialog = null;

    /**
     * Limits the state 4 password hint to one showing per fragment instance, on top of the
     * persisted "hint_need_set_passwd" flag.
     */
    private boolean mDialogEverShowForPOLICY_CENTRAL_CONTROL_NO_SET_PASSWD = false;
    
    /**
     * Handler bound to the looper of the thread that constructs the fragment. The delayed reload
     * queued by setClientPolicyInCentralControl runs loadConflictPolicySetting here.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == MESSAGE_LOAD_CONFLICT) {
                loadConflictPolicySetting();
            }
        }
    };
    
    /**
     * Opens the local policy chooser with the stored choice checked. It is called directly by
     * listItemClickEvent with a null view, which this method never reads.
     */
    private View.OnClickListener conflictPolicyEvent = new View.OnClickListener() { 
        public void onClick(View v) {
            QCL_ServerProfileListDatabaseManager spdm = 
                    new QCL_ServerProfileListDatabaseManager(mActivity);
            ContentValues cv = spdm.query(mServer.getUniqueID(), "conflict_policy");
            // A missing row means the default code 5. The loop turns the code into a dialog index,
            // and a code absent from mOptionOrder leaves index 0. For example, if the code equals
            // mOptionOrder[2], the dialog opens on the third entry.
            int storedPolicy = cv != null ? cv.getAsInteger("conflict_policy") : 5;
            int prevSelected = 0;
            for(int i=0;i<PreferenceDefineValue.mOptionOrder.length;i++){
                if(storedPolicy == PreferenceDefineValue.mOptionOrder[i]){
                    prevSelected = i;
                    break;
                }
            }
            final int finalPrevSelected = prevSelected;
            QBU_DialogManagerV2.showSingleChoiceDialog2(mActivity ,
                                                       mActivity.getResources().getString(R.string.set_up_policies_to_handle_name_conflicts_during_file_synchronization),
                                                       mActivity.getResources().getStringArray(R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization),
                                                       prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a change is written: the label shows the new entry, the row gets
                    // mOptionOrder[which], and the dialog is dismissed. Picking the entry already
                    // checked writes nothing and does not call dismiss here.
                    if(finalPrevSelected != which){
                        setConflictPolicy((TextView)mRootView.findViewById(R.id.Local_conflict_policies_text), which);
                        
                        ContentValues values = new ContentValues();
                        values.put("conflict_policy", PreferenceDefineValue.mOptionOrder[which]);
                        QCL_ServerProfileListDatabaseManager spdm = 
                                new QCL_ServerProfileListDatabaseManager(mActivity);
                        spdm.update(values, mServer.getUniqueID());
                        dialog.dismiss();
                    }
                }
            });
        }
    };
    
    /**
     * Button shown in states 1, 2 and 4; it asks the NAS to use the client policy under central
     * control.
     */
    private View.OnClickListener mUseClientInCCModeButtonOnClickListener = new View.OnClickListener() { 
        public void onClick(View v) {
            setClientPolicyInCentralControl(true);
        }
    };
    
    /**
     * Button shown only in state 3; it asks the NAS to go back to the central policy.
     */
    private View.OnClickListener mUseCCModeButtonOnClickListener = new View.OnClickListener() { 
        public void onClick(View v) {
            setClientPolicyInCentralControl(false);
        }
    };
    
    /**
     * Positive button of the password dialog. It finishes a switch that
     * setClientPolicyInCentralControl could not make without a password.
     */
    private DialogInterface.OnClickListener mPassWdPositiveBtnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            
            // While an earlier switch worker is still alive, the click starts nothing. Both places
            // that assign mThreadSet check this first.
            if(mThreadSet == null || !mThreadSet.isAlive()){
                mThreadSet = new Thread(new Runnable(){
                    public void run() {
                        SyncFileConflictPolicy sp = SyncFileConflictPolicy.getInstance(mActivity);
                        if(mServer == null){
                            setConflictPolicySetting(1);
                            return;
                        }else{
                            showWaitingDialog();
                            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, new QBW_CommandResultController());
                            // The typed text is checked against the NAS before anything changes. A
                            // valid password lets the saved target go through and, on success,
                            // reloads the state. A wrong one shows a toast and reopens the dialog
                            // with the same target, so the user can retry.
                            if(sp.getIsInputedCentralPasswdValid(session, mEditText.getText().toString())){
                                boolean result = sp.setClientPolicyInCentralControl(session, mIsSetClientPolicyInCentralControl);
                                if(result){
                                    showToast(mActivity.getString(R.string.success));
                                    loadConflictPolicySetting();
                                }
                            }else{
                                showToast(mActivity.getString(R.string.password_illegal));
                                showInputPassWdDialog( mIsSetClientPolicyInCentralControl);
                            }
                        }
                        // Reached on both password outcomes, so the waiting dialog opened above is
                        // closed. The early return for a null server skips this line, but no
                        // dialog was opened on that path.
                        hideWaitingDialog();
                    }
                });
                mThreadSet.start();
            }
        }
    };
    
    /**
     * Click handler for the rows wired in initUI; only the local policy row is handled.
     */
    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.conflict_policies:
                    // In state 2, central control with a management password, the local policy
                    // cannot be changed from this row.
                    if(mConflictPolicyNAS!=2){
                        conflictPolicyEvent.onClick(null);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs with the inflated content view. The host activity must implement IServer, because the
     * server taken from it here keys every later profile database read and write.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mActivity = getActivity();
        mServer = ((IServer)mActivity).getServer();
        // Private preference file; this class keeps only the "hint_need_set_passwd" flag in it.
        mPreferences = mActivity.getSharedPreferences("qsync_preference_preferences", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        return false;
    }

    @Override
    protected void deinit() {
        
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initUI runs on every start, so the local label and row listener match the stored row
        // after returning to the screen.
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume draws the cached NAS state and starts a fresh NAS query.
        loadConflictPolicySetting();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any waiting dialog left by a switch still running when the fragment stops.
        hideWaitingDialog();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_preference;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * Sets the local policy label from the stored code. When the server has no row yet, it first
     * writes the default 5, so later queries in conflictPolicyEvent find one. It then wires the
     * local policy row to listItemClickEvent.
     */
    private void initUI(){
        // init local_conflict_policies_text
        QCL_ServerProfileListDatabaseManager spdm = 
                new QCL_ServerProfileListDatabaseManager(mActivity);
        ContentValues cv = spdm.query(mServer.getUniqueID(), "conflict_policy");
        int storedPolicy = 5;
        if(cv != null){
            storedPolicy = cv.getAsInteger("conflict_policy");
        }else{
            ContentValues values = new ContentValues();
            values.put("conflict_policy", 5);
            spdm.insertOrUpdate(values, mServer.getUniqueID());
        }
        int prevSelected = 0;
        for(int i=0;i<PreferenceDefineValue.mOptionOrder.length;i++){
            if(storedPolicy == PreferenceDefineValue.mOptionOrder[i]){
                prevSelected = i;
                break;
            }
        }
        setConflictPolicy((TextView)mRootView.findViewById(R.id.Local_conflict_policies_text), prevSelected);
        
        // Only ids found in the inflated layout get the listener; a missing view is skipped.
        int[] id = {R.id.conflict_policies}; 
        for(int i=0;i<id.length;i++){
            View v = mRootView.findViewById(id[i]);
            if(v != null)
                v.setOnClickListener(listItemClickEvent);
        }
        
    }
    
    /**
     * Draws the cached NAS state, then starts one background query that replaces it. It is called
     * from onResume, from the password worker and from mHandler, so it may run on the main thread
     * or a worker.
     */
    private void loadConflictPolicySetting(){
        QCL_ServerProfileListDatabaseManager spdm = 
                new QCL_ServerProfileListDatabaseManager(mActivity);
        ContentValues cv = spdm.query(mServer.getUniqueID(), "conflict_policy_nas");
        int resultValue = 1;
        if(cv != null){
            resultValue = cv.getAsInteger("conflict_policy_nas");
        }else{
            ContentValues values = new ContentValues();
            values.put("conflict_policy_nas", 1);
            spdm.insertOrUpdate(values, mServer.getUniqueID());
        }
        // The cached value is drawn before the NAS answers, so the screen is not empty meanwhile.
        // When the caller is already on the main thread, runOnUiThread runs the block at once.
        final int finalPrefValue = resultValue;
        
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                updateUI(finalPrefValue);
            }
        });
        
        // Only one refresh thread runs at a time; a call while one is alive just redraws the
        // cache. For example, a cached 3 is shown first, then the NAS reports central control off,
        // and setConflictPolicySetting(1) stores and draws 1.
        if(mThreadGet == null || !mThreadGet.isAlive()){
            mThreadGet = new Thread(new Runnable(){
                public void run(){
                    if(mServer == null){
                        setConflictPolicySetting(1);
                        return ;
                    }else{
                        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, new QBW_CommandResultController());
                        // Kept in a field so the updateUI calls that follow can show the central
                        // policy name and apply the privilege check.
                        mPolicyItem = SyncFileConflictPolicy.getInstance(mActivity).getNASSetting(session);
                        DebugLog.log("isPrivilege = "+(mPolicyItem == null ? null : mPolicyItem.isPrivilege));
                        
                        // Not central control, or a NAS setting that could not be read (as the
                        // sync then keeps the local policy), gives 1. Central control gives 3 if
                        // isUseCentralControlConflictPolicy is set, else 2 if a central control
                        // password is set, else 4.
                        if(mPolicyItem == null || !mPolicyItem.isCentralControlMode){
                            setConflictPolicySetting(1);
                        }else{
                            if(mPolicyItem.isUseCentralControlConflictPolicy){
                                setConflictPolicySetting(3);
                            }else if(SyncFileConflictPolicy.getInstance(mActivity).getIsSetCentralControlPasswd(session)){
                                setConflictPolicySetting(2);
                            }else{
                                setConflictPolicySetting(4);
                            }
                        }
                    }
                }
            });
            mThreadGet.start();
        }
        
    }
    /**
     * Records a NAS state in three places: the field read by the click handler, the profile row
     * read on the next load, and the screen through a posted updateUI. It is called from the
     * refresh and switch workers as well as from the main thread.
     */
    private void setConflictPolicySetting(final int policy){
        mConflictPolicyNAS = policy;
        QCL_ServerProfileListDatabaseManager spdm = 
                new QCL_ServerProfileListDatabaseManager(mActivity);
        ContentValues values = new ContentValues();
        values.put("conflict_policy_nas", policy);
        spdm.insertOrUpdate(values, mServer.getUniqueID());
        
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                updateUI(policy);
            }
        });
    }
    /**
     * Applies one NAS state code to the views of the central-control section and the local policy
     * row. It must run on the main thread; every caller posts it there.
     */
    private void updateUI(int policy){
        LinearLayout layoutPasswd = (LinearLayout)mRootView.findViewById(R.id.use_client_in_central_control);
        // When the password layout is not found, the method logs and returns before touching any
        // other view.
        if(layoutPasswd == null){
            DebugLog.log("PreferenceFragment updateUI error");
            return ;
        }
        TextView localConflictPolicyTitle = (TextView)mRootView.findViewById(R.id.Local_conflict_policies_title);
        TextView localConflictPolicyText = (TextView)mRootView.findViewById(R.id.Local_conflict_policies_text);
        TextView centralControlModeText = (TextView)mRootView.findViewById(R.id.central_control_mode_text);
        TextView centralControlSettingText = (TextView)mRootView.findViewById(R.id.central_control_setting_text);
        TextView centralControlConflictPolicy = (TextView)mRootView.findViewById(R.id.central_control_conflict_policies); 
        TextView nasControlMode = (TextView)mRootView.findViewById(R.id.nas_control_mode);
        LinearLayout linearLayoutConflictPolicy = (LinearLayout) mRootView.findViewById(R.id.conflict_policies); 
        Button btnUseClientInCC =(Button)mRootView.findViewById(R.id.btn_use_client_in_central_control);
        // Both button listeners are set again on each call, replacing the earlier ones.
        btnUseClientInCC.setOnClickListener(mUseClientInCCModeButtonOnClickListener);
        Button btnUseCC = (Button)mRootView.findViewById(R.id.btn_use_central_control); 
        btnUseCC.setOnClickListener(mUseCCModeButtonOnClickListener);
        
        // Colours are set the same way on every call, before the state decides which views are
        // enabled.
        localConflictPolicyTitle.setTextColor(mActivity.getResources().getColorStateList(R.color.color_text_primary));
        localConflictPolicyText.setTextColor(mActivity.getResources().getColorStateList(R.color.color_text_secondary));
        centralControlModeText.setTextColor(mActivity.getResources().getColorStateList(R.color.color_text_primary));
        centralControlSettingText.setTextColor(mActivity.getResources().getColorStateList(R.color.color_text_primary));
        centralControlConflictPolicy.setTextColor(mActivity.getResources().getColorStateList(R.color.color_text_primary));
        
        btnUseClientInCC.setTextColor(mActivity.getResources().getColorStateList(R.color.color_text_secondary));
        btnUseCC.setTextColor(mActivity.getResources().getColorStateList(R.color.color_text_secondary));

        // Each case sets every view it manages, so the result does not depend on the state drawn
        // before. A value outside 1 to 4 matches no case and leaves the enabled flags as they
        // were.
        switch(policy) {
        // NAS not in central control mode
        case 1:
            localConflictPolicyTitle.setEnabled(true);
            localConflictPolicyText.setEnabled(true);
            centralControlSettingText.setEnabled(false);
            centralControlModeText.setEnabled(false);
            centralControlModeText.setText(R.string.pref_use_client_conflict_policy_in_central_control_mode_text);
            centralControlConflictPolicy.setEnabled(false);
            centralControlConflictPolicy.setText("");
            nasControlMode.setText(R.string.nas_control_mode_user);
            linearLayoutConflictPolicy.setEnabled(true);
            layoutPasswd.setEnabled(false);
            btnUseClientInCC.setVisibility(View.VISIBLE);
            btnUseClientInCC.setEnabled(false);
            btnUseCC.setVisibility(View.GONE);
            btnUseCC.setEnabled(false);
            break;

        // central control mode with a management password set
        case 2:
            // The local policy is read-only, and the button to use the client policy is enabled;
            // it asks for the password.
            localConflictPolicyTitle.setEnabled(false);
            localConflictPolicyText.setEnabled(false);
            centralControlSettingText.setEnabled(true);
            centralControlModeText.setEnabled(true);
            centralControlModeText.setText(R.string.pref_use_client_conflict_policy_in_central_control_mode_text);
            centralControlConflictPolicy.setEnabled(true);
            centralControlConflictPolicy.setText(getNasConflictPolicySetting());
            nasControlMode.setText(R.string.nas_control_mode_central);
            linearLayoutConflictPolicy.setEnabled(false);
            layoutPasswd.setEnabled(true);
            btnUseClientInCC.setVisibility(View.VISIBLE);
            btnUseClientInCC.setEnabled(true);
            btnUseCC.setVisibility(View.GONE);
            btnUseCC.setEnabled(false);
            break;

        // central control mode, client policy in use
        case 3:
            // The client policy is active, so local editing is on and only the button to return to
            // the central policy is shown.
            localConflictPolicyTitle.setEnabled(true);
            localConflictPolicyText.setEnabled(true);
            centralControlSettingText.setEnabled(true);
            centralControlModeText.setEnabled(true);
            centralControlModeText.setText(R.string.pref_use_central_control_mode_conflict_policy_text);
            centralControlConflictPolicy.setEnabled(true);
            centralControlConflictPolicy.setText(getNasConflictPolicySetting());
            nasControlMode.setText(R.string.nas_control_mode_user);
            linearLayoutConflictPolicy.setEnabled(true);
            layoutPasswd.setEnabled(true);
            btnUseClientInCC.setVisibility(View.GONE);
            btnUseClientInCC.setEnabled(false);
            btnUseCC.setVisibility(View.VISIBLE);
            btnUseCC.setEnabled(true);
            break;

        // central control mode without a management password
        case 4:
            // The hint shows only if this instance has not shown it and the user has not confirmed
            // "do not remind" before. The instance flag is set before the dialog opens, so redraws
            // during this visit do not repeat it.
            boolean needSetPasswdHintDone = mPreferences.getBoolean("hint_need_set_passwd", false);
            if (!mDialogEverShowForPOLICY_CENTRAL_CONTROL_NO_SET_PASSWD && !needSetPasswdHintDone) {
                mDialogEverShowForPOLICY_CENTRAL_CONTROL_NO_SET_PASSWD = true;
                
                Context appContext = mActivity.getApplicationContext();
                // One-element array that lets the checkbox listener pass its state to the confirm
                // listener. Both are anonymous classes, and these can only capture final locals.
                final boolean[] isRememberSelect = new boolean[1];
                QBU_DialogManagerV2.showMultiItemDialogByHandler(appContext
                        , "["+appContext.getString(R.string.appName)+ "] "
                        , appContext.getString(R.string.should_enable_password_on_nas)
                        ,appContext.getString(R.string.should_enable_password_on_nas_path)
                        , null
                        , null
                        , true
                        , false
                        , appContext.getString(R.string.qbu_next_time_not_to_remind)
                        , new CompoundButton.OnCheckedChangeListener(){

                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(isChecked){
                                                isRememberSelect[0] = true;
                                            }else{
                                                isRememberSelect[0] = false;
                                            }
                                            
                                            
                                        }
                        }
                    , new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            QBU_DialogMgr.getInstance().closeDialog();
                            // Saves the checkbox state on confirm. True suppresses the hint in
                            // later instances; false lets it show again next time.
                            mPreferences.edit().putBoolean("hint_need_set_passwd", isRememberSelect[0]).commit();
                            
                        }
        
                    }, true, appContext.getString(R.string.confirm)
                    , null
                    ,3);
            }
            // Same as state 2, except the button to use the client policy stays disabled, since
            // there is no password to check.
            localConflictPolicyTitle.setEnabled(false);
            localConflictPolicyText.setEnabled(false);
            centralControlSettingText.setEnabled(true);
            centralControlModeText.setEnabled(false);
            centralControlModeText.setText(R.string.pref_use_client_conflict_policy_in_central_control_mode_text);
            centralControlConflictPolicy.setEnabled(true);
            centralControlConflictPolicy.setText(getNasConflictPolicySetting());
            nasControlMode.setText(R.string.nas_control_mode_central);
            linearLayoutConflictPolicy.setEnabled(false);
            layoutPasswd.setEnabled(true);
            btnUseClientInCC.setVisibility(View.VISIBLE);
            btnUseClientInCC.setEnabled(false);
            btnUseCC.setVisibility(View.GONE);
            btnUseCC.setEnabled(false);
            break;
        }
       
        // The local policy block is visible only for a NAS setting whose isPrivilege is "1", and
        // no setting hides it. Any exception here, such as from a null isPrivilege, is logged and
        // the block keeps its visibility.
        try {
            if (mPolicyItem != null && mPolicyItem.isPrivilege.equals("1")) {
                ((LinearLayout) mRootView.findViewById(R.id.linearlayout_conflict_policy))
                        .setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) mRootView.findViewById(R.id.linearlayout_conflict_policy))
                .setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
    
    /**
     * Shows the dialog entry at the given index. An index outside the string array is ignored, and
     * a null view is skipped, so the label keeps its text.
     */
    private void setConflictPolicy(TextView tvPolicy, int selectPolicy) {
        String [] policyItem = getResources().getStringArray(
                R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization);
        if(selectPolicy < 0 || selectPolicy >= policyItem.length) return;
        
        if (tvPolicy != null) tvPolicy.setText(policyItem[selectPolicy]);
    }
    
    /**
     * Turns the NAS's stored code string into the matching dialog entry name. No setting, no code,
     * or a code absent from mOptionOrder each give entry 0. For example, a code "3" equal to
     * mOptionOrder[1] gives the second name.
     */
    private String getNasConflictPolicySetting(){
        String localName = null;
        String [] policyItem = mActivity.getResources().getStringArray(
                R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization);
        
        int prevSelected = 0;
        if(mPolicyItem != null && mPolicyItem.nasConflicPolicy != null){
            for(int i=0;i<PreferenceDefineValue.mOptionOrder.length;i++){
                if(PreferenceDefineValue.mOptionOrder[i] ==  Integer.valueOf(mPolicyItem.nasConflicPolicy)){
                    prevSelected = i;
                    break;
                }
            }
        }
        
        localName = policyItem[prevSelected];
        
        return localName;
    }
    
    /**
     * Called from worker threads, so the dialog is built on the main thread. A new EditText each
     * time means the positive listener reads the field of the dialog shown last. The target is
     * saved in mIsSetClientPolicyInCentralControl for that listener too.
     */
    private void showInputPassWdDialog(final boolean enable){
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                mEditText = new EditText(mActivity);
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mIsSetClientPolicyInCentralControl = enable;
                QBU_DialogManagerV2.showEditTextDialog(mActivity, 
                        mActivity.getString(R.string.pref_dialog_management_password_title), 
                        mActivity.getString(R.string.pref_dialog_management_password_text), 
                        mEditText, 
                        "", 
                        mActivity.getString(R.string.ok), 
                        mActivity.getString(R.string.cancel), 
                        mPassWdPositiveBtnClickListener, 
                        null);
            }
        });
    }
    
        /**
         * Waiting dialog that neither a touch outside nor the back key can cancel.
         */
        private void showWaitingDialog() {
            showProgressDialog(true,false,false,null);
        }
        private void hideWaitingDialog() {
            showProgressDialog(false,false,true,null);
        }
        /**
         * Callable from any thread, since all dialog work is posted to the main thread. Showing
         * dismisses a dialog already on screen before opening a new one, so repeated shows leave a
         * single dialog. Hiding with no dialog does nothing, and the whole call does nothing
         * before init has set mActivity.
         */
        private void showProgressDialog(final boolean isShow, final boolean cancelableByTouchOutside, final boolean cancelableByKeyBack, final DialogInterface.OnDismissListener listener) {
            if(mActivity == null) return ;
            mActivity.runOnUiThread(new Runnable(){
                public void run(){
                        if(isShow) {
                            if(mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                                mDialog = null;
                            }
                            if(mDialog == null) {
                                mDialog =QBU_DialogManagerV2.showTransparentDialog(mActivity, cancelableByTouchOutside, cancelableByKeyBack, "");
                                mDialog.setOnDismissListener(listener);
                            }
                        } else {
                            if(mDialog != null){
                                mDialog.dismiss();
                                mDialog = null;
                            }
                        }
                    }
                });
        }
        /**
         * Switches the NAS between the client and the central policy. When a management password
         * is set, the worker only opens the password dialog, and the switch finishes in
         * mPassWdPositiveBtnClickListener. Otherwise it switches at once and, on success, queues a
         * reload through mHandler; on failure it shows an error toast.
         */
        private void setClientPolicyInCentralControl(final boolean enable) {
            if(mServer == null){
                setConflictPolicySetting(1);
                return ;
            }else{
                if(mThreadSet == null || !mThreadSet.isAlive()){
                    mThreadSet = new Thread(new Runnable(){
                        public void run() {
                            showWaitingDialog();
                            SyncFileConflictPolicy sp = SyncFileConflictPolicy.getInstance(mActivity);
                            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, new QBW_CommandResultController());
                            if(sp.getIsSetCentralControlPasswd(session)){
                                showInputPassWdDialog(enable);
                            }else{
                                boolean result = sp.setClientPolicyInCentralControl(session,enable);
                                if(result){
                                    // Message.obtain binds the message to mHandler. After 1000 ms,
                                    // loadConflictPolicySetting runs on the handler's thread.
                                    Message msg = Message.obtain(mHandler, MESSAGE_LOAD_CONFLICT);
                                    mHandler.sendMessageDelayed(msg, 1000);
                                }else{
                                    showToast(mActivity.getString(R.string.error_occurred));
                                }
                            }
                            // Closes the waiting dialog in both branches; in the password branch
                            // the password dialog stays open.
                            hideWaitingDialog();
                        }
                    });
                    mThreadSet.start();
                }
            }
        }
        /**
         * Posts a long toast to the main thread, so the switch workers can report results from
         * their own threads.
         */
        private void showToast(final String toastMsg) {
            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(mActivity, toastMsg, Toast.LENGTH_LONG).show();
                }
          });
        }
    }
