/*
 * Displays a passed error report as text and closes when the button is tapped.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldeno.talk.R;
import com.weldeno.talk.util.DLog;

/**
 * Shows the crash report ExceptionHandler passes in the "error" extra, with a close button.
 */
public class ErrorViewActivity extends Activity {
    private static final String DEBUG_TAG = "##ErrorViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_view);

        // The report is read only from the intent's "error" extra. When that extra is absent, the
        // TextView gets null and shows nothing.
        String error = getIntent().getStringExtra("error");
        DLog.d(DEBUG_TAG, "error : " + error);
        ((TextView) findViewById(R.id.error)).setText(error);

        findViewById(R.id.btn_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes this screen; no result is set for the caller.
                finish();
            }
        });
    }
}
