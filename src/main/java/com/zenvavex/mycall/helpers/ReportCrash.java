/*
 * Application subclass that starts ACRA crash reporting, which sends each crash as JSON over HTTP
 * and shows a toast.
 */
package com.zenvavex.mycall.helpers;

import android.app.Application;
import android.content.Context;

import com.zenvavex.mycall.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "", formUri = "http://crashes.example:8081/api/crashlog/", mode = ReportingInteractionMode.TOAST, reportType = HttpSender.Type.JSON, resToastText = R.string.crash_toast_text)
public class ReportCrash extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so crashes later in application startup are
        // captured.
        ACRA.init(this);
    }

}
