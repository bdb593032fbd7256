package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsync.controller.ZipController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Tracks a compress job on the NAS by pid, polls its status and draws itself through its own item
 * drawer.
 */
public class BackgroundZipTask extends BackgroundTaskBase {

	private String from = "";
	private String to = "";
	private ArrayList<String> files = null;
	private BackgroundZipTaskItemDrawer mDrawer = null;
	
	public BackgroundZipTask(Builder builder){
		super(builder.session, builder.pid, builder.startTime);
		this.from = builder.from;
		this.to = builder.to;
		this.files = builder.files;
        // The drawer keeps a reference back to this task and reads its fields each time it draws.
        this.mDrawer = new BackgroundZipTaskItemDrawer(this);
	}
	
    public String getFrom()
    {
        return this.from;
    }
    public String getTo()
    {
        return this.to;
    }

    public ArrayList<String> getFiles()
    {
        return this.files;
    }

	@Override
	public void queryStatus() {
		// If any required field is missing, no server call is made and the previous state is kept.
		if(this.checkPrecondition() == false){
			DebugLog.log("~NO!!!");
			return;
		}
		
		this.state = ZipController.getCompressStatus(this.session, String.valueOf(this.pid));
	}
	
	@Override
	public void cancel() {
		ZipController.cancelCompressTask(this.session, String.valueOf(this.pid));
	}

    @Override
    public BackgroundTaskItemDrawer getItemDrawer()
    {
        return this.mDrawer;
    }

    public boolean hasCompleted()
    {
        // Status 1 counts as completed. Every other status is treated as not completed.
        return this.state.getStatus() == 1;
    }

    //
    // private method
    //
	private boolean checkPrecondition(){
		boolean precondition = true;
		
		// do/while(false) lets each check break out at the first field that fails.
		do {
			if(this.session == null){
				precondition = false;
				break;
			}

			if(this.pid < 0){
				precondition = false;
				break;
			}

			if(this.from.isEmpty()){
				precondition = false;
				break;
			}

			if(this.to.isEmpty()){
				precondition = false;
				break;
			}

            if(this.files == null) {
                precondition = false;
                break;
            }
            if(this.files.size() == 0) {
                precondition = false;
                break;
			}

            if(this.startTime.isEmpty()){
				precondition = false;
				break;
			}
		} while(false);

		return precondition;
	}
	//
	// Builder class
	//
	public static class Builder {

		private QCL_Session session = null;
		/**
		 * Defaults to -1, which fails the pid < 0 check until setPid is given a non-negative
		 * value.
		 */
		private int pid = -1;
		private String from = "";
		private String to = "";
		private ArrayList<String> files = null;
		private String startTime = "";
		
		public Builder(){
			
		}

		public Builder setSession(QCL_Session session){
			// The builder keeps a QCL_Session built from the argument, not the caller's instance.
			this.session = new QCL_Session(session);
			return this;
		}
		
		public Builder setPid(int pid){
			this.pid = pid;
			return this;
		}
		
		public Builder setSource(String from){
			this.from = from;
			return this;
		}
		
		public Builder setDestination(String to){
			this.to = to;
			return this;
		}
		
		public Builder setStartTime(String startTime){
			this.startTime = startTime;
			return this;
		}

        /**
         * Replaces any earlier list instead of appending to it. The built task shares this list,
         * so calling this again after build() also changes the task's files.
         */
        public Builder setFileList(ArrayList<String> files){
            if(this.files == null){
                this.files = new ArrayList<String>();
            }else{
                this.files.clear();
            }
            
            this.files.addAll(files);
            return this;
        }

		public BackgroundZipTask build() {
			return new BackgroundZipTask(this);
		}
	}

}
