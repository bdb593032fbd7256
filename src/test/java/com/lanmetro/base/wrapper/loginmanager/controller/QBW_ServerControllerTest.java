package com.lanmetro.base.wrapper.loginmanager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QBW_ServerControllerTest {

    private static QCL_Server server(String name, String host, String qid) throws Exception {
        QCL_Server server = new QCL_Server(name, host);
        server.setUsername("alice");
        server.setPassword("alice-pass");
        // the cloud ID is set by a cloud ID login, which is not part of this test
        Field field = QCL_Server.class.getDeclaredField("mQid");
        field.setAccessible(true);
        field.set(server, qid);
        return server;
    }

    @Test
    public void serverListAddUpdateLookupAndDeleteByCloudId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QBW_ServerController controller = new QBW_ServerController(context);

        QCL_Server home = server("Home", "192.168.1.10", "");
        QCL_Server office = server("Office", "10.0.0.5", "qid-1");
        controller.newServer(home);
        controller.newServer(office);
        assertFalse(home.getUniqueID().isEmpty());

        // another controller reads the same saved list
        QBW_ServerController reader = new QBW_ServerController(context);
        QCL_Server found = reader.getServer(home.getUniqueID());
        assertEquals("192.168.1.10", found.getHost());
        assertEquals("alice-pass", found.getPassword());
        assertEquals(2, reader.getServerList().size());

        // an update is saved and moves the server to the top of the list
        home.setHost("192.168.1.11");
        Thread.sleep(5);
        assertTrue(controller.updateServer(home.getUniqueID(), home));
        assertEquals("192.168.1.11", reader.getServer(home.getUniqueID()).getHost());
        assertEquals(home.getUniqueID(), reader.getServerList().get(0).getUniqueID());
        assertFalse(controller.updateServer("no-such-id", home));

        // the background roles point at saved servers
        controller.setQsyncServerByServerID(office.getUniqueID());
        assertEquals("Office", controller.getQsyncServer().getName());

        // signing out of the cloud ID removes its servers, and their roles go with them
        ArrayList<String> ids = controller.queryServerUniqueIdByQid("qid-1");
        assertEquals(1, ids.size());
        controller.deleteServerByQid("qid-1");
        assertNull(controller.getServer(office.getUniqueID()));
        assertEquals(1, controller.getServerList().size());
        assertEquals("", controller.getQsyncServerId());
    }

    @Test
    public void monitorServerOutlivesTheListEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QBW_ServerController controller = new QBW_ServerController(context);
        QCL_Server nas = server("Sync", "192.168.1.20", "");
        nas.setUniqueID("sync-nas");
        controller.newMonitorServer(nas);

        assertEquals("192.168.1.20", controller.getMonitorServer("sync-nas", 0).getHost());
        // a saved server of the list takes precedence, it has the latest settings
        nas.setHost("192.168.1.21");
        controller.newServer(nas);
        assertEquals("192.168.1.21", controller.getMonitorServer("sync-nas", 0).getHost());

        controller.deleteMonitorServer("sync-nas");
        assertEquals("192.168.1.21", controller.getMonitorServer("sync-nas", 0).getHost());
        assertNull(controller.getMonitorServer("other", 0));
    }
}
