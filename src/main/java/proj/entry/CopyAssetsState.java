/*
 * Unpacks the library and resource packages bundled in the app's assets when they are newer than
 * the installed versions. onEntry scans the root asset folders named res<N> or lib<N>. If none is
 * newer it posts message 3. Otherwise it runs CopyThread, which opens the matching .zip/.smf
 * entries as ResouceEntity streams in resInput and posts 1005. That message leads through
 * showDialog (1005 to 1006) to handle, which starts UnzipThread. UnzipThread unpacks the streams,
 * records the new versions and posts 3, or posts 1004 to show the I/O failure dialog. ZipUtil
 * reports progress as 1002 and 1003, which drive ResUpdateView.
 */
package proj.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.u8.sdk.U8SDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.syjt.ResUpdateView;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Resources;
import proj.util.Util;
import proj.util.ZipUtil;

public class CopyAssetsState implements Constant, proj.core.State
{
	private GameApplication application;
	private Activity context;

	private AssetManager assetManager;
	private ProgressDialog progressDialog;
	private Handler handler;
	private Logger logger;
	private int progress;

	/**
	 * Installed library version, read once at construction; -1 means nothing is installed, so any
	 * asset version counts as newer.
	 */
	private int libNowVersion;
	/**
	 * Files unpacked from library packages; ZipUtil adds them and LibraryHelper saves them once
	 * unpacking ends.
	 */
	private ArrayList<File> librarys;

	private Thread thread;
	private Bundle bundle;

	/**
	 * Asset versions that CopyThread actually queued; UnzipThread re-checks them and writes them
	 * as the new installed versions, and they stay -1 when nothing of that kind was queued.
	 */
	private int libAssetsVersion;

	private int resNowVersion;
	private int resAssetsVersion;

	/**
	 * Asset folder names that parsed as res<N> or lib<N>, filled by onEntry and read by
	 * CopyThread.
	 */
	private List<String> resources;

	/**
	 * Package streams collected by CopyThread and consumed by UnzipThread; type 2 marks a library
	 * package and type 3 a resource package.
	 */
	ArrayList<ResouceEntity> resInput = null;

	public CopyAssetsState(final Activity context, Bundle bundle,
			final Handler handler, final Logger logger)
	{
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = GameApplication.getInstance();
		this.assetManager = this.context.getAssets();
		this.progressDialog = null;
		this.progress = 0;
		this.thread = null;
		this.bundle = bundle;
		this.resources = null;
		this.librarys = new ArrayList<File>();

		this.libNowVersion = LibraryHelper.getInstance().getVersion();
		this.resNowVersion = ResourceVersionHelper.getInstance().getResourceVersion();

		resAssetsVersion = -1;
		libAssetsVersion = -1;
	}

	/**
	 * True when nothing is installed or the asset version is strictly higher, e.g. installed 3
	 * with asset 4 gives true, asset 3 gives false.
	 */
	private boolean needUpdateLib(int newVersion)
	{
		return libNowVersion == -1 || newVersion > libNowVersion;
	}

	private boolean needUpdateRes(int newVersion)
	{
		return resNowVersion == -1 || newVersion > resNowVersion;
	}

	@Override
	public boolean handle(Message msg)
	{
		boolean ret = true;

		switch (msg.what)
		{
		// unzip progress
		case 1002:
			ResUpdateView.setState(1);
			progress = msg.getData().getInt("progress");
			// The bar shows half of ZipUtil's percentage, so progress 80 draws 40.
			ResUpdateView.setLoadBar(progress / 2);
			break;

		// current unzip entry
		case 1003:
			ResUpdateView.updateBarString = msg.getData().getString("element");
			break;

		// 解析完成，开始解压动作
		case 1006:
			// Unpacking runs on its own thread; message 1001 puts ResUpdateView into state 0.
			thread = new UnzipThread();
			thread.start();
			handler.sendEmptyMessage(1001);
			break;

		default:
			// Ids not listed here return false.
			ret = false;
		}

		return ret;
	}

