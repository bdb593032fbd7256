package com.zendavel.qsync;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that loads org.apache.http.* from the test class path (httpclient 4.5)
 * instead of the android-all jar, whose few legacy org.apache.http classes (conn.ssl.*, params.*,
 * conn.scheme.*) the sandbox would otherwise prefer -> NoSuchFieldError INSTANCE in
 * SSLConnectionSocketFactory. httpclient/httpcore must come before android-all in the pom.
 * Use it on every test (and the StartApp runner) that touches Apache HttpClient.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // InstrumentationConfiguration.equals() ignores packagesToNotAcquire, so a sandbox made
                // earlier in the same JVM by a plain RobolectricTestRunner would be reused; a not-acquired
                // class does count in equals() and forces a sandbox of our own.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
