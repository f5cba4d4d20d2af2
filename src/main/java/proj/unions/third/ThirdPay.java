package proj.unions.third;

public class ThirdPay {
	/** The signed-in user's id, set on login. */
	public static String userID = "";
}
