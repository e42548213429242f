/*
 * Wraps the JSON data of a successful sign-in answer and reads its fields on demand.
 */
package com.beldelin.platform.android;

import org.json.JSONObject;

/** The signed-in account, as the platform server answers it. */
public class BeldelinEntity {
	/**
	 * Getters read this object on each call, and missing keys give "" (or false for booleans).
	 */
	private final JSONObject data;
	/**
	 * Copied out at construction so setMobile can change it without touching data.
	 */
	private String mobile;

	BeldelinEntity(JSONObject data) {
		this.data = data;
		this.mobile = data.optString("mobile");
	}

	public String getKLSSO() {
		return data.optString("klsso");
	}

	public String getKLPERSON() {
		return data.optString("klperson");
	}

	public String getUname() {
		return data.optString("uname");
	}

	public String getUserId() {
		return data.optString("uid");
	}

	public boolean getIsNewUser() {
		return data.optBoolean("is_new_user");
	}

	public String getThirdPartyData() {
		return data.optString("third_party_data");
	}

	int getIndulgeTime() {
		// Gives -1 when the answer has no indulge_time.
		return data.optInt("indulge_time", -1);
	}

	String getMobile() {
		return mobile;
	}

	void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
