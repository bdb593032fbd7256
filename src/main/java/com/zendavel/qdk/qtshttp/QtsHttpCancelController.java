/*
 * Tracks cancellation of one HTTP request through either a Future registered via setObject or a
 * command-result controller. When a Future is set, setCancel and isCancelled act on it; otherwise
 * they use the controller and a local flag. reset clears the Future and flag and resets the
 * controller, so the instance can be reused.
 */
package com.zendavel.qdk.qtshttp;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

import java.util.concurrent.Future;

public class QtsHttpCancelController {
    private QBW_CommandResultController commandResultController;
    private boolean mCancel;
    private Future mFuture;

    public QtsHttpCancelController() {
        commandResultController = new QBW_CommandResultController();
        mCancel = false;
        mFuture = null;
    }
    public void reset() {
        mCancel = false;
        mFuture = null;
        commandResultController.reset();
    }

    /**
     * Objects of other types are ignored. A registered Future takes precedence over the
     * controller.
     */
    public void setObject(Object object) {
        if( object instanceof Future ) {
            mFuture = (Future) object;
        }
        else if( object instanceof QBW_CommandResultController) {
            commandResultController = (QBW_CommandResultController) object;
        }
    }

    public QBW_CommandResultController getCommandResultController()
    {
        return commandResultController;
    }

    /**
     * A Future is cancelled with interruption only if it is not yet done, so a finished request
     * leaves the flag unset.
     */
    public void setCancel() {
        if(mFuture!=null) {
            if(!mFuture.isDone()) {
                mFuture.cancel(true);
                mCancel = true;
            }
        }
        else {
            mCancel = true;
            if(commandResultController!=null) {
                commandResultController.cancel();
            }
        }
    }
    public boolean isCancelled() {
        if(mFuture!=null) {
            return mFuture.isCancelled();
        }
        else if(commandResultController!=null) {
            return commandResultController.isCancelled();
        }
        else {
            return mCancel;
        }
    }
    /**
     * Returns true only once a Future has been registered with setObject.
     */
    public boolean isCanCancel() {
        if(mFuture!=null) {
            return true;
        }
        return false;
    }
}
