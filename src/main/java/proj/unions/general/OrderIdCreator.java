/*
 * Writes non-negative longs in base 61, with digits 0-9, a-z and A-Y, reads them back, and builds
 * order IDs from base-61 fields joined by "Z", which is outside the digit set, ending with the
 * current time in milliseconds.
 */
package proj.unions.general;

/**
 * 订单ID生成（自定义长度为61的进位算法）
 *
 */
public class OrderIdCreator
{
	/**
	 * Takes the remainder by 61 as the lowest digit and prepends it: 100 gives 100 % 61 = 39, 'D',
	 * then 1, so "1D". A negative num skips the loop and gives an empty string.
	 */
	public static String _10to61(long num)
	{
		if (num == 0) return "0";
		StringBuilder digits = new StringBuilder();
		for (long rest = num; rest > 0; rest = rest / 61)
		{
			digits.insert(0, OrderIdCreator._10to61_(rest % 61));
		}
		return digits.toString();
	}
	
	/**
	 * ASCII offsets: 0-9 plus 48 give '0'-'9', 10-35 plus 87 give 'a'-'z', 36-60 plus 29 give
	 * 'A'-'Y'; any other value gives char 0.
	 */
	private static char _10to61_(long digitValue)
	{
		char digit = 0;
		if (digitValue >= 0 && digitValue <= 9)
		{
			digit = (char) (digitValue + 48);
		}
		else if (digitValue >= 10 && digitValue <= 35)
		{
			digit = (char) (digitValue + 87);
		}
		else if (digitValue >= 36 && digitValue <= 60)
		{
			digit = (char) (digitValue + 29);
		}
		return digit;
	}
	
	/**
	 * Horner's rule: "1D" gives 1, then 1*61 + 39 = 100. Characters outside the digit set, 'Z'
	 * included, count as 0, and strings long enough to pass Long.MAX_VALUE wrap around.
	 */
	public static long _61to10(String str)
	{
		long num = 0;
		char[] chars = str.toCharArray();
		for (char digit : chars)
		{
			if (num > 0) num *= 61;
			num += OrderIdCreator._61to10_(digit);
		}
		return num;
	}
	
	private static int _61to10_(char digit)
	{
		int digitValue = 0;
		if (digit >= '0' && digit <= '9')
		{
			digitValue = digit - '0';
		}
		else if (digit >= 'a' && digit <= 'z')
		{
			digitValue = digit - 'a' + 10;
		}
		else if (digit >= 'A' && digit <= 'Y')
		{
			digitValue = digit - 'A' + 36;
		}
		return digitValue;
	}
	
	/**
	 * Six fields plus the time; a null arg1 or arg2 throws NullPointerException on unboxing.
	 */
	public static String createOrderId(Integer arg1, Integer arg2, long arg3, int arg4, int arg5, int arg6)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(OrderIdCreator._10to61(arg1)).append("Z");
		sb.append(OrderIdCreator._10to61(arg2)).append("Z");
		sb.append(OrderIdCreator._10to61(arg3)).append("Z");
		sb.append(OrderIdCreator._10to61(arg4)).append("Z");
		sb.append(OrderIdCreator._10to61(arg5)).append("Z");
		sb.append(OrderIdCreator._10to61(arg6)).append("Z");
		sb.append(OrderIdCreator._10to61(System.currentTimeMillis()));
		return sb.toString();
	}
	
	/**@param 列如：101#2#6
	 */
	public static String createOrderId(String nid)
	{
		// "101#2#6" gives "1EZ2Z6Z" followed by the time digits, as 101 = 1*61 + 40 and 40 is 'E'.
		// A field that is not a decimal long makes Long.parseLong throw NumberFormatException.
		StringBuilder sb = new StringBuilder();
		String[] fields = nid.split("#");
		for (String field : fields)
		{
			sb.append(OrderIdCreator._10to61(Long.parseLong(field))).append("Z");
		}
		sb.append(OrderIdCreator._10to61(System.currentTimeMillis()));
		return sb.toString();
	}
}
