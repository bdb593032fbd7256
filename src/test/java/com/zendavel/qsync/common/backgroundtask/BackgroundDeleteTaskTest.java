/*
 * Runs a multi-delete end to end against a StubNas serving a temporary data folder. The test logs
 * in over HTTP for a sid and asks ListController.multiDelete to remove a folder and a file. It
 * then hands the returned pid to a BackgroundDeleteTask that the shared BackgroundTaskManager
 * polls. A listener releases a latch once the task stops running, and the test then checks
 * completion at 100 percent and that both paths are gone from disk.
 */
package com.zendavel.qsync.common.backgroundtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.stubnas.StubNas;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A delete accepted by the NAS is followed by the task manager until the NAS reports it done. */
@RunWith(AppTestRunner.class)
public class BackgroundDeleteTaskTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private StubNas mNas;

    /**
     * The manager is one instance for the whole process, so its update loop is stopped after each
     * test; mNas stays null if the test failed before building the NAS.
     */
    @After
    public void stop() {
        BackgroundTaskManager.getInstance().stopUpdateStatus();
        if (mNas != null) mNas.stop();
    }

    @Test
    public void deleteIsPolledToCompletion() throws Exception {
        File users = mTemp.newFile("users.properties");
        Files.write(users.toPath(), "alice=user,secret\n".getBytes(StandardCharsets.UTF_8));
        File data = mTemp.newFolder("data");
        // The files sit under homes/<user>/docs on disk while the delete names /home/docs, so the
        // deletion checks at the end pass only if the NAS maps that path onto the user's home
        // folder.
        File dir = new File(data, "homes/alice/docs/old");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "a.txt").toPath(), new byte[10]);
        Files.write(new File(data, "homes/alice/docs/b.txt").toPath(), new byte[10]);
        mNas = new StubNas(data, users);
        int port = mNas.start(0);

        // The login request carries the password Base64-encoded in the query string, and the sid
        // read from its JSON reply is the one the session below uses.
        String pwd = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
        String sid;
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/cgi-bin/filemanager/wfm2Login.cgi?user=alice&pwd=" + pwd).openStream()) {
            sid = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("sid");
        }
        QCL_Session session = new QCL_Session("NAS", "127.0.0.1", "alice", "secret", false, sid, String.valueOf(port), "0", mNas.firmwareVersion, "");
        session.setServer(new QCL_Server("NAS", "127.0.0.1"));

        ArrayList<String> names = new ArrayList<String>(Arrays.asList("old", "b.txt"));
        // Both names go in one call, with names.size() as the count and null as the last argument.
        NasDaemonTaskState state = ListController.multiDelete(session, "/home/docs", names, names.size(), null);
        // Either of the two status values is accepted; the rest of the test relies only on the pid
        // from this state.
        assertTrue(state.getStatus() == 1 || state.getStatus() == 6);

        // As doMultipleDeletion: no state handed over, so the task starts unknown and is polled.
        final BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                .setSession(session).setStartTime("2024/01/01 10:00:00").setPid(state.getPid())
                .setSource("/home/docs").setFileList(names).build();
        final CountDownLatch done = new CountDownLatch(1);
        BackgroundTaskManager manager = BackgroundTaskManager.getInstance();
        // Updates arrive for every task in the manager, so the latch counts down only for this
        // exact task and only once isRunning turns false.
        manager.setStatusUpdateListener(new StatusUpdateListener() {
            public void onUpdate(BackgroundTask updated) {
                if (updated == task && !task.isRunning()) done.countDown();
            }
        }, true);
        manager.add(task);
        manager.startUpdateStatus();

        // The 10 second wait bounds the polling; a false result means the task never left the
        // running state.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(task.hasCompleted());
        assertEquals(100, task.getState().getPercent());
        assertFalse(dir.exists());
        assertFalse(new File(data, "homes/alice/docs/b.txt").exists());
    }
}
