/*
 * Fills three text boxes from LocalSettings on creation, and clickSave writes their contents back,
 * sets the completion flag and closes the screen.
 */
package it.resis.elios4you.activities.helpdesk;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.environment.LocalSettings;

/**
 * The user's name, mail and phone; saving them completes the registration.
 */
public class ActivityUserRegistration extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);
        setStatusBarTitle(getText(R.string.activity_user_registration));

        // Uses the settings object held by the application, so the values are the same ones the
        // other screens read.
        LocalSettings localSettings = Elios4youApplication.getInstance().getLocalSettings();
        ((EditText) findViewById(R.id.editTextName)).setText(localSettings.getUserRegistrationName());
        ((EditText) findViewById(R.id.editTextMail)).setText(localSettings.getUserRegistrationMail());
        ((EditText) findViewById(R.id.editTextPhone)).setText(localSettings.getUserRegistrationPhone());
    }

    public void clickSave(View v) {
        LocalSettings localSettings = Elios4youApplication.getInstance().getLocalSettings();
        // Each field is trimmed of outer spaces before it is stored. An empty box is saved as an
        // empty string and still counts toward completion.
        localSettings.setUserRegistrationName(((EditText) findViewById(R.id.editTextName)).getText().toString().trim());
        localSettings.setUserRegistrationMail(((EditText) findViewById(R.id.editTextMail)).getText().toString().trim());
        localSettings.setUserRegistrationPhone(((EditText) findViewById(R.id.editTextPhone)).getText().toString().trim());
        // The flag is set only after all three fields are stored, and then finish closes the form.
        localSettings.setUserRegistrationComplete(true);
        finish();
    }
}
