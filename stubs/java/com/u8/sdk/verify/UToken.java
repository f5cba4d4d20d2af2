/* Stand-in for the U8 SDK framework (not on any registry): the sign-in answer after login. */
package com.u8.sdk.verify;

public class UToken {
	private boolean suc;
	private int userID;
	private String token;

	/** A failed sign-in. */
	public UToken() {
	}

	public UToken(int userID, String token) {
		this.suc = true;
		this.userID = userID;
		this.token = token;
	}

	public boolean isSuc() {
		return suc;
	}

	public int getUserID() {
		return userID;
	}

	public String getToken() {
		return token;
	}
}
