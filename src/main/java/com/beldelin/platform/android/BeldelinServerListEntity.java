/*
 * Holds one server entry of the server list answer.
 */
package com.beldelin.platform.android;

import org.json.JSONObject;

/** One game server of the server list. */
public class BeldelinServerListEntity {
	public final String serverId;
	public final String serverName;
	public final String status;

	/**
	 * Missing fields become "" rather than null.
	 */
	BeldelinServerListEntity(JSONObject server) {
		serverId = server.optString("server_id");
		serverName = server.optString("server_name");
		status = server.optString("status");
	}
}
