/*
 * Builds the installation settings screen from a preference XML and wires each entry to the screen
 * or action it opens. The stored hardware vendor id decides whether the energy-counter and
 * database-erase categories stay, and in demo mode setup stops right after the title is set,
 * leaving every entry without a click handler. The relay management entry opens a context popup
 * unless the ECP configuration parameter holds a value. Popup items 0–3 run
 * HandleRelayContextMenuAction, which sends the relay command off the UI thread and then either
 * closes the popup or offers a retry. The status DataSet and the popup helper are kept in fields
 * so that click handlers and the async task can reach them after onCreate has returned.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.view.View;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BasePreferenceActivity;
import it.resis.elios4you.activities.peripherals.ActivityPeripheralsConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.activities.relay.ActivityRelaySettingsAuto;
import it.resis.elios4you.activities.relay.ActivityRelayWeeklyScheduler;
import it.resis.elios4you.activities.relay.RelayContextPopUpDialogHelper;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.wizard.ExitAction;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

import java.net.ConnectException;

/**
 * Holds the status data read once in onCreate and the relay popup helper that the async task
 * closes after a relay command succeeds.
 */
public class ActivityInstallationSettings extends BasePreferenceActivity
{
	//device data
	private DataSet dataSet = null;
	
	//relay context menu dialog helper
	private RelayContextPopUpDialogHelper relayDialogHelper;
		
	//called when the activity gets created
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        //bind this activity to xml layout
    	addPreferencesFromResource(R.xml.preferences_installation);
    	setContentView(R.layout.activity_settings_main);
    	
		//----------------------------------------------------------------------------------------
		//show options depending upon hardware vendor
		//----------------------------------------------------------------------------------------
		String hardwareVendorId = null;
		// If the vendor id cannot be read, hardwareVendorId stays null; null is not "11", so both
		// optional functions stay enabled.
		try
		{
			hardwareVendorId = Elios4youApplication.getInstance().getLocalSettings().getHardwareVendorId();
		}
		catch (Exception e)
		{
		}
		
		// Calling equals on the literal keeps a null id from throwing, e.g. null gives true here
		// and "11" gives false.
		boolean bEnergyCountersFunction = !"11".equals(hardwareVendorId);
		boolean bDBEraseFunction = !"11".equals(hardwareVendorId);
		//----------------------------------------------------------------------------------------
		
