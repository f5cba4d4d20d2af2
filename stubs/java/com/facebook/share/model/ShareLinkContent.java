/* Stand-in for the Facebook SDK (not used from a registry here): a link to share. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
	private Uri contentUrl;
	private String contentTitle;
	private Uri imageUrl;
	private String contentDescription;

	public String getContentTitle() {
		return contentTitle;
	}

	public static class Builder {
		private final ShareLinkContent content = new ShareLinkContent();

		public Builder setContentUrl(Uri url) {
			content.contentUrl = url;
			return this;
		}

		public Builder setContentTitle(String title) {
			content.contentTitle = title;
			return this;
		}

		public Builder setImageUrl(Uri url) {
			content.imageUrl = url;
			return this;
		}

		public Builder setContentDescription(String description) {
			content.contentDescription = description;
			return this;
		}

		/**
		 * Returns one shared instance every call; the Facebook SDK's build() makes a new one.
		 */
		public ShareLinkContent build() {
			return content;
		}
	}
}
