/* Stand-in for Google Play services (not served by any registry): the games API. Sign-in is not
 * rebuilt here, so a connected client always has the same local player. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static class Players {
		static final Player LOCAL_PLAYER = new Player("Local Player", "g00000000000000000001");

		/** null when the client is not connected. */
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.isConnected() ? LOCAL_PLAYER : null;
		}
	}

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}
}
