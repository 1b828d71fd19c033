package com.zenvavex.mycall.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenvavex.mycall.R;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.FeedbackServer;

/** With the manifest's application, a crash shows the toast and posts the JSON report. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * ACRA keeps its application, configuration and reporter in statics, which outlive the
     * Application of an earlier test in the same sandbox; cleared before the app is built, the
     * app's own start installs ACRA again.
     */
    @BeforeClass
    @AfterClass
    public static void resetAcra() throws Exception {
        for (String name : new String[]{"mApplication", "configProxy", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void crashShowsToastAndPostsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ReportCrash);
        FeedbackServer server = new FeedbackServer(0);
        try {
            ACRA.getConfig().setFormUri("http://127.0.0.1:" + server.port() + "/api/crashlog/");
            ACRA.getErrorReporter().handleException(new RuntimeException("some message"));
            for (long end = System.currentTimeMillis() + 20_000;
                 server.crashReports.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
            assertEquals(1, server.crashReports.size());
            assertTrue(new JSONObject(server.crashReports.get(0)).getString("STACK_TRACE").contains("some message"));
        } finally {
            server.stop();
        }
    }
}
