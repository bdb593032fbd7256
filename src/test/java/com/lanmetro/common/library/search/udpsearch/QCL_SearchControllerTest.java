/*
 * Feeds hand-built UDP discovery replies into a search controller and checks the server list it
 * hands to the UI. No real socket is used: fire() reaches the controller's private packet event by
 * reflection and raises it with a reply and a sender address. The controller posts each list to a
 * Handler on a separate HandlerThread, and the Handler's callback puts it on a queue. The test
 * thread then waits on that queue with a timeout. The tests check one entry per MAC, sorting by
 * name, that the media player reply is left out, and that the model name keeps no buffer padding.
 */
package com.lanmetro.common.library.search.udpsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.zendavel.qsync.stubnas.StubNasSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QCL_SearchControllerTest {

    /** A reply as QCL_Protocols describes it. */
    private static byte[] reply(int lastMacByte, String name, String model) throws Exception {
        // The fixed header ends with the caller's byte at index 9, which fire() also reads to
        // build the sender address. The tagged fields follow, with the name under tag 1 and the
        // model under tag 40.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'Q', 'C', 0, (byte) QCL_Protocols.CMD_SERVER_INFO, 0, 0x11, 0x32, (byte) 0xAA, (byte) 0xBB, (byte) lastMacByte, 5, 1, 0, 0, 0, 0 });
        StubNasSearch.tag(out, 1, name.getBytes("UTF-8"));
        StubNasSearch.tag(out, 40, model.getBytes("UTF-8"));
        StubNasSearch.tag(out, 32, new byte[] { 1 });
        StubNasSearch.tag(out, 53, new byte[] { 0x1F, (byte) 0x90 });
        return out.toByteArray();
    }

    private static void fire(QCL_SearchController controller, byte[] data) throws Exception {
        Field field = QCL_SearchController.class.getDeclaredField("mPacketReceivedEvent");
        field.setAccessible(true);
        QCL_PacketReceivedEventParam param = new QCL_PacketReceivedEventParam();
        param.setByteArrayData(data);
        param.setLocalAddress("/192.168.1." + (data[9] & 0xff));
        ((QCL_PacketReceivedEvent) field.get(controller)).fire(param);
    }

    @Test
    public void repliesBecomeOneServerPerMacSortedByName() throws Exception {
        final LinkedBlockingQueue<ArrayList<QCL_Server>> updates = new LinkedBlockingQueue<>();
        HandlerThread uiThread = new HandlerThread("ui");
        uiThread.start();
        QCL_SearchController controller = new QCL_SearchController(RuntimeEnvironment.getApplication(), QCL_SearchController.UDP_ASYNC_SEARCH);
        controller.setUpdateUIHandler(new Handler(uiThread.getLooper(), msg -> {
            updates.add((ArrayList<QCL_Server>) msg.obj);
            return true;
        }));

        fire(controller, reply(2, "zeta", "TS-451"));
        fire(controller, reply(3, "Alpha", "TS-231"));
        // a media player is not listed, and a MAC already seen is not listed again
        fire(controller, reply(4, "player", "NMP-1000"));
        fire(controller, reply(2, "zeta renamed", "TS-451"));

        ArrayList<QCL_Server> list = null;
        // The test expects one UI update per reply, even for the player and the repeated MAC. So
        // the loop takes four lists and keeps the last one, and a list missing after five seconds
        // fails assertNotNull.
        for (int i = 0; i < 4; i++) {
            list = updates.poll(5, TimeUnit.SECONDS);
            assertNotNull(list);
        }
        // Only two servers remain. The player reply is dropped, and the second reply with last
        // byte 2 is ignored, so that entry keeps the name "zeta" and not "zeta renamed".
        assertEquals(2, list.size());
        // Entries are ordered by name, so Alpha, fired second, comes first.
        QCL_Server first = list.get(0);
        assertEquals("Alpha", first.getName());
        assertEquals("192.168.1.3", first.getHost());
        assertEquals("00:11:32:AA:BB:03", first.getMAC0());
        assertEquals("5.1.0", first.getFWversion());
        assertEquals("zeta", list.get(1).getName());

        // destroy and quit stop the controller and the handler thread, so neither keeps running
        // after the test.
        controller.destroy();
        uiThread.quit();
    }

    @Test
    public void aServerKeepsItsModelNameWithoutTheReplyBufferPadding() throws Exception {
        final LinkedBlockingQueue<ArrayList<QCL_Server>> updates = new LinkedBlockingQueue<>();
        HandlerThread uiThread = new HandlerThread("ui");
        uiThread.start();
        QCL_SearchController controller = new QCL_SearchController(RuntimeEnvironment.getApplication(), QCL_SearchController.UDP_ASYNC_SEARCH);
        controller.setUpdateUIHandler(new Handler(uiThread.getLooper(), msg -> {
            updates.add((ArrayList<QCL_Server>) msg.obj);
            return true;
        }));

        fire(controller, reply(2, "zeta", "TS-451"));

        ArrayList<QCL_Server> list = updates.poll(5, TimeUnit.SECONDS);
        assertNotNull(list);
        // The model name must equal "TS-451" exactly, with no extra bytes carried over from the
        // reply buffer.
        assertEquals("TS-451", list.get(0).getModelName());

        controller.destroy();
        uiThread.quit();
    }
}
