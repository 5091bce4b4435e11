/*
 * Handles uncaught exceptions by writing the stack trace into a text report and appending device
 * and firmware fields read from Build. It then starts ErrorViewActivity with that report in the
 * "error" extra and ends the current process. The Context given at construction is the one used to
 * launch the report screen.
 */
package com.weldeno.talk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.weldeno.talk.view.ErrorViewActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler{

    private final Context mContext;
    private final String LINE_SEPARATOR = "\n";

    public ExceptionHandler(final Context context) {
        mContext = context;
    }

    public void uncaughtException( Thread thread, Throwable exception ) {
        final StringWriter stackTrace = new StringWriter();
        // printStackTrace into a StringWriter captures the full trace, including any "Caused by"
        // chains, as one string.
        exception.printStackTrace(new PrintWriter(stackTrace));

        final String errorReport = stackTrace.toString();

        //find some device info
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String id = Build.ID;
        String product = Build.PRODUCT;

        String sdk = Build.VERSION.SDK;
        String release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;

        final Intent intent = new Intent(mContext, ErrorViewActivity.class);
        final StringBuilder reportbuilder = new StringBuilder();

		reportbuilder.append("************ CAUSE OF ERROR ************\n\n");
		reportbuilder.append(errorReport);

		reportbuilder.append("\n************ DEVICE INFORMATION ***********\n");
		reportbuilder.append("Brand: ");
		reportbuilder.append(brand).append("\n");
		reportbuilder.append("Device: ");
		reportbuilder.append(device).append("\n");
		reportbuilder.append("Model: ");
		reportbuilder.append(model).append("\n");
		reportbuilder.append("Id: ");
		reportbuilder.append(id).append("\n");
		reportbuilder.append("Product: ");
		reportbuilder.append(product).append("\n\n");

		reportbuilder.append("************ FIRMWARE ************\n");
		reportbuilder.append("SDK: ");
		reportbuilder.append(sdk).append("\n");
		reportbuilder.append("Release: ");
		reportbuilder.append(release).append("\n");
		reportbuilder.append("Incremental: ");
		reportbuilder.append(incremental).append("\n");
        
        intent.putExtra("error", reportbuilder.toString());
        // The report screen is requested before the process is killed, because nothing in this
        // process runs after killProcess.
        mContext.startActivity(intent);


        // Both calls end the process, so the handler never returns to the thread that threw.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
