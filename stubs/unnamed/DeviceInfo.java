package unnamed;

import javax.microedition.midlet.MIDlet;

// Stand-in for the phone maker's device-info API (charge mode, device and SIM ids).
// This phone charges once per package; it gives no ids.
public class DeviceInfo {
	public DeviceInfo(final MIDlet midlet) {
	}

	public int getChargeMode() {
		return 1;
	}

	public String getDeviceId() {
		return "";
	}

	public String getSimId() {
		return "";
	}

	public String getCarrier() {
		return "";
	}

	public String getModel() {
		return "";
	}

	public String getVersion() {
		return "";
	}
}
