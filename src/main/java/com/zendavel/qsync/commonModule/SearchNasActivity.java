/*
 * Server search screen, set up by overriding hooks of the base search screen. It names the pages
 * for editing a server, about, ID login and region settings, supplies the runtime permission list
 * and the app icon, and requires ID login. Choosing a server opens the edit page in add mode, and
 * that page's result is passed back to this screen's caller.
 */
package com.zendavel.qsync.commonModule;

import android.content.Intent;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.editserver.EditServerActivity;
import com.zendavel.qsync.qid.QidLoginActivity;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.wrapper.searchnas.QBW_SearchNas;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class SearchNasActivity extends QBW_SearchNas {

    @Override
    protected int getServerStateBackground() {
        return 0;
    }

    @Override
    protected int getBottomBottonStateBackground() {
        return 0;
    }

    @Override
    protected void goToEditNASPage(QCL_Server server){
        // Opens the edit page in add mode with the chosen server and error code 0, using request
        // code 0.
        Intent intent = new Intent(this, getServerEditPageClass());
        intent.putExtra("addServer", true);
        intent.putExtra("server", server);
        intent.putExtra("errorCode", 0);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit page's result code and data become this screen's result; RESULT_OK also closes
        // this screen so the caller receives that result.
        setResult(resultCode,data);

        if (resultCode == RESULT_OK){
            finish();
        }else if(requestCode ==10){
            if (resultCode != RESULT_CANCELED && resultCode == RESULT_OK){
                SystemConfig.UPDATE_SERVERLIST = true;
                finish();
            }

        }
    }

    @Override
    protected Class<?> getServerEditPageClass() {
        return EditServerActivity.class;
    }

    @Override
    protected Class<?> getAboutPageClass() {
        return About.class;
    }

    @Override
    protected Class<?> getQidLoginPageClass() {
        return QidLoginActivity.class;
    }

    @Override
    protected Class<?> getRegionSettingPageClass() {
        return QBU_RegionSettingActivity.class;
    }

    @Override
    protected ArrayList<Integer> getDynamicPermissionList() {
        return DynamicPermissionManager.getInstance().getPermissionList();
    }

    @Override
    protected boolean isNeedQidLogin() {
        return true;
    }

    @Override
    protected int getIDimgIcon(){
        return R.drawable.ic_launcher;
    }
}
