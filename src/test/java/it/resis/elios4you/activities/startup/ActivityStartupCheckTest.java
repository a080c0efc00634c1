/*
 * Checks which screen the startup check starts. A fresh install opens the WiFi wizard. Once the
 * installation wizard is marked complete, or demo mode is on, the energy monitor opens instead.
 * The application is disposed after each test.
 */
package it.resis.elios4you.activities.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiSelectType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartupCheckTest {

	@After
	public void tearDown() {
		Elios4youApplication.getInstance().dispose();
	}

	private String startedScreen() {
		// setup runs the launcher through its lifecycle, and the screen it chose is then read from
		// the intent it recorded as started.
		ActivityStartupCheck launcher = Robolectric.buildActivity(ActivityStartupCheck.class).setup().get();
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void freshInstallOpensTheWiFiWizardAndAFinishedInstallationTheMonitor() {
		assertEquals(WizardE4UWiFiSelectType.class.getName(), startedScreen());

		// The launcher is built a second time after the flag is set, which shows the choice is
		// made on each launch from the current settings.
		Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
		assertEquals(ActivityEnergyMonitor.class.getName(), startedScreen());
	}

	@Test
	public void demoModeOpensTheMonitor() {
		// Demo mode alone is enough to open the monitor, even though the installation wizard is
		// not marked complete.
		Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(true);
		assertEquals(ActivityEnergyMonitor.class.getName(), startedScreen());
	}
}
