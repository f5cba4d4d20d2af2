/*
 * Maps a union type between its numeric code and its enum constant. castFrom parses the decimal
 * text and valueOf takes the int; both fall back to ACROSS_UNION_TYPE_OFFICIAL on any unknown
 * input, so neither returns null.
 */
package proj.unions;

public enum ACROSS_UNION_TYPE {
	ACROSS_UNION_TYPE_OFFICIAL(0),
	ACROSS_UNION_TYPE_UC(80001);

	private int value = 0;

	private ACROSS_UNION_TYPE(int value) {
		this.value = value;
	}

	/**
	 * Null or padded text such as " 80001" matches neither literal and yields OFFICIAL.
	 */
	public static ACROSS_UNION_TYPE castFrom(String text) {
		return "0".equals(text) ? ACROSS_UNION_TYPE_OFFICIAL
				: ("80001".equals(text) ? ACROSS_UNION_TYPE_UC
						: ACROSS_UNION_TYPE_OFFICIAL);
	}

	public int value() {
		return this.value;
	}

	public static ACROSS_UNION_TYPE valueOf(int value) {
		switch (value) {
		case 0:
			return ACROSS_UNION_TYPE_OFFICIAL;
		case 80001:
			return ACROSS_UNION_TYPE_UC;
		default:
			return ACROSS_UNION_TYPE_OFFICIAL;
		}
	}
}
