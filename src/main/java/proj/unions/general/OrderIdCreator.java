package proj.unions.general;

/**
 * 订单ID生成（自定义长度为61的进位算法）
 *
 */
public class OrderIdCreator
{
	/**
	 * Digits are 0-9, a-z, A-Y (61 symbols). 'Z' is left out so it can separate fields. For
	 * example, 100 = 1*61 + 39 gives "1D". A negative value gives an empty string.
	 */
	public static String _10to61(long arg_Num)
	{
		if (arg_Num == 0) return "0";
		StringBuilder ZHS = new StringBuilder();
		for (long N = arg_Num; N > 0; N = N / 61)
		{
			ZHS.insert(0, OrderIdCreator._10to61_(N % 61));
		}
		return ZHS.toString();
	}
	
	private static char _10to61_(long arg_Num)
	{
		char ZH = 0;
		if (arg_Num >= 0 && arg_Num <= 9)
		{
			ZH = (char) (arg_Num + 48);
		}
		else if (arg_Num >= 10 && arg_Num <= 35)
		{
			ZH = (char) (arg_Num + 87);
		}
		else if (arg_Num >= 36 && arg_Num <= 60)
		{
			ZH = (char) (arg_Num + 29);
		}
		return ZH;
	}
	
	public static long _61to10(String arg_Str)
	{
		long N10 = 0;
		char[] CharS = arg_Str.toCharArray();
		for (char CH : CharS)
		{
			// Leading zeros add nothing, since the total stays 0. Unknown characters count as 0.
			// Long input can overflow the long.
			if (N10 > 0) N10 *= 61;
			N10 += OrderIdCreator._61to10_(CH);
		}
		return N10;
	}
	
	private static int _61to10_(char strZH)
	{
		int iCharNum = 0;
		if (strZH >= '0' && strZH <= '9')
		{
			iCharNum = strZH - '0';
		}
		else if (strZH >= 'a' && strZH <= 'z')
		{
			iCharNum = strZH - 'a' + 10;
		}
		else if (strZH >= 'A' && strZH <= 'Y')
		{
			iCharNum = strZH - 'A' + 36;
		}
		return iCharNum;
	}
	
	/**
	 * Null Integer arguments fail on unboxing. The last field is the current time in milliseconds,
	 * so two calls within the same millisecond with equal arguments give the same id.
	 */
	public static String createOrderId(Integer arg1, Integer arg2, long arg3, int arg4, int arg5, int arg6)
	{
		StringBuilder SB = new StringBuilder();
		SB.append(OrderIdCreator._10to61(arg1)).append("Z");
		SB.append(OrderIdCreator._10to61(arg2)).append("Z");
		SB.append(OrderIdCreator._10to61(arg3)).append("Z");
		SB.append(OrderIdCreator._10to61(arg4)).append("Z");
		SB.append(OrderIdCreator._10to61(arg5)).append("Z");
		SB.append(OrderIdCreator._10to61(arg6)).append("Z");
		SB.append(OrderIdCreator._10to61(System.currentTimeMillis()));
		return SB.toString();
	}
	
	/**@param 列如：101#2#6
	 */
	public static String createOrderId(String nid)
	{
		StringBuilder SB = new StringBuilder();
		String[] Array = nid.split("#");
		for (String S : Array)
		{
			SB.append(OrderIdCreator._10to61(Long.parseLong(S))).append("Z");
		}
		SB.append(OrderIdCreator._10to61(System.currentTimeMillis()));
		return SB.toString();
	}
}
