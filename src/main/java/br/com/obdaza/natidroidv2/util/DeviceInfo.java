package br.com.obdaza.natidroidv2.util;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reads the Wi-Fi MAC from the network interface, where Android no longer reports it.
 */
public class DeviceInfo {

	/**
	 * The MAC as "AA:BB:CC:DD:EE:FF", or "" when there is no Wi-Fi interface.
	 */
	public static String getMacAddr() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only the interface named wlan0 is read, compared without case; every other
				// interface is skipped.
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] mac = nif.getHardwareAddress();
				// wlan0 without a hardware address ends the search with "" rather than trying
				// other interfaces.
				if (mac == null)
					return "";

				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0)
						sb.append(":");
					// The formatter treats a Byte as unsigned, so -1 prints as FF and six bytes
					// give 17 characters with the colons.
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
		}
		return "";
	}
}
