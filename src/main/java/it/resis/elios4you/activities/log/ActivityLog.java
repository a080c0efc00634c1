/*
 * Shows LogBridge's kept lines, one per row, in a selectable, scrollable text view built in code
 * rather than from a layout.
 */
package it.resis.elios4you.activities.log;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.utilities.LogBridge;

/**
 * Shows the lines that LogBridge has kept.
 */
public class ActivityLog extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTitle(getText(R.string.activity_log));

        TextView textView = new TextView(this);
        textView.setTextIsSelectable(true);
        // The lines are read once, on creation. Lines logged later appear only when the screen is
        // opened again.
        textView.setText(TextUtils.join("\n", LogBridge.getLines()));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
