/* Stand-in for the U8 sign-in server (not reachable here): turns the user plug-in's login data
 * (JSON with "playerId") into a UToken locally. The user id and token follow from the player id,
 * so the same player always gets the same ones; data without a player id fails. */
package com.u8.sdk.verify;

import org.json.JSONObject;

import java.util.UUID;

public class U8Verify {
	public static UToken auth(String loginResult) {
		String playerId;
		try {
			playerId = new JSONObject(loginResult).optString("playerId");
		} catch (Exception e) {
			return new UToken();
		}
		if (playerId.length() == 0) {
			return new UToken();
		}
		int userID = playerId.hashCode() & 0x7fffffff;
		String token = UUID.nameUUIDFromBytes(("u8:" + playerId).getBytes()).toString().replace("-", "");
		return new UToken(userID, token);
	}
}
