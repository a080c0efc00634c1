/*
 * Checks LocalSettings under Robolectric: each getter returns its default until a value is stored,
 * a value stored for one plug index leaves the other indexes at their default, and clear() brings
 * every default back. A second test shows that the relay-switch setter is read back through the
 * consumption-bar getter.
 */
package it.resis.elios4you.framework.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.resis.elios4you.Elios4youApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {

	@After
	public void tearDown() {
		// Both tests write through the application instance, so it is disposed after each one.
		Elios4youApplication.getInstance().dispose();
	}

	@Test
	public void defaultsUntilStoredAndClearBringsThemBack() {
		LocalSettings settings = new LocalSettings(Elios4youApplication.getInstance());
		assertEquals("00", settings.getHardwareVendorId());
		assertEquals("1433", settings.getRelayServerPort());
		assertEquals("plug", settings.getRedCapPlugIcon(2));
		assertNull(settings.getPowerReducerDescription());
		assertTrue(settings.isConnectionConfigurationNeedImport());

		settings.setHardwareVendorId("11");
		settings.setRedCapPlugIcon(2, "switch");
		settings.setPowerReducerDescription("Boiler");
		settings.setConnectionConfigurationNeedImport(false);
		assertEquals("11", settings.getHardwareVendorId());
		assertEquals("switch", settings.getRedCapPlugIcon(2));
		// Plug 3 still gives the default "plug" after plug 2 was changed, so icons are stored per
		// index.
		assertEquals("plug", settings.getRedCapPlugIcon(3));
		assertEquals("Boiler", settings.getPowerReducerDescription());
		assertFalse(settings.isConnectionConfigurationNeedImport());

		settings.clear();
		assertEquals("00", settings.getHardwareVendorId());
		assertEquals("plug", settings.getRedCapPlugIcon(2));
		assertNull(settings.getPowerReducerDescription());
		assertTrue(settings.isConnectionConfigurationNeedImport());
	}

	@Test
	public void relaySwitchApplianceWritesTheConsumptionBarKey() {
		LocalSettings settings = new LocalSettings(Elios4youApplication.getInstance());
		assertTrue(settings.getConsumptionBarVisible());
		// Writing through the relay-switch setter changes what the consumption-bar getter returns,
		// so the two must share one stored key.
		settings.setRelaySwitchAppliance(false);
		assertFalse(settings.getConsumptionBarVisible());
	}
}
