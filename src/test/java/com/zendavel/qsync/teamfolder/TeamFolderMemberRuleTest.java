/*
 * Checks, with no NAS, two rules behind the team folder screens: how TeamFolderAdapter.getActions
 * turns a folder's type and status codes into the buttons on its row, and how
 * ModifyShareMemberSettingFragment.getChanges turns the ticked state of a member list into the
 * changes to send. The member list comes from a JSON reply parsed with Jackson into the reply
 * type, then wrapped in ShareMemberInformation one by one as the screen holds it.
 */
package com.zendavel.qsync.teamfolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsync.filestation.ShareMemberInfo;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The team folder rules the screens rest on: which buttons a folder row offers, and which member
 * changes "modify members" sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamFolderMemberRuleTest {

    /**
     * Sets only type and status, which is all these cases of getActions are given.
     */
    private static qbox_team_folder.TeamFolderItem folder(int type, int status) {
        qbox_team_folder.TeamFolderItem item = new qbox_team_folder.TeamFolderItem();
        item.setType(type);
        item.setStatus(status);
        return item;
    }

    @Test
    public void rowActionsFollowOwnershipAndStatus() {
        // assertArrayEquals also checks order: type 4 with status 32 gives Modify then Unshare;
        // type 8 gives Accept then Deny with status 8, Leave alone with 32 and Remove alone with
        // 128.
        assertArrayEquals(new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_MODIFY,
                TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_UNSHARE}, TeamFolderAdapter.getActions(folder(4, 32)));
        assertArrayEquals(new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_ACCEPT,
                TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_DENY}, TeamFolderAdapter.getActions(folder(8, 8)));
        assertArrayEquals(new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_LEAVE},
                TeamFolderAdapter.getActions(folder(8, 32)));
        assertArrayEquals(new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_REMOVE},
                TeamFolderAdapter.getActions(folder(8, 128)));
    }

    @Test
    public void modifyMembersSendsOnlyChangedNonOwners() throws Exception {
        // Four members with event ids 1 to 4 in list order: the owner, "kept" at 32, "dropped" at
        // 8 and "back" at 128.
        qbox_team_folder_get_member reply = new ObjectMapper().readValue("{\"status\":0,\"total\":4,\"datas\":["
                + "{\"name\":\"owner\",\"event_status\":32,\"event_id\":\"1\"},"
                + "{\"name\":\"kept\",\"event_status\":32,\"event_id\":\"2\"},"
                + "{\"name\":\"dropped\",\"event_status\":8,\"event_id\":\"3\"},"
                + "{\"name\":\"back\",\"event_status\":128,\"event_id\":\"4\"}]}", qbox_team_folder_get_member.class);
        ArrayList<ShareMemberInformation> members = new ArrayList<ShareMemberInformation>();
        for (qbox_team_folder_get_member.Datas d : reply.getDatas()) {
            members.add(new ShareMemberInformation(d));
        }
        // Owner and "dropped" are unticked and "back" is ticked; "kept" keeps whatever
        // ShareMemberInformation set from its status.
        members.get(0).setSelected(0);
        members.get(2).setSelected(0);
        members.get(3).setSelected(1);

        // The owner is skipped by name although unticked, and "kept" gives nothing, so two changes
        // come back in list order: "dropped" kicked out with its event id "3", and "back" shared
        // to again.
        ArrayList<ShareMemberInfo> changes = ModifyShareMemberSettingFragment.getChanges(members, "owner");

        assertEquals(2, changes.size());
        assertEquals("dropped", changes.get(0).getEncodedName());
        assertEquals(ShareMemberInfo.EventAction.KICK_OUT, changes.get(0).getEventAction());
        assertEquals("3", changes.get(0).getEventId());
        assertEquals("back", changes.get(1).getEncodedName());
        assertEquals(ShareMemberInfo.EventAction.SHARE_TO, changes.get(1).getEventAction());
    }
}
