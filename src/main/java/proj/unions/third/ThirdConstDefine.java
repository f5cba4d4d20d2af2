package proj.unions.third;

import com.u8.sdk.U8SDK;

public class ThirdConstDefine {
	/** Folder of L's log files (with the trailing separator): this app's files folder. */
	public static String logPath = U8SDK.getInstance().getApplication().getFilesDir().getPath() + "/";
}
