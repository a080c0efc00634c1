/*
 * Builds the application settings screen from a preference XML and wires each entry to a handler
 * that opens another activity, shows a dialog or runs a background task. A full reset goes through
 * a confirmation dialog, then a static progress dialog, then a 500 ms timer whose finish erases
 * settings and data and starts ExitApplicationTask. The demo-mode checkbox is updated by hand
 * after DemoModeTask restarts the remote device. Sending CSV data by mail runs in
 * CsvDataSendToMailTask, which exports to a cache file, reads it into memory and hands it to
 * SendFileTo. The static dialog fields are shared by the handlers and onDestroy.
 */
package it.resis.elios4you.activities.settings.application;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.ActivitiesManager;
import it.resis.elios4you.activities.BasePreferenceActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.activities.backup.ActivityBackupMenu;
import it.resis.elios4you.activities.fourcloud.application.Activity4CloudConfiguration;
import it.resis.elios4you.activities.helpdesk.ActivityUserRegistration;
import it.resis.elios4you.activities.log.ActivityLog;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.webservices.utilities.SendFileTo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ActivityApplicationSettings extends BasePreferenceActivity {

    /**
     * One-shot timer used only by the reset flow. It is created in onCreate and started after the
     * user confirms, so its onFinish runs on the main thread about 500 ms later.
     */
    private CountDownTimer timerDoAction;
    /**
     * Pending action read by the timer's onFinish. Only "app_reset_all" triggers any work, so the
     * starting empty value makes an early finish do nothing.
     */
    private String action = "";

    /**
     * Static, so the latest builder is shared across every instance of this activity. Each handler
     * replaces it before configuring a new dialog.
     */
    private static AlertDialog.Builder alertDialog;
    /**
     * Static progress dialog shown while a reset runs. clearDataBase and eraseAll dismiss it, and
     * onDestroy dismisses it when it is non-null.
     */
    private static ProgressDialog progressDialog;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the export folder a default of the external storage root when none is stored, so
        // later code always gets a non-empty path.
        if (Elios4youApplication.getInstance().getLocalSettings().getDataExportFolder().isEmpty())
            Elios4youApplication.getInstance().getLocalSettings().setDataExportFolder(Environment.getExternalStorageDirectory().getAbsolutePath());

        String vendorId = null;
        // Any exception while reading the vendor id leaves vendorId null. Null never equals "11",
        // so enableShutdownOption stays true in that case.
        try {
            vendorId = Elios4youApplication.getInstance().getLocalSettings().getHardwareVendorId();
        } catch (Exception ignore) {
        }

        boolean enableShutdownOption = !"11".equals(vendorId);

        // Must run before any findPreference call below. Otherwise the lookups return null and the
        // casts and listener setup would fail.
        addPreferencesFromResource(R.xml.preferences_application);
        setContentView(R.layout.activity_settings_main);

        setStatusBarTitle(getText(R.string.activity_main_menu_app_configuration_title));

        // Both the total and the interval are 500 ms, so onFinish fires once after half a second.
        // The delay gives the progress dialog time to appear before the erase runs on the main
        // thread.
        timerDoAction = new CountDownTimer(500, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The erase runs first, then the exit task. ExitApplicationTask disposes the
                // application and closes activities, so it must come after the data is gone.
                if (action.equals("app_reset_all")) {
                    eraseAll();
                    new ExitApplicationTask().execute();
                }
            }
        };

        CheckBoxPreference usbLogPreference = (CheckBoxPreference) this.findPreference("usbLogActive");
        // The checkbox mirrors LogBridge's current flag rather than the stored preference, so it
        // shows the logger's real state when the screen opens.
        usbLogPreference.setChecked(LogBridge.isUsbLogEnabled());

        usbLogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                LogBridge.setUsbLogEnabled((Boolean) newValue);
                Elios4youApplication.getInstance().getLocalSettings().setUsbLogActive((Boolean) newValue);
                // Returning true lets the preference framework store the new checkbox value. The
                // same value is also written to LogBridge and to the local settings.
                return true;
            }
        });

        Preference viewLog = this.findPreference("viewLog");
        viewLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getBaseContext(), ActivityLog.class));
                return false;
            }
        });

        if (!enableShutdownOption) {
            PreferenceCategory category = (PreferenceCategory) findPreference("view_category");
        }

        // The reset handler returns true after the demo-mode info dialog. Otherwise it returns
        // false after the confirmation dialog is shown. The actual erase happens only through the
        // OK button.
        Preference resetAll = this.findPreference("app_reset_all");
        resetAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                ActivityApplicationSettings.alertDialog = new AlertDialog.Builder(ActivityApplicationSettings.this);
                ActivityApplicationSettings.alertDialog.setTitle(getText(R.string.activity_dialog_generic_title));

                // In demo mode a reset is refused. Only an informational dialog with an OK button
                // appears, and nothing is erased.
                if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
                    ActivityApplicationSettings.alertDialog.setMessage(getText(R.string.activity_settings_application_demo_mode_active));
                    ActivityApplicationSettings.alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
                    ActivityApplicationSettings.alertDialog.setNegativeButton(null, null);
                    ActivityApplicationSettings.alertDialog.show();
                    return true;
                } else {
                    ActivityApplicationSettings.alertDialog.setMessage(getText(R.string.activity_settings_application_data_and_reset_message_confirmation));
                    // Not cancelable, so the user must pick OK or Cancel. Cancel's listener is
                    // empty and simply closes the dialog.
                    ActivityApplicationSettings.alertDialog.setCancelable(false);
                    ActivityApplicationSettings.alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set before the timer starts, so onFinish sees
                                    // "app_reset_all" and runs eraseAll.
                                    action = "app_reset_all";
                                    // The indeterminate progress dialog goes into the static field
                                    // because clearDataBase and eraseAll dismiss it through that
                                    // field.
                                    progressDialog = ProgressDialog.show(ActivityApplicationSettings.this,
                                            getText(R.string.activity_dialog_generic_title),
                                            getText(R.string.activity_settings_application_data_and_reset_message_deleting),
                                            true);
                                    timerDoAction.start();
                                }
                            });
                    ActivityApplicationSettings.alertDialog.setNegativeButton(getText(R.string.activity_dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    ActivityApplicationSettings.alertDialog.show();
                }

                return false;
            }
        });

        Preference sendCSVToMail = this.findPreference("send_csv_to_mail");
        sendCSVToMail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The mail export needs a finished user registration, because the recipient
                // address comes from the registration mail setting. Otherwise the user is offered
                // the registration screen.
                if (Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationComplete())
                    new CsvDataSendToMailTask().execute();
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityApplicationSettings.this);
                    builder.setMessage(getText(R.string.activity_helpdesk_incomplete_user_registration_message));
                    builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getBaseContext(), ActivityUserRegistration.class));
                        }
                    });
                    builder.setNegativeButton(getText(R.string.activity_dialog_no), null);
                    builder.show();
                }
                return false;
            }
        });

        Preference cloudBackup = this.findPreference("cloud_backup");
        cloudBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getBaseContext(), ActivityBackupMenu.class));
                return false;
            }
        });

        final Preference finalEnterDemoModeSetting = this.findPreference("demoModeEnabled");
        // Returns false in every branch, so the framework never changes the checkbox by itself.
        // Each branch sets the checked state explicitly once the user's choice is known.
        finalEnterDemoModeSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                ActivityApplicationSettings.alertDialog = new AlertDialog.Builder(ActivityApplicationSettings.this);
                ActivityApplicationSettings.alertDialog.setTitle(getText(R.string.activity_dialog_generic_title));

                final Preference finalPreference = preference;
                // Captured as final so the dialog listeners can pass the requested state to
                // DemoModeTask.
                final boolean value = (Boolean) newValue;

                ActivityApplicationSettings.alertDialog.setTitle(getText(R.string.activity_dialog_generic_title));

                // Enabling asks for confirmation, and choosing No puts the checkbox back to
                // unchecked. Disabling needs no confirmation and runs DemoModeTask at once.
                if (value) {
                    alertDialog.setMessage(getText(R.string.demo_mode_enabling_confirmation));
                    alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DemoModeTask().execute(value);
                                    ((CheckBoxPreference) finalPreference).setChecked(true);
                                }
                            });
                    alertDialog.setNegativeButton(getText(R.string.activity_dialog_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((CheckBoxPreference) finalPreference).setChecked(false);
                                }
                            });
                    alertDialog.show();
                } else {
                    new DemoModeTask().execute(value);
                    ((CheckBoxPreference) finalPreference).setChecked(false);
                }
                return false;
            }
        });

        final Preference dataPublication = this.findPreference("data_publication");
        dataPublication.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
                    ActivityApplicationSettings.alertDialog = new AlertDialog.Builder(ActivityApplicationSettings.this);
                    ActivityApplicationSettings.alertDialog.setTitle(getText(R.string.activity_dialog_generic_title));
                    ActivityApplicationSettings.alertDialog.setMessage(getResources().getText(R.string.activity_settings_application_demo_mode_active));
                    ActivityApplicationSettings.alertDialog.setPositiveButton(getResources().getText(R.string.activity_dialog_ok), null);
                    ActivityApplicationSettings.alertDialog.setNegativeButton(null, null);
                    ActivityApplicationSettings.alertDialog.show();
                    return true;
                } else {
                    // The password field is a plain text input with suggestions turned off. The
                    // entered text is trimmed before it is compared.
                    final EditText input = new EditText(ActivityApplicationSettings.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    new AlertDialog.Builder(ActivityApplicationSettings.this).setTitle(getString(R.string.insert_password)).setView(input).setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final String value = input.getText().toString().trim();
                            // Compared with a string resource. A match opens
                            // ActivityDataPublication, and a mismatch shows an error dialog with
                            // no retry, so the user must tap the entry again.
                            if (value.equals(getString(R.string.generic_settings_password))) {
                                startActivity(new Intent(getBaseContext(), ActivityDataPublication.class));
                            } else {
                                new AlertDialog.Builder(ActivityApplicationSettings.this).setTitle(getString(R.string.insert_password)).setMessage(getString(R.string.wrong_password)).setPositiveButton(getString(R.string.activity_dialog_ok), null).show();
                            }

                        }
                    }).setNegativeButton(getText(R.string.activity_dialog_cancel), null).show();
                }

                return false;

            }
        });

        Preference mobile4cMode = this.findPreference("4_cloud_mobile_mode");
        mobile4cMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                // In demo mode a dialog with only a title and a message is shown and the cloud
                // configuration screen is not opened.
                if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
                    ActivityApplicationSettings.alertDialog = new AlertDialog.Builder(ActivityApplicationSettings.this);
                    ActivityApplicationSettings.alertDialog.setTitle(getText(R.string.activity_dialog_generic_title));
                    ActivityApplicationSettings.alertDialog.setMessage(getText(R.string.activity_settings_application_demo_mode_active));
                    ActivityApplicationSettings.alertDialog.show();
                } else {

                    startActivity(new Intent(getBaseContext(), Activity4CloudConfiguration.class));
                }

                return false;
            }
        });

        Preference mobile4cPin = this.findPreference("4_cloud_mobile_set_security_pin");
        mobile4cPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                // Uses the application instance as the Context for the intent instead of the
                // activity.
                startActivity(new Intent(Elios4youApplication.getInstance(), Activity4CloudPin.class));

                return false;
            }
        });

    }

    public void clickBack(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends an implicit broadcast with action MAIN and the extra activity_command=finish. Whatever
     * receiver is registered for that action decides how to react.
     */
    public static void sendFinishBroadcastToMonitorActivity(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("activity_command", "finish"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is static and may still hold a dialog from a reset in progress, so it is
        // dismissed here to avoid leaving it attached to a destroyed window.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Called only from eraseAll in the code shown. It dismisses the shared progress dialog after
     * re-enabling the data collectors.
     */
    private void clearDataBase() {
        // data collectors are paused while the data base is erased
        DeviceManager.getRemoteDevice().disableDataCollectors();
        DataBase.getInstance().eraseData();
        DeviceManager.getRemoteDevice().enableDataCollectors();
        progressDialog.dismiss();
    }

    /**
     * Runs on the main thread from the timer's onFinish. The device is disconnected before the
     * local settings and connection preferences are cleared, and the database is erased last.
     */
    private void eraseAll() {
        //erase all databases and settings
        DeviceManager.getRemoteDevice().disconnect();
        Elios4youApplication.getInstance().getLocalSettings().clear();
        ConnectionConfiguration.clearSharedPreferences(this.getApplicationContext());
        clearDataBase();
        // clearDataBase has already dismissed the same dialog. This second dismiss is repeated on
        // that dialog.
        progressDialog.dismiss();
    }

    /**
     * Classe privata per la chiusura dell'applicazione.
     */
    private class ExitApplicationTask extends AsyncTask<Void, Void, Void> {
        /**
         * Separate from the outer static progressDialog. This one covers only the exit message and
         * is dismissed in onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Inherited flag set on the main thread before the background work starts.
            exitApplicationOnDestroy = true;

            progressDialog = ProgressDialog.show(ActivityApplicationSettings.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_exit_application),
                    true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. The application is disposed first, then every activity
            // tracked by ActivitiesManager is finished, with this activity passed as the argument.
            Elios4youApplication.getInstance().dispose();
            ActivitiesManager.getInstance().finishActivities(ActivityApplicationSettings.this);
            try {
                // Fixed 1.5 s pause before onPostExecute. An interrupt only shortens the wait and
                // is ignored.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            finish();
        }
    }

    /**
     * Takes the new demo-mode state as its single Boolean parameter. It stores that state,
     * restarts the remote device in the background, then routes the user and closes this screen.
     */
    public class DemoModeTask extends AsyncTask<Boolean, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ActivityApplicationSettings.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_message_wait),
                    true);
        }

        @Override
        protected Void doInBackground(Boolean... params) {

            // Only params[0] is read. Callers pass exactly one value, the state chosen in the
            // demo-mode checkbox handler.
            boolean newStateValue = params[0];
            Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(newStateValue);
            // Also mirrors the flag into the global data set under "demoMode", so code reading
            // that set sees the new mode.
            GlobalDataSet.getInstance().getDataSet().addProperty("demoMode", newStateValue);

            DeviceManager.stopRemoteDevice();
            // Stop is outside the try, but failures in restart or in clearing the data collectors
            // are swallowed. The task then continues to onPostExecute.
            try {
                DeviceManager.startRemoteDevice();
                DeviceManager.getRemoteDevice().clearDataCollectors();
            } catch (Exception ignore) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aResult) {

            // Re-reads the stored flag instead of the task parameter. When demo mode is now off,
            // the device configuration is invalidated and ActivityStartupCheck chooses the next
            // activity.
            if (!Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
                // invalidating device configuration
                DeviceManager.getDeviceConfiguration().invalidate();
                ActivityStartupCheck.activateCorrectActivity(ActivityApplicationSettings.this);
            }

            // update analysis view
            ActivityAnalysis.updateViewRequest = true;

            // Runs on every path, so the wait dialog closes and this screen finishes whether demo
            // mode was turned on or off.
            progressDialog.dismiss();
            finish();
        }
    }

    /**
     * Exports the database to a CSV file in a given folder, then shows a dialog with a success
     * message containing the path, or an error message.
     */
    private class CsvDataExportTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(
                    ActivityApplicationSettings.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_message_wait), true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityApplicationSettings.this);
            builder.setTitle(getText(R.string.activity_dialog_generic_title));
            builder.setMessage(result);
            builder.setPositiveButton(getText(R.string.activity_dialog_ok), null);
            builder.show();

        }

        @Override
        protected String doInBackground(String... params) {

            String folderName = params[0];

            try {
                File exportDirectory;
                // A non-empty folder argument is used as given. A null or empty argument falls
                // back to /mnt/extsd, and to /mnt/sdcard when that does not exist. For example, ""
                // with no /mnt/extsd gives /mnt/sdcard/energy_data.csv.
                if (folderName != null && !folderName.isEmpty()) {
                    exportDirectory = new File(folderName);
                } else {
                    exportDirectory = new File("/mnt/extsd");
                    if (!exportDirectory.exists())
                        exportDirectory = new File("/mnt/sdcard");
                }
                final String dataFilePath = exportDirectory.getAbsolutePath() + "/energy_data.csv";


                DataBase.getInstance().exportCsvFile(dataFilePath, getApplicationContext());
                // The "%1$" marker in the success text is replaced with the full file path, so the
                // dialog names the written file.
                return ((String) getText(R.string.activity_settings_application_data_export_result_ok)).replace("%1$", dataFilePath);
            } catch (Exception ex) {
                // Any exception becomes a failure string with the exception message appended after
                // ": ", so onPostExecute always receives a message to show.
                return getText(R.string.activity_settings_application_data_export_result_ko) + ": " + ex.getMessage();
            }
        }
    }

    /**
     * Exports the CSV to a temporary cache file, loads it into memory, deletes it and mails the
     * bytes as "data.csv" to the registered address. The result is true on success and false on
     * any exception.
     */
    private class CsvDataSendToMailTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
         * the success message sees the address that was used.
         */
        private String userEMail = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(
                    ActivityApplicationSettings.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_message_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Creates a uniquely named file in the app cache directory with prefix
                // "energy_data" and suffix "csv" exactly as given.
                File tempFile = File.createTempFile("energy_data", "csv", ActivityApplicationSettings.this.getCacheDir());
                DataBase.getInstance().exportCsvFile(tempFile, getApplicationContext());

                SendFileTo sendFileTo = new SendFileTo(getApplicationContext());

                userEMail = Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationMail();
                String mailSubject = (String) getText(R.string.activity_settings_application_data_send_to_mail_subject);
                String mailBody = (String) getText(R.string.activity_settings_application_data_send_to_mail_message);
                // The whole file is held in memory. The buffer size is the file length cast to
                // int, so a 2048-byte export gives a 2048-element array.
                byte[] fileData = new byte[(int) tempFile.length()];

                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(tempFile));
                // A single read call into the buffer, after which the stream is closed and the
                // temp file deleted before sending.
                inputStream.read(fileData, 0, fileData.length);
                inputStream.close();
                tempFile.delete();

                // The attachment name is fixed as "data.csv", whatever the temp file was called.
                // Subject and body come from string resources.
                sendFileTo.sendFileTo(userEMail, mailSubject, mailBody, fileData, "data.csv");

                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @SuppressLint("StringFormatMatches")
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityApplicationSettings.this);
                builder.setTitle(getText(R.string.activity_dialog_generic_title));
                // Replaces "%1" in the resource text with the address read in doInBackground. For
                // example, "%1" becomes the user's registration mail.
                builder.setMessage(((String) getText(R.string.activity_send_mail_to_ok)).replace("%1", userEMail));
                builder.setPositiveButton(getText(R.string.activity_dialog_ok), null);
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityApplicationSettings.this);
                builder.setTitle(getText(R.string.activity_dialog_generic_title));
                builder.setMessage(getText(R.string.activity_operation_failed));
                builder.setPositiveButton(getText(R.string.activity_dialog_ok), null);
                builder.show();
            }
        }
    }

}
