package it.resis.elios4you.activities.analysis;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;

/**
 * Only opened by the other screens so far: shows its title.
 */
public class ActivityAnalysis extends BaseActivity {

    /**
     * Set when the data shown by the analysis has changed.
     */
    public static boolean updateViewRequest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTitle(getText(R.string.activity_analysis));
    }
}
