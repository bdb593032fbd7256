package com.zendavel.qsync;

import com.zendavel.qsync.stubnas.StubNas;
import java.io.File;
import java.nio.file.Files;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.zendavel.qsync.StartMain */
public class StartMain {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // a NAS to sign in to: the stub NAS in this process, on a free port, with a new data folder
        File data = Files.createTempDirectory("stubnas").toFile();
        StubNas nas = new StubNas(data, new File("stubs/nas-users.properties"));
        int port = nas.start(0);
        System.out.println("stub NAS: 127.0.0.1 port " + port + ", HTTPS port " + nas.getHttpsPort() + " (users in stubs/nas-users.properties, data " + data + ")");
        Result r = new JUnitCore().run(StartApp.class);
        nas.stop();
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
