package proj.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Static helpers: device and store information, file operations and texture format choice.
 */
public class Util {
	/**
	 * Texture compression bits of "texture_compress_mask" and their folder names, in order of
	 * preference: 1 ETC1 (pkm), 2 PVRTC (pvr), 4 ATITC (atc), 8 S3TC (dds). ETC1 is the fallback
	 * every GLES 2.0 device reads.
	 */
	private static final long[] COMPRESS_BITS = { 2, 4, 8 };
	private static final String[] COMPRESS_NAMES = { "pvr", "atc", "dds" };

	private Util() {
	}

	public static String expandException(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Free bytes usable at path. */
	public static long getAvailableStore(String path) {
		return new File(path).getUsableSpace();
	}

	public static long getTotalStore(String path) {
		return new File(path).getTotalSpace();
	}

	/** Whether the SD card has room for size bytes. */
	public static boolean hasEnoughStore(long size) {
		return getAvailableStore(getSdCardPath()) > size;
	}

	/** Size as text, e.g. 512B, 1.50KB, 12.34MB. */
	public static String getFormatSize(long size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double v = size;
		int u = 0;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return u == 0 ? size + units[0] : String.format(Locale.US, "%.2f%s", v, units[u]);
	}

	/** Names in the folder, or null when it is not a readable folder. */
	public static String[] fileList(String path) {
		return new File(path).list();
	}

	/** Deletes a file or a folder with everything in it. */
	public static boolean deleteDir(File dir) {
		String[] children = dir.list();
		if (children != null) {
			for (String child : children) {
				deleteDir(new File(dir, child));
			}
		}
		return dir.delete();
	}

	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getVersionCode(Context ctx) {
		PackageInfo info = getPackageInfo(ctx);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context ctx) {
		PackageInfo info = getPackageInfo(ctx);
		return info == null ? "" : info.versionName;
	}

	/** First IPv4 address of an interface that is not the loopback, or null. */
	public static String getLocalIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// no interface can be read
		}
		return null;
	}

	/** DHCP data of the Wi-Fi link; all zero when there is none. */
	public static DhcpInfo getDHCPInfo(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo info = wm.getDhcpInfo();
		return info != null ? info : new DhcpInfo();
	}

	/** Device id, or "" when it can not be read (newer systems refuse it to apps). */
	public static String getIMEI(Context ctx) {
		try {
			String id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMSI(Context ctx) {
		try {
			String id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	/** Texture folder name for the device's compression mask (see COMPRESS_BITS). */
	public static String getCompress(long mask) {
		for (int i = 0; i < COMPRESS_BITS.length; i++) {
			if ((mask & COMPRESS_BITS[i]) != 0) {
				return COMPRESS_NAMES[i];
			}
		}
		return "pkm";
	}

	/** Free memory in bytes. */
	public static long getAvailableMemory(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	public static boolean detectOpenGLES20(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}
}