	@Override
	public void onEntry()
	{
		try
		{
			String[] resList = assetManager.list("");
			boolean hasAssets = false;
			boolean needCopy = false;
			int assetsLibVersion = -1;
			int assetsResVersion = -1;
			resources = new ArrayList<String>();
			for (String res : resList)
			{
				// Skips names that contain neither 'res' nor 'lib'; a name that contains one of
				// them somewhere other than the start passes this test but matches neither branch
				// below.
				if (res.indexOf("res") == -1 && res.indexOf("lib") == -1)
				{
					continue;
				}
				res = res.trim();
				try
				{
					if (res.indexOf("res") == 0)
					{
						// The digits after the three-letter prefix are the version, so 'res12'
						// gives 12; a name like 'resources' throws NumberFormatException, which
						// the catch below only prints, and the name is not added.
						assetsResVersion = Integer.parseInt(res.substring(3));
						// One newer folder is enough to make needCopy true, and it then stays
						// true.
						needCopy = needCopy || needUpdateRes(assetsResVersion);
						hasAssets = true;
						resources.add(res);
					} else if (res.indexOf("lib") == 0)
					{
						assetsLibVersion = Integer.parseInt(res.substring(3));
						needCopy = needCopy || needUpdateLib(assetsLibVersion);
						hasAssets = true;
						resources.add(res);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if (needCopy)
			{
				// run() is called directly, so the packages are collected on the current thread
				// before onEntry returns.
				new CopyThread().run();
			} else
			{
				if (hasAssets)
				{
					logger.debug("libVersion:" + assetsLibVersion + "<="
							+ libNowVersion + ",resVersion:" + assetsResVersion
							+ "<=" + resNowVersion + ",unncecessarily copy assets");
				} else
				{
					logger.debug("no assets,no need copy");
				}
				// With a local file list the game path must exist even when nothing is copied.
				if (application.getBoolean("USE_LOCAL_FILELIST"))
				{
					File resDir = new File(application.getGamePath());
					if (!resDir.exists())
					{
						resDir.mkdirs();
					}
				}
				// UnzipThread also sends message 3 on success, so both paths continue the same
				// way.
				handler.sendEmptyMessage(3);
			}
		} catch (IOException e)
		{
			logger.error(e.toString());
			// If the assets cannot be listed, message 1004 shows the I/O failure dialog.
			handler.sendEmptyMessage(1004);
		}
	}

	@Override
	public void onExit()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public Dialog showDialog(int id)
	{
		AlertDialog ret = null;
		ConfirmDialog builder = null;

		switch (id)
		{
		// decompression started
		case 1001:
			ResUpdateView.setState(0);
			break;

		// I/O failure
		case 1004:
		{
			// Dismisses any progress dialog before the failure dialog is built; confirming it
			// sends message 0.
			onExit();

			builder = new ConfirmDialog(context)
			{

				@Override
				public boolean onClickPositive()
				{
					handler.sendEmptyMessage(0);
					return true;
				}

				@Override
				public boolean onClickNegative()
				{
					return true;
				}
			};
			builder.setPositiveString(I18n.c("confirm_dialog_positive"));
			builder.setTitle(I18n.c("progress_dialog_title_copy_res"));
			builder.setMessage(I18n.c("confirm_dialog_content_failed_io"));
			builder.setCancelable(false);
			ret = builder.create();
		}
			break;

		// assets collected, prepare to unzip
		case 1005:
		{
			// Both branches post 1006, which makes handle start UnzipThread.
			if (application.getBoolean("LOGININ_GAME_DIRECTLY"))
			{
				handler.sendEmptyMessage(1006);
			} else
			{
				handler.sendEmptyMessage(1006);
			}
		}
			break;

		}

		return ret;
	}

	class CopyThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// ZipUtil reports progress as 1002 and the current entry as 1003, which handle
				// turns into ResUpdateView updates.
				ZipUtil.setUpdateMsg(1002, 1003);
				ZipUtil.setHandler(handler);
				int assetsLibVersion = 0;
				int assetsResVersion = 0;

				// The folder name derived from the bundle's texture compression mask is matched
				// against subfolder names below.
				long mask = bundle.getLong("texture_compress_mask");
				String compress = Util.getCompress(mask);

				resInput = new ArrayList<ResouceEntity>();
				for (String res : resources)
				{
					if (res.indexOf("res") != -1)
					{
						assetsResVersion = Integer.parseInt(res.substring(3));

						if (!needUpdateRes(assetsResVersion))
							continue;

						String[] pathList = Resources.openPath(res);

						for (String path : pathList)
						{
							logger.debug("test the device support:" + path);
							// Only the first subfolder that matches the device format or 'pkm' is
							// used; the break after its entries ends the search.
							if (path.equals(compress) || path.equals("pkm"))
							{
								String[] entryPathList = Resources
										.openPath(res + File.separator + path);
								for (String entryPath : entryPathList)
								{
									if (entryPath.endsWith(".zip") 
											|| entryPath.endsWith(".smf"))
									{
										InputStream is = Resources
												.getNotCacheResourceAsStream(res
														+ File.separator
														+ path
														+ File.separator
														+ entryPath);
										// type 3: resource package
										resInput.add(new ResouceEntity(is,
												3, entryPath));
										// The version is recorded only when the folder actually
										// holds a package, so an empty folder leaves
										// resAssetsVersion unchanged; the same holds for
										// libAssetsVersion below.
										resAssetsVersion = assetsResVersion;
									}
								}
								break;
							}
						}
					} else if (res.indexOf("lib") != -1)
					{
						assetsLibVersion = Integer.parseInt(res.substring(3));
						if (!needUpdateLib(assetsLibVersion))
							continue;

						String[] entryPathList = Resources.openPath(res);
						for (String entryPath : entryPathList)
						{
							if (entryPath.endsWith(".zip") 
									|| entryPath.endsWith(".smf"))
							{
								InputStream is = Resources
										.getNotCacheResourceAsStream(res
												+ File.separator + entryPath);
								// type 2: library package
								resInput.add(new ResouceEntity(is,
										2, entryPath));
								libAssetsVersion = assetsLibVersion;
							}
						}
					}
				}
				
				logger.debug("assetsLibVersion " + assetsLibVersion 
						+ "   assetsResVersion :" + assetsResVersion);
				// Message 1005 is sent only after every stream has been queued.
				Message msg = handler.obtainMessage(1005);
				handler.sendMessage(msg);
			} catch (Exception e)
			{
				logger.error(e.toString());
				// Any failure while collecting, including a bad version number, shows the I/O
				// failure dialog.
				handler.sendEmptyMessage(1004);
			}

		}
	}

