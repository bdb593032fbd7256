/*
 * Drives the LAN search screen end to end against a stub NAS started on a free port. The UDP
 * search is pointed at the stub's loopback search port through a system property, and the transfer
 * service is bound by hand in Robolectric. The main looper is then pumped until the result list
 * fills. Tapping the single result must start the server editor, whose name, host and port fields
 * are checked against the stub. tearDown clears the property and stops the stub that the test
 * itself created.
 */
package com.zendavel.qsync.searchlocalserverlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.editserver.EditServerActivity;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;

/** Add NAS searches the LAN; the stub NAS answers, is listed, and tapping it opens the editor filled in. */
@RunWith(AppTestRunner.class)
public class SearchLocalServerListActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;

    @After
    public void tearDown() {
        // Cleared before the stub is stopped, so later tests in the same JVM search normally even
        // if stop() throws.
        System.clearProperty(QCL_UDPControllPoint.SEARCH_ADDRESS_PROPERTY);
        mNas.stop();
    }

    @Test
    public void theSearchListsTheStubNasAndOpensItInTheEditor() throws Exception {
        mNas = new StubNas(mTmp.newFolder("nas"), new File("stubs/nas-users.properties"));
        // Port 0 lets the stub choose a free port; the returned number is what the editor's port
        // field must show.
        int port = mNas.start(0);
        // a broadcast does not reach the stub on the loopback address: the search is pointed at it
        System.setProperty(QCL_UDPControllPoint.SEARCH_ADDRESS_PROPERTY,
                InetAddress.getLoopbackAddress().getHostAddress() + ":" + mNas.getSearchPort());

        // the transfer service the screens bind to
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric does not connect bound services on its own, so the binder of a directly
        // created service is registered for the exact intent the screens bind with.
        TransferService service = Robolectric.setupService(TransferService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, TransferService.class),
                new ComponentName(context, TransferService.class), service.onBind(new Intent(context, TransferService.class)));

        SearchLocalServerListActivity search = Robolectric.buildActivity(SearchLocalServerListActivity.class).setup().get();
        ListView list = search.findViewById(R.id.AutoSearchedServerListView);
        // At most 100 rounds of 50 ms, about 5 seconds: the search reply is handled off the main
        // thread, so the looper is idled to run posted list updates until an adapter exists and
        // holds a row.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one row is expected, since the search is aimed at the stub's address alone.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);

        // Robolectric records the started intent instead of launching it, so the editor is built
        // from that intent by hand.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(EditServerActivity.class.getName(), next.getComponent().getClassName());
        EditServerActivity editor = Robolectric.buildActivity(EditServerActivity.class, next).setup().get();
        // The editor must carry the listed server's name, the loopback host and the port that
        // start(0) returned.
        assertEquals("stubnas", ((EditText) editor.findViewById(R.id.edit_server_name)).getText().toString());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), ((EditText) editor.findViewById(R.id.edit_server_host)).getText().toString());
        assertEquals(String.valueOf(port), ((EditText) editor.findViewById(R.id.edit_server_port)).getText().toString());
    }
}
