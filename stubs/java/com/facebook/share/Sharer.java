/* Stand-in for the Facebook SDK (not used from a registry here). */
package com.facebook.share;

public interface Sharer {
	class Result {
	}
}
