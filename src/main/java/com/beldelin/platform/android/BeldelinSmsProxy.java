package com.beldelin.platform.android;

/** Carrier billing: the channel of the SIM card that the last payment went through. */
public class BeldelinSmsProxy {
	private static final String[] CHANNELS = {"", "cmcc", "unicom", "telecom", "other"};

	private static String channel = "";

	public static String getChannel() {
		return channel;
	}

	static void setSimType(int simType) {
		channel = CHANNELS[simType];
	}
}
