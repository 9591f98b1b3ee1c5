/*
 * Stand-in for Tapstream's analytics settings: the collection switches that the app sets.
 */
package com.tapstream.sdk;

public class Config {
	boolean collectWifiMac = true;
	boolean collectDeviceId = true;
	boolean collectAndroidId = true;

	public void setCollectWifiMac(boolean collect) {
		collectWifiMac = collect;
	}

	public void setCollectDeviceId(boolean collect) {
		collectDeviceId = collect;
	}

	public void setCollectAndroidId(boolean collect) {
		collectAndroidId = collect;
	}

	@Override
	public String toString() {
		return "Config(wifiMac " + collectWifiMac + ", deviceId " + collectDeviceId + ", androidId " + collectAndroidId + ")";
	}
}