		//get data collector
		dataSet = ((IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
				
		//--------------------- Manage GUI--------------------------		
		//set activity title in status bar
		setStatusBarTitle(getText(R.string.activity_main_menu_implant_configuration_title));
					
		//if demo mode do not perform other tasks
		if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled())
			return;

        //parametri elettrici
        Preference mEnergyParameters = findPreference("energy_parameters");
        // Every listener in this screen returns false, which tells the preference framework that
        // the click was not fully handled, so its default click behaviour still runs.
        mEnergyParameters.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startActivity(new Intent(ActivityInstallationSettings.this, ActivitySIPCountrySelection.class));
                return false;
            }
        });

		//preference screen
		PreferenceScreen mPreferenceScreen = (PreferenceScreen)findPreference("preference_screen");

        //configurazioni energetiche
        Preference mEnergyCountersPreference = findPreference("energy_counters_preference");
        // The energy counters preference is looked up before this branch; when the function is
        // off, its whole "energy_counters" category is removed from the screen and no listener is
        // attached.
        if(bEnergyCountersFunction)
        {
        	 mEnergyCountersPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        	 {
     			@Override
     			public boolean onPreferenceClick(Preference preference)
     			{
     				startActivity(new Intent(getBaseContext(), ActivityEnergyCounters.class));
     				return false;
     			}
        	 });
        }
        else
        {
        	//remove energy counters category
        	mPreferenceScreen.removePreference(findPreference("energy_counters"));
        }      

        //cancellazione database
        Preference mClearRemoteDB = findPreference("data_erase_db");
        // Same vendor rule as the energy counters: for vendor "11" the whole "data_and_recovery"
        // category is dropped instead of wiring the erase screen.
        if(bDBEraseFunction)
        {
        	mClearRemoteDB.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
    			@Override
    			public boolean onPreferenceClick(Preference preference)
    			{
    				startActivity(new Intent(getBaseContext(), ActivityClearRemoteDatabase.class));
    				return false;
    			}
            });
        }
        else
        {
        	//remove data and recovery category
        	mPreferenceScreen.removePreference(findPreference("data_and_recovery"));
        }

        //sincronizzazione
        Preference mClockSync = findPreference("clock_sync");
        mClockSync.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
                startActivity(new Intent(getBaseContext(), ActivityClockSynchronization.class));
                return false;
            }
        });

        //relay information-settings
        Preference relyMgmt= findPreference("rely_management");
        // The ECP check runs on each click, not once at creation, so a protection code set after
        // the screen opened still blocks relay operations.
        relyMgmt.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{				
				//get device configuration
				if(!DeviceManager.getConfigurableDevice().getConfiguration().getParameter("ECP").getValue().equals(""))
				{
					//protection code defined, do not allow relay operations
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityInstallationSettings.this);
					// Cancelable, and with a null button listener OK only closes the dialog; the
					// relay popup is never built in this case.
					alertDialog.setCancelable(true);
					alertDialog.setMessage(getText(R.string.relay_export_control_feature_disabled));
					alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
					alertDialog.show(); 
					return false;
				}
				
				//show popup menu depending upon relay mode
				relayDialogHelper = new RelayContextPopUpDialogHelper(ActivityInstallationSettings.this);
				relayDialogHelper.setOnDialogClickListener(new RelayContextPopUpDialogHelper.OnDialogClickListener()
				{
					@Override
					public void OnDialogClick(int dialogItem)
					{
						// Items 0–3 are passed unchanged as the relay action code, and the popup
						// stays open until the task reports success. Items 4 and 5 open a screen
						// and close the popup at once, item 6 opens the icon screen without
						// closing it, and any other value does nothing.
						switch (dialogItem)
						{
							case 0:
							case 1:
							case 2:
							case 3:
								//handle selected relay context menu action
								new HandleRelayContextMenuAction().execute(dialogItem);
								break;
								
							case 4:
								//modalita' automatica by sensore
								startActivity(new Intent(ActivityInstallationSettings.this, ActivityRelaySettingsAuto.class));
								// The popup is closed after starting the next screen, so it is no
								// longer shown when the user comes back.
								relayDialogHelper.dismiss();
								break;

							case 5:
								//dispatcher
								startActivity(new Intent(ActivityInstallationSettings.this, ActivityRelayWeeklyScheduler.class));
								relayDialogHelper.dismiss();
								break;

							case 6:
								//icona relay
								Intent intentRelay = new Intent(ActivityInstallationSettings.this, ActivityItemIcon.class);
								// The "item" extra with value "relay" is what the icon screen
								// receives to identify the element whose icon is being set.
								intentRelay.putExtra("item", "relay");
								startActivity(intentRelay);
								break;
						}
					}
				});
				
				// A new helper is created and stored on each click, replacing the previous one, so
				// the async task always closes the popup shown most recently.
				relayDialogHelper.show(dataSet.getBoolean("demo_mode"));
				
                return false;
            }
        });

        //relay export control
        Preference mRelayExportControlPreference = findPreference("relay_export_control");
        mRelayExportControlPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startActivity(new Intent(getBaseContext(), ActivityRelayExportControl.class));
                return false;
            }
        });

        Preference mPeripheralsPreference = findPreference("peripherals");
        // Enabled only when the configuration has a PWM_MOD parameter at all; its value is not
        // inspected.
        mPeripheralsPreference.setEnabled(DeviceManager.getConfigurableDevice().getConfiguration().getParameter("PWM_MOD") != null);
        findPreference("peripherals").setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent(getBaseContext(), ActivityPeripheralsConfiguration.class);
				startActivity(intent);
				return false;
			}
        });		
        
        //allarmi di sistema
        Preference mAlarmPreference = findPreference("alarms");
        mAlarmPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startActivity(new Intent(getBaseContext(), ActivityAlarmSettings.class));
				return false;
            }
        });
               
        //withdrawn alarm
        Preference mWithdrawnAlarmPreference = findPreference("withdrawn_alarm");
        mWithdrawnAlarmPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startActivity(new Intent(getBaseContext(), ActivityWithdrawnAlarm.class));
				return false;
            }
        });
               
        //configurazione ct (solo per dispositivi con mc di tipo 1)
        Preference mCTConfigurationPreference = findPreference("ct_configuration");
        mCTConfigurationPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startActivity(new Intent(getBaseContext(), ActivityCTConfiguration.class));
				return false;
            }
        });
        
        // The CT entry is enabled only when the MC type derived from the hardware marking is 1.
        // Any exception while reading the marking or deriving the type disables it instead of
        // failing the screen.
        try
        {
			String hardwareMarking = DeviceManager.getRemoteDevice().getStaticConfiguration().getParameter("hardware_marking").getValue();
			mCTConfigurationPreference.setEnabled(HardwareInfo.getMCType(hardwareMarking) == 1);
        }
        catch (Exception e)
		{
			mCTConfigurationPreference.setEnabled(false);
		}
        
        //measure test
        Preference mMeasureTestPreference = findPreference("measure_test");
        mMeasureTestPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Both exit actions are DO_NOTHING, so leaving the measure-test wizard takes no
				// extra step.
				WizardConfiguration wizardConfiguration = new WizardConfiguration(ExitAction.DO_NOTHING, ExitAction.DO_NOTHING);
				WizardActivity.startWizard(ActivityInstallationSettings.this, ActivityWizardTB00.class, wizardConfiguration);
				return false;
            }
        });
        
        //------------------------- Relay visibility checking -------------------------------
		Preference relyMangPref = findPreference("rely_management");
		// This runs after the listener was attached, so when DisableRelayShow is true the entry
		// keeps its listener but cannot be clicked.
		relyMangPref.setEnabled(!dataSet.getBoolean("DisableRelayShow"));
		
		mRelayExportControlPreference = findPreference("relay_export_control");
		// The relay export control entry follows the same DisableRelayShow flag as relay
		// management, so both relay entries are enabled or disabled together.
		mRelayExportControlPreference.setEnabled(!dataSet.getBoolean("DisableRelayShow"));
    }
    
	//called when the user clicks on back button
    public void clickBack(View v)
    {
        finish();
    }
    
    //async task to trigger relay actions
	private class HandleRelayContextMenuAction extends AsyncTask<Integer, Void, Boolean>
	{
		//dialog fields
		private ProgressDialog progressDialog;
		/**
		 * Built only when the command fails, to ask the user whether to retry.
		 */
		private AlertDialog.Builder alertDialog;
		
		//the relay action passed to the task
		private int action;

		//actions to perform before sending the command to the device
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			//show a progress bar
			progressDialog = ProgressDialog.show(ActivityInstallationSettings.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
		}

		//actions to perform while sending the command to the device
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			// Stored in a field because onPostExecute needs the same action code to start a retry.
			action = params[0];
			
			//forward command to devices
			CommandHelper handlerDevice = DeviceManager.getRemoteDevice().getCommandHelper();
			try 
			{
				// Only ConnectException is turned into false. Other exceptions are not caught
				// here, so they do not reach the retry dialog.
				handlerDevice.relaySwitchTo(action);
				return true;
			} 
			catch (ConnectException e) 
			{
				return false;
			}
		}

		//actions to perform after sending the command to the device
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			//cancel progress bar
			progressDialog.cancel();

			//check result
			if (result == false)
			{
				//if communication with the device failed, ask to retry
				alertDialog = new AlertDialog.Builder(ActivityInstallationSettings.this);
				// Not cancelable, so the user has to answer yes or no. "No" only closes this
				// dialog and leaves the relay popup open for another choice.
				alertDialog.setCancelable(false);
				alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
				alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{							
						//trigger again async task
						new HandleRelayContextMenuAction().execute(action);
					}
				});
				alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
				alertDialog.show();
			}
			else
			{
				//if operation has completed with success, dimiss pop-up dialog
				relayDialogHelper.dismiss();
			}
	    }		
	}
}
