package it.resis.elios4you.activities.wizard.ta;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.wizard.WizardActivity;

/**
 * First page of the measure test wizard. Only opened by the other screens so far: shows its title
 * and the wizard's buttons.
 */
public class ActivityWizardTB00 extends WizardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_buttons);
        setStatusBarTitle(getText(R.string.activity_wizard_tb00));
    }
}
