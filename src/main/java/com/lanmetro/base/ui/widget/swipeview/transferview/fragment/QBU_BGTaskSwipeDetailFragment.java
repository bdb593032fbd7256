/*
 * Abstract fragment that shows background transfer tasks as grouped, swipeable rows. init must
 * succeed before rows are added, because it builds the child layout config that every
 * addGroupParent overload passes to the base; otherwise that config is null. The add and update
 * methods build or change QBU_TransferTaskData items stored by the base class, and status codes
 * become status objects through OnAcquireUIStatusItem, which subclasses may override. On bind, the
 * main holder shows text, progress and status through callbacks this class implements, and the
 * right holder picks a button state from the same status. Permission checks go through
 * EasyPermissions to a QBU_DynamicPermission kept in a field.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.fragment;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_ViewHolder_Interface;
import com.lanmetro.base.ui.widget.swipeview.R;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStringHelper;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferGroupData;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferTaskData;
import com.lanmetro.base.ui.widget.swipeview.transferview.viewholder.QBU_TransferItemRightHolder;
import com.lanmetro.base.ui.widget.swipeview.transferview.viewholder.QBU_TransferListItemMainHolder;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

abstract public class QBU_BGTaskSwipeDetailFragment extends QBU_BaseBGTask_SwipeDetailFragment implements QBU_BaseBGTask_SwipeDetailFragment.OnTransferStatusChangeCallback, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks{
    /**
     * Built in init and shared by every group added through the name-based overloads.
     */
    private BG_Task_SwipeView_Config defaultTransferChildConfig = null;
    /**
     * Replaced on each checkPermission call with a non-null callback, so results reach only the
     * latest checker.
     */
    private QBU_DynamicPermission mPermissionChecker = null;

    @Override
    protected boolean init(ViewGroup parentView) {
        // Stops before touching layouts if the base setup failed, and the caller sees false.
        if(!super.init(parentView)) return false; //Abort fail initialize.

        //Config group header layout.
        QBU_HolderLayoutPair headerGroupHolderLayoutPair = new QBU_HolderLayoutPair(QBU_TransferListGroupHeaderHolder.class, R.layout.qbu_widget_bg_task_header);

        defaultTransferChildConfig = new BG_Task_SwipeView_Config( new QBU_HolderLayoutPair(QBU_SwipeMainHolderWrapper.class, R.layout.qbu_transfer_list_item_main),
                                                                       new QBU_HolderLayoutPair(QBU_SwipeRightHolderWrapper.class, R.layout.qbu_transfer_list_item_right));

        // Only the header layout is registered here; child layouts go per group through
        // defaultTransferChildConfig.
        setGroupHeaderLayout(headerGroupHolderLayoutPair);
        return true;
    }

    //Add group parent to swipe view.
    public  long    addGroupParent( String name ){
        // Each overload wraps the name in a new QBU_TransferGroupData with the default child
        // config. The id-taking forms forward the given id, and the two-argument form always
        // passes true.
        return addGroupParent(new QBU_TransferGroupData(name), false, defaultTransferChildConfig );
    }
    public  long    addGroupParent( String name , long groupId){
        return addGroupParent(new QBU_TransferGroupData(name),groupId, true, defaultTransferChildConfig);
    }
    public  long    addGroupParent( String name , long groupId,boolean isNewGroup){
        return addGroupParent(new QBU_TransferGroupData(name),groupId, isNewGroup, defaultTransferChildConfig);
    }

    public  long    addGroupChild(  long groupId,
                                    String tittle,
                                    String startDate,
                                    String targetNas,
                                    String path,
                                    int    statusCode,
                                    int    progress,
                                    Object attachedData
    ){
        // progress is ignored here: the item gets a null speed summary, so no progress or sizes
        // show until an update supplies one. The status object is derived from statusCode at once.
        return addGroupChild(groupId,new QBU_TransferTaskData(tittle,startDate,targetNas,path,statusCode,
                             OnAcquireUIStatusItem(statusCode,attachedData),
                                                              null,
                                                              attachedData));
    }

    public  long    addGroupChild(  long childId,long groupId,
                                    String tittle,
                                    String startDate,
                                    String targetNas,
                                    String path,
                                    int    statusCode,
                                    int    progress,
                                    long   currentSize,
                                    long   totalSize,
                                    float  averageSpeed,
                                    Object attachedData
    ){
        // The status is derived from the code, and sizes, speed and progress are packed into a new
        // summary.
        return addGroupChild(childId,groupId,new QBU_TransferTaskData(tittle,startDate,targetNas,path,
                             statusCode,OnAcquireUIStatusItem(statusCode,attachedData),
                             new QBU_TransferTaskData.TransferSpeedSummary(currentSize,totalSize,averageSpeed,progress),
                                                                  attachedData));
    }

    public  long    addGroupChild(  long childId,long groupId,
                                    String tittle,
                                    String startDate,
                                    String targetNas,
                                    String path,
                                    int    statusCode,
                                    QBU_BGTaskStatus   customStatus,
                                    int    progress,
                                    long   currentSize,
                                    long   totalSize,
                                    float  averageSpeed,
                                    boolean showInfoMenu,
                                    Object attachedData
    ){
        // Uses customStatus as given, skipping OnAcquireUIStatusItem, and sets showInfoMenu for
        // the right holder.
        return addGroupChild(childId,groupId,new QBU_TransferTaskData(tittle,startDate,targetNas,path,
                             statusCode,customStatus,
                             new QBU_TransferTaskData.TransferSpeedSummary(currentSize,totalSize,averageSpeed,progress),
                             showInfoMenu, attachedData));
    }

    public  long    updateGroupChild(long groupId,long childId,String tittle,String startDate,
                                     String targetNas,String path,int statusCode,QBU_BGTaskStatus status,
                                     int progress,long currentSize,long totalSize,
                                     float averageSpeed,Object attached ){
        // Overwrites the stored item in place. Returns childId on success, or -1 if no item is
        // found, the item is another type, or the lookup throws. No redraw is requested here,
        // unlike in updateGroupTitle, so the change shows on the next bind.
        try {
            Object data = getGroupChildData(groupId,childId);
            if( data instanceof QBU_TransferTaskData) {
                QBU_TransferTaskData resultData = (QBU_TransferTaskData)data;
                resultData.tittle   = tittle;
                resultData.startDate= startDate;
                resultData.targetNas= targetNas;
                resultData.path     = path;
                resultData.statusCode     = statusCode;
                // Stored as passed and not derived from statusCode; the caller keeps the pair
                // consistent.
                resultData.status = status;
                resultData.transferSpeedSummary = new QBU_TransferTaskData.TransferSpeedSummary( currentSize,
                                                                                                 totalSize,
                                                                                                 averageSpeed,
                                                                                                 progress);
                resultData.attached = attached;
                return childId;
            }
        }catch ( Exception ex ){
        }
        return -1;
    }

    public  long    updateGroupChild(long groupId, long childId,
                                     int    statusCode,Object attachedData
    ){
        try {
            Object data = getGroupChildData(groupId,childId);
            if( data instanceof QBU_TransferTaskData) {
                QBU_TransferTaskData resultData = (QBU_TransferTaskData)data;
                // A null attachedData keeps the existing object, which is how the status-only
                // overload below leaves it untouched.
                if( attachedData!=null )
                    resultData.attached = attachedData;

                // The status object is rebuilt only when the code changes: 3 to 1 rebuilds it,
                // while 3 to 3 keeps the current one. It is built from the attached object after
                // the update above.
                if( statusCode != resultData.statusCode) {
                    resultData.statusCode = statusCode;
                    resultData.status = OnAcquireUIStatusItem(statusCode, resultData.attached);
                }

                return childId;
            }
        }catch ( Exception ex ){
        }

        return -1;

    }

    public  long    updateGroupChild(long groupId, long childId,
                                     int    statusCode
    ){
        // Passing null keeps the current attached object.
        return updateGroupChild(groupId,childId,statusCode,null);
    }

    public  int updateGroupChild( int  groupId,int childId,
                                  int    statusCode,
                                  int    progress,
                                  long   currentSize,
                                  long   totalSize,
                                  float  averageSpeed
    ){
        // Same status handling as above; in addition the speed summary is always replaced and the
        // attached object is left untouched.
        try {
            Object data = getGroupChildData(groupId,childId);
            if( data instanceof QBU_TransferTaskData) {
                QBU_TransferTaskData resultData = (QBU_TransferTaskData)data;
               
                if( statusCode != resultData.statusCode) {
                    resultData.statusCode     = statusCode;
                    resultData.status = OnAcquireUIStatusItem(statusCode,resultData.attached);
                }

                resultData.transferSpeedSummary = new QBU_TransferTaskData.TransferSpeedSummary( currentSize,
                                                                                                 totalSize,
                                                                                                 averageSpeed,
                                                                                                 progress);
                return childId;
            }
        }catch ( Exception ex ){
        }
        return -1;
    }

    public void updateGroupTitle(String tittle, long groupId) {
        try {
            Object data = getGroupParentData(groupId);
            if (data instanceof QBU_TransferGroupData) {
                QBU_TransferGroupData resultData = (QBU_TransferGroupData) data;

                resultData.tittle = tittle;

                // The only update here that requests a redraw itself.
                notifyItemChanged(groupId,true);
            }
        }catch (Exception ex){
        }
    }

    //Override by sub class.
    protected QBU_BGTaskStatus OnAcquireUIStatusItem(int statusCode, Object attached) {
        // Default mapping from code to status object. Every add and update path that derives a
        // status goes through here.
        return QBU_BGTaskStringHelper.getTaskStatusByStatusCode(statusCode);
    }

    //Override function
    @Override
    public final QBU_BGTaskStatus OnCreateNewStatusItem(int statusCode,Object attachedData) {
        // Bridges the holder callback to the overridable mapping; being final, subclasses change
        // it only by overriding OnAcquireUIStatusItem.
        return OnAcquireUIStatusItem(statusCode, attachedData);
    }

    //Implement : Check Should Recreate Status Item?
    @Override
    final public Boolean OnCheckStatusItemFreshness(int statusCode, QBU_BGTaskStatus currentStatus, Object attachedData) {
        // The default checkShouldRecreateStatusItem returns false, so at bind the main holder
        // keeps the stored status object.
        return checkShouldRecreateStatusItem(statusCode, currentStatus, attachedData);
    }


    // Dynamic Permission check point.
    public void checkPermission(QBU_DynamicPermissionCallback callBack , int... permissions ){
        // A null callback skips the check entirely, and no result is delivered.
        if( callBack != null ) {
            mPermissionChecker = new QBU_DynamicPermission(this, callBack);
            // The varargs are copied into a boxed list for the checker's checkPermission call.
            ArrayList<Integer> permissionList = new ArrayList<Integer>( permissions.length );
            for( int i=0 ; i<permissions.length ; i++ ){
                permissionList.add(permissions[i]);
            }
            mPermissionChecker.checkPermission(permissionList);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Base handling runs first; then EasyPermissions hands the result to the current checker,
        // if any.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( mPermissionChecker != null ) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mPermissionChecker);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if( mPermissionChecker != null ) {
            // Denials are forwarded to the checker.
            mPermissionChecker.onPermissionsDenied(requestCode,perms);
        }
    }

    /**
     * Empty, so grants are not acted on in this class.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    //.** Inherence Class Should Override Methods
    //Check shall recreate Status Item.
    protected boolean checkShouldRecreateStatusItem(int statusCode, QBU_BGTaskStatus currentStatus,Object attachedData) {
        // Never recreates by default. Subclasses return true when the stored status object is
        // stale for the code or the attached data.
        return false;
    }
    //.**

    //.** Sub View Holders

    //QBU_TransferListGroupHeaderHolder
    static public class QBU_TransferListGroupHeaderHolder extends RecyclerView.ViewHolder implements QBU_ViewHolder_Interface {
        /**
         * Found in the header layout and set from the group title in extraDataBind.
         */
        public TextView mTittleText = null;
        public QBU_TransferListGroupHeaderHolder(View itemView) {
            super(itemView);

            mTittleText= itemView.findViewById(R.id.qbu_widget_bg_task_header_textview);
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View newLayout) {
            // Returns null, so no holder is created from a new layout.
            return null;
        }

        @Override
        public void extraDataBind(Object data) {
            // Other data types leave the previous text in place.
            if( data instanceof  QBU_TransferGroupData) {
                QBU_TransferGroupData groupData = (QBU_TransferGroupData)data;
                mTittleText.setText(groupData.tittle);
            }
        }
    }

    //QBU_SwipeMainHolderWrapper.
    static public class QBU_SwipeMainHolderWrapper extends  QBU_TransferListItemMainHolder implements TransferItemImageLoadingInterface, TransferStatusInterface  {
        /**
         * Supplies status freshness, status creation, and status text and colour overrides; it is
         * read on every bind.
         */
        private OnTransferStatusChangeCallback mTransferStatusChangeCallback = null;
        private OnImageLoadingListener mImageLoadingListener = null;

        public QBU_SwipeMainHolderWrapper(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object data) {
            // The base bind runs first, then the fields are filled from the item.
            super.extraDataBind(data);

            if( data instanceof  QBU_TransferTaskData){
                QBU_TransferTaskData dataItem = (QBU_TransferTaskData)data;

                this.setFileName(dataItem.tittle );
                this.setPath(    dataItem.path   );
                this.setNasName( dataItem.targetNas );
                this.setTextStartTime( dataItem.startDate );

                //Update status.
                if( mTransferStatusChangeCallback.OnCheckStatusItemFreshness(dataItem.statusCode,dataItem.status,dataItem.attached) ){
                    // Replaces the status on the shared item, so the right holder bound to the
                    // same item later sees the new object too.
                    dataItem.status = mTransferStatusChangeCallback.OnCreateNewStatusItem(dataItem.statusCode,dataItem.attached);
                }

                // Without a status, the progress, icon and status text keep whatever was set
                // before.
                if (dataItem.status != null) {
                    int status = dataItem.status.status;
                    int action = dataItem.status.action;

                    //Update transfer information.
                    if( dataItem.transferSpeedSummary!= null) {
                        // Progress is set only when a summary exists; showProgress below decides
                        // whether it is visible.
                        this.setProgress(   dataItem.transferSpeedSummary.progress );
                        updateTransferStatusSummary(action, status, dataItem.transferSpeedSummary);
                    }

                    //Progress Bar: only shown while transferring (status 3).
                    switch (status) {
                        // Each listed code hides the bar, the same as default does; only 3 shows
                        // it.
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 10:
                        case 21:
                        case 22:
                        case 23:
                        case 28:
                            this.showProgress(false);
                            break;

                        case 3:
                            this.showProgress(true);
                            break;

                        default:
                            this.showProgress(false);
                            break;
                    }

                    //Icon more.
                    if (status == 22 || status == 24) {
                        // Hidden for statuses 22 and 24, shown otherwise.
                        this.showIconMore(false);
                    }else{
                        this.showIconMore(true);
                    }

                    // The helper text and colour resource are defaults, and the callback may
                    // replace each one given the code, status and item.
                    String status_content = QBU_BGTaskStringHelper.getStatusStringByTaskStatus(dataItem.status, itemView.getContext());
                    int status_color = QBU_BGTaskStringHelper.getStatusColorByStatus(dataItem.status);
                    if( mTransferStatusChangeCallback != null ) {
                        status_content = mTransferStatusChangeCallback.OnAcquireStatusString(status_content, dataItem.statusCode,dataItem.status, dataItem);
                        status_color = mTransferStatusChangeCallback.OnAcquireStatusColor(status_color, dataItem.statusCode, dataItem.status);
                    }
                    int color = 0;
                    // A zero colour resource skips the lookup, so setTextStatusColor receives 0.
                    if( status_color != 0 ) {
                        color = this.itemView.getContext().getResources().getColor(status_color);
                    }
                    this.setTextStatus(status_content);
                    this.setTextStatusColor( color );
                }

                if( mImageLoadingListener != null ){
                    // Lets the owner load the main icon for the attached data on each bind.
                    mImageLoadingListener.onImageLoadingRequest(iconMain,dataItem.attached);
                }
            }
        }

        private void updateTransferStatusSummary(int action,int status,QBU_TransferTaskData.TransferSpeedSummary summary) {
            // The summary is shown only when status is 3, the action is not one of the listed
            // ones, and at least one of current size, total or speed is non-zero. For example, 0,
            // 0, 0 hides it, while current 1048576 with total 0 shows it.
            if (status == 3) {
                //TRANSFERRING; background actions show no summary.
                if(action == 6 ||
                   action == 9 ||
                   action == 7 ||
                   action == 10 ||
                   action == 11)
                {
                    this.showTransferSummary(false);
                }else
                {
                    if( summary.currentSize ==0 &&
                        summary.averageSpeed == 0 &&
                        summary.totalSize == 0 ) {
                        this.showTransferSummary(false);
                    }else {
                        this.setTextTransferedSize(QCL_FileSizeConvert.convertToStringRepresentation(itemView.getContext(), summary.currentSize));
                        this.setTextTotalSize(QCL_FileSizeConvert.convertToStringRepresentation(itemView.getContext(), summary.totalSize));
                        // Speed is truncated to long before formatting, so 1536.9 formats as 1536,
                        // inside parentheses with a /s suffix.
                        this.setAverageSpeed("(" + QCL_FileSizeConvert.convertToStringRepresentation(itemView.getContext(), (long) summary.averageSpeed) + "/s)");
                        this.showTransferSummary(true);
                    }
                }
            } else { //NOT TRANSFERRING
                this.showTransferSummary(false);
            }

        }
        //Preset Listener Setting
        @Override
        public void setOnImageLoadingListener(OnImageLoadingListener listener) {
            mImageLoadingListener = listener;
        }

        @Override
        public void setOnTransferStatusInfoCallback(OnTransferStatusChangeCallback callback) {
            mTransferStatusChangeCallback = callback;
        }

        @Override
        public void onClick(View view) {
            // Without a parent swipe view, the click is ignored.
            if( mParentSwipeView != null ) {
                // A tap on a closed row reports action 7 with the attached object; a tap on an
                // open row only closes it, without any notice.
                if (!mParentSwipeView.isSwipeViewOpened()) {
                    if( transferActionNotifyListener != null && data instanceof  QBU_TransferTaskData ) {
                        transferActionNotifyListener.actionExecuted(
                                7,
                                ((QBU_TransferTaskData) data).attached);
                    }
                }else{
                    mParentSwipeView.smoothCloseSwipeView();
                }
            }
        }
    }
    //QBU_SwipeRightHolderWrapper.
    static public class QBU_SwipeRightHolderWrapper extends QBU_TransferItemRightHolder {

        public QBU_SwipeRightHolderWrapper(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object data) {
            // The base bind runs before the status-driven button state.
            super.extraDataBind(data);

            if( data instanceof  QBU_TransferTaskData){
                QBU_TransferTaskData dataItem = (QBU_TransferTaskData)data;

                if (dataItem.status != null) {
                    int status = dataItem.status.status;
                    int action = dataItem.status.action;

                    //Counting files for transferring.
                    if( action == 8 ){
                        // Returns before showInfoMenu and the status switch, so the info menu
                        // keeps its previous state.
                        showLoadingStatus();
                        return;
                    }

                    this.showInfoMenu(dataItem.showInfoMenu);

                    // Each listed status maps to one button state; unlisted statuses fall to a
                    // failure state chosen by action.
                    switch (status) {
                        case 2:
                            this.showWaitingStatus();
                            break;

                        case 3:
                            // Uses the same action set that the main holder uses to hide the
                            // transfer summary.
                            if(action == 6 || action == 9 ||
                               action == 7 || action == 10 ||
                               action == 11)
                                this.showBackgroundTransferringStatus();
                            else
                                this.showTransferringStatus();
                            break;

                        case 1:
                            this.showSuccessStatus();
                            break;

                        case 4:
                            this.showTransferSkippedStatus();
                            break;

                        case 15:
                            this.showTransferFailedUnableToRetryStatus();
                            break;
                        case 24:
                            this.showDefaultButtonStatus();
                            break;

                        case 10:
                        case 28:
                            this.showTransferFailedWifiOnlyStatus();
                            break;

                        case 5:
                            this.showTransferStoppedStatus();
                            break;

                        case 21:
                        case 22:
                            this.showLoadingStatus();
                            break;
                        default:
                            // Adds actions 12 and 13 to the set checked in the status 3 case.
                            if(action == 6 ||
                               action == 9 ||
                               action == 7 ||
                               action == 10 ||
                               action == 11 ||
                               action == 12 ||
                        action == 13)
                                this.showBackgroundTransferFailedStatus();
                            else
                                this.showTransferFailedStatus();
                            break;

                    }
                }
            }
        }

        @Override
        protected void notifyCommand(int commandId ){
            // An immediate notice is sent first, then a delayed one for the same command.
            if( transferActionNotifyListener != null && data instanceof  QBU_TransferTaskData){
                transferActionNotifyListener.actionExecuted(commandId, ((QBU_TransferTaskData) data).attached);
            }
            // Cancels any pending delayed notice from an earlier command, so commands issued
            // within 125 ms of each other deliver only the last delayed notice. The Handler is
            // created on first use on the calling thread's looper.
            if( this.nofityActionCommandDelay != null ){
                this.nofityActionCommandDelay.removeCallbacksAndMessages(null);
            }else{
                this.nofityActionCommandDelay = new Handler();
            }
            final Object commandData = data;
            this.nofityActionCommandDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // data is captured when the command is issued, so a rebind within 125 ms does
                    // not change the attached object the notice carries.
                    if( transferActionNotifyListener != null && commandData instanceof  QBU_TransferTaskData){
                        // Reads transferActionNotifyListener when it runs, so a listener cleared
                        // during the delay suppresses the notice.
                        transferActionNotifyListener.actionDelayExecuted(commandId, ((QBU_TransferTaskData) commandData).attached);
                    }
                }
            },125L );
        }
    }

    //.**
}
