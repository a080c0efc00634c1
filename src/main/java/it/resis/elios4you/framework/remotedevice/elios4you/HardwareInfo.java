package it.resis.elios4you.framework.remotedevice.elios4you;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HardwareInfo {

	private static final Pattern MC_TYPE = Pattern.compile("MC(\\d+)");

	/**
	 * The number after "MC" in the hardware marking, 0 when there is none.
	 */
	public static int getMCType(String hardwareMarking) {
		Matcher matcher = MC_TYPE.matcher(hardwareMarking);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}
}