	class UnzipThread extends Thread
	{
		@Override
		public void run()
		{
			logger.debug("run unzip assets thread");

			// This first 1002 carries no data, so handle reads progress 0 and resets the bar.
			Message msg = handler.obtainMessage(1002);
			handler.sendMessage(msg);

			try
			{
				ZipUtil.setHandler(handler);
				boolean decompressLib = false;
				boolean hasDecompressRes = false;
				ArrayList<File> decompressRes = new ArrayList<File>();
				for (ResouceEntity entity : resInput)
				{
					// Re-checks each entry against the recorded asset versions; entries queued by
					// CopyThread normally pass.
					if ((entity.getType() == 2 && !needUpdateLib(libAssetsVersion))
							|| (entity.getType() == 3 && !needUpdateRes(resAssetsVersion)))
					{
						continue;
					}

					ZipUtil.setRange(0, 100);
					InputStream is = entity.getInputStream();
					ResUpdateView.noticString = I18n.c("progress_decompress_title_update_apk"
								,entity.getName());

					if (entity.getType() == 2)
					{
						// Libraries go to the app-private directory named by LIBRARY_DIR, and the
						// unpacked files are added to librarys.
						String libDir = U8SDK.getInstance().getApplication().getDir(application.getString("LIBRARY_DIR"), Context.MODE_PRIVATE)
								.getPath();
						logger.debug("[dest files] :" + libDir);
						ZipUtil.unZipFolder(is, libDir, librarys);
						decompressLib = true;
					}
					else
					{
						// The old resource folders go before the first resource package is unpacked.
						if (!hasDecompressRes && application.getBoolean("USE_LOCAL_FILELIST"))
						{
							String resNewPath = application.getGamePath();
							String[] fileList = Util.fileList(resNewPath);
							if (fileList != null)
							{// 删除旧文件
									for (String old : fileList)
									{
										// Deletes each top-level entry of the game path whose name
										// contains one of these substrings, so old data does not
										// mix with the new package; a failed delete is only
										// logged.
										if (old.indexOf("dataBin") != -1
												|| old.indexOf("effect") != -1
												|| old.indexOf("gameData") != -1
												|| old.indexOf("text") != -1
												|| old.indexOf("ui") != -1)
										{
											try
											{
												boolean success = Util.deleteDir(new File(resNewPath + File.separator + old));
												if (success) 
													logger.debug("delete dir:" + old + " successfully!");
										    	else
										    		logger.warn("failed to delete dir:" + old + "!"); 
											} catch (Exception e)
											{
												e.printStackTrace();
											}
										}

									}
							}
						}
						ZipUtil.unZipFolder(is, application.getGamePath(),
								decompressRes);
						// Set after the first resource package, so the cleanup above runs only
						// once.
						hasDecompressRes = true;
					}
					logger.debug("size:" + resInput.size() + " runnable:"
							+ resInput);
					// The bar is set to full after each package.
					ResUpdateView.setLoadBar(100);
				}

				// 写入库版本号
				if (decompressLib && librarys.size() > 0)
				{
					// Libraries and their version are saved only when some library file was
					// actually unpacked.
					LibraryHelper.getInstance().saveLibraries(librarys);
					LibraryHelper.getInstance().saveVersion(libAssetsVersion);
					logger.debug("update lib version to:" + libAssetsVersion);
				} else
				{
					logger.debug("do not update lib version for no updating");
				}

				// 写入正确的资源包的版本
				if (hasDecompressRes)
				{
					if (application.getBoolean("USE_LOCAL_FILELIST"))
					{
						if (decompressRes.size() > 0)
						{
							// With a local file list the version is written together with the
							// unpacked files, and it is skipped if none were produced.
							ResourceVersionHelper.getInstance().writeDataToVer(resAssetsVersion, decompressRes, true);
						}else
						{
							logger.warn("while no res copy, something all right?");
						}

					} else
					{
						ResourceVersionHelper.getInstance().writeDataToVer(
								resAssetsVersion, null, true);
					}
				}
				else
				{
					logger.debug("do not update res version for no updating");
				}

				// Success continues with message 3.
				handler.sendEmptyMessage(3);
			} catch (InterruptedException e)
			{

				// An interrupted unpack is only logged and sends no message.
				logger.error(e.toString());
			} catch (Exception e)
			{
				logger.error(e.toString());
				handler.sendEmptyMessage(1004);
			}
		}
	}
}
