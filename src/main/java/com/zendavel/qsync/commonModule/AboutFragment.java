/*
 * Customises the shared about page for this app. For the fragment's lifetime it registers a
 * callback with SyncFileManager, and when the connection display changes that callback acquires a
 * session for the activity's current server and pushes the account into the drawer. init hides the
 * disclaimer, company text and logo when the app package name matches either of two listed names,
 * enables a fixed set of about items, and makes the version label clickable. Customer-portal
 * requests go to SyncUtils, together with the hosting activity when it implements
 * QBU_INASDetailInfo. The tutorial comes from an activity class and the software update from a
 * fragment, the other hook of each pair returning null.
 */
package com.zendavel.qsync.commonModule;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.nasfilelist.INotifyToFragCallback;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.about.QBU_AboutFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;

public class AboutFragment extends QBU_AboutFragment {

	/**
	 * Returns without action when there is no server. The drawer is updated only with a session
	 * whose sid is non-empty; a null session or an empty sid leaves the drawer as it is.
	 */
	private INotifyToFragCallback mNotifyToFragCallback = new INotifyToFragCallback() {
		@Override
		public void onDrawerDisplayConnectChanged() {
			FragmentActivity owner = getActivity();
			if (owner != null && owner instanceof IDrawerSetInfo) {
                QCL_Server qclServer = ((IServer) owner).getServer();
                if(qclServer == null) {
                	return;
                } else {
                    QBW_CommandResultController resultController = new QBW_CommandResultController();
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(qclServer, resultController);
                    if (session != null && !session.getSid().isEmpty())	{
                    	((IDrawerSetInfo)owner).setServerAccount(session);
                    }
                }
			}
		}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Paired with the null registration in onDestroy so SyncFileManager stops calling into
        // this fragment once it is gone.
        SyncFileManager.getInstance(getActivity()).setNotifyToFragCallback(mNotifyToFragCallback);
	}

	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy(), while getActivity() still returns the host used to
		// look up the manager.
		SyncFileManager.getInstance(getActivity()).setNotifyToFragCallback(null);
		super.onDestroy();
	}

	@Override
	protected Class<?> getTutorialClass() {
		return Tutorial.class;
	}

	@Override
	protected Fragment getTutorialFragment() {
		return null;
	}

	@Override
	protected int getLogoId() {
		return R.drawable.ic_about_qsync;
	}

	@Override
	protected Fragment getSoftwareUpdateFragment() {
		return new SoftwareUpdateFragment();
	}

	@Override
	protected Class<?> getSoftwareUpdateClass() {
		return null;
	}

	@Override
	public String getRequirementFileName() {
		
		// The base helper resolves the country- and language-specific path for this file name.
		return this.getFullPathWithCountryLanguage("requirement.html");
	}

	@Override
	protected boolean init(ViewGroup v) {

		super.init(v);

		try {
			// Any exception here, such as a missing view, is caught and printed, so init still
			// returns true.
			if(QCL_HelperUtil.getVlinkAppPackageName(getActivity()).equalsIgnoreCase("com.fujitsu.fujitsumanager") ||
					QCL_HelperUtil.getVlinkAppPackageName(getActivity()).equalsIgnoreCase("com.mynasapp.genericqmanager")){
				v.findViewById(R.id.qbu_IDTV_DISCLAIMER).setVisibility(View.GONE);
				v.findViewById(R.id.qbu_IDTV_ABOUT_QNAP).setVisibility(View.GONE);
				v.findViewById(R.id.qbu_about_ll_logo).setVisibility(View.GONE);
			}

			// Clicks are handled by this fragment as the listener, through onClick from the base
			// class.
			v.findViewById(R.id.qbu_IDTV_Version).setOnClickListener(this);

			// customer portal entries shown on the about page
			int[] items = {-1003, -1004, -1005, -1006};
			this.setAboutItemsSupported(items);

		}catch (Exception ex){
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	protected boolean useCustomerPortal(int type) {
		QBU_INASDetailInfo inasInterface = null;
		if(getActivity() instanceof QBU_INASDetailInfo){
			inasInterface=((QBU_INASDetailInfo)getActivity());
		}
		SyncUtils.openCustomerPortal(type, getActivity(), inasInterface);
		return true;
	}

	@Override
	protected String getDisclaimerAppendString() {

		// Returned as spelled; the base class appends it for the disclaimer.
		return "Lincense";
	}

	public String getDisclaimerFileName() {
		return "disclaimer.html";
	}


}
