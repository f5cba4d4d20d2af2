/*
 * Unpacks library and resource package files on a background thread and commits the versions given
 * to the constructor. onEntry posts 91 and starts UnzipThread, which unpacks each ResouceEntity in
 * order while runnable holds. Under lock it then saves the library files and versions, deletes the
 * package files and posts 101. An unzip error posts 95. Message 97 stops the thread and offers to
 * delete the package that was being unpacked. The lock and the finished flag keep a late 97 from
 * cancelling a run that has already committed.
 */
package proj.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.u8.sdk.U8SDK;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.exception.UnzipNoEntryException;
import proj.syjt.ResUpdateView;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.util.ZipUtil;

public class DecompressRESState implements Constant, proj.core.State
{
	private GameApplication application;

	private Activity context;

	private Handler handler;
	private Logger logger;

	/**
	 * Versions written once unpacking succeeds; resNewestVersion also appears in the dialog
	 * titles.
	 */
	private int libNewestVersion;

	private int resNewestVersion;

	/**
	 * Guards the final commit in UnzipThread and the cancel in showDialog(97), so the two cannot
	 * interleave.
	 */
	private byte[] lock = new byte[0];

	private ArrayList<ResouceEntity> resources;

	private ProgressBar progressBar;

	/**
	 * Cleared by onExit; the unzip loop then stops before the next package, and the final commit
	 * is skipped.
	 */
	private boolean runnable;

	private ArrayList<File> librarys;
	/**
	 * Resource files unpacked when USE_LOCAL_FILELIST is set, written together with the version.
	 */
	private ArrayList<File> resNew;

	private UnzipThread thread;

	/**
	 * Package file currently being unpacked, kept so that a failure can delete it.
	 */
	private File currentDecompress;

	/**
	 * Set after a successful commit; a later 97 is then ignored.
	 */
	private boolean finished;
	public DecompressRESState(Activity context, int libNewestVersion,
			final int resNewestVersion, final ArrayList<ResouceEntity> resources,
			final Handler handler, final Logger logger)
	{
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = GameApplication.getInstance();

		this.libNewestVersion = libNewestVersion;
		this.resNewestVersion = resNewestVersion;
		this.resources = resources;
		this.progressBar = null;
		this.runnable = true;
		this.librarys = new ArrayList<File>();

		this.resNew = new ArrayList<File>();
		this.thread = null;

		this.currentDecompress = null;

		this.finished = false;
	}

	/**
	 * Deletes the package file that was being unpacked; clearing the field makes a second call do
	 * nothing.
	 */
	public void deleteFailed()
	{
		if (currentDecompress != null && currentDecompress.exists())
		{
			logger.warn("delete file:" + currentDecompress.getAbsolutePath() + " for unzip failed!");

			currentDecompress.delete();
			currentDecompress = null;
		}
	}

	@Override
	public boolean handle(Message msg)
	{
		switch (msg.what)
		{

		// unzip progress
		case 93:
			ResUpdateView.setState(1);
			// Progress is halved, e.g. 60 draws 30.
			ResUpdateView.setLoadBar(msg.getData().getInt("progress") / 2);
			break;

		// current unzip entry
		case 94:
			ResUpdateView.updateBarString = msg.getData().getString("element");
			break;

		default:
			break;
		}

		// Returns false for every id, including the ones it handled.
		return false;
	}

	@Override
	public void onEntry()
	{

		handler.sendEmptyMessage(91);
		thread = new UnzipThread();
		
		thread.start();

		logger.debug("start unzip thread");
	}

	@Override
	public void onExit()
	{
		if (progressBar != null)
		{
			progressBar = null;
		}

		// Stops UnzipThread at its next loop check and skips the commit if that has not run yet.
		runnable = false;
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
		case 91:
			ResUpdateView.setState(0);
			break;

		// I/O failure
		case 95:
		{
			// Stops further unpacking before the dialog is shown; confirming it sends message 0.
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
			builder.setTitle(I18n.c("progress_dialog_title_decompress_res", resNewestVersion));
			builder.setMessage(I18n.c("confirm_dialog_content_failed_io"));
			builder.setCancelable(false);
			ret = builder.create();
		}
			break;

		// unzip failure
		case 97:
		{
			synchronized (lock)
			{
				// Once the commit has finished, the failure is stale and no dialog is returned.
				if(finished)
				{
					logger.warn("False failed message for has finished decompress, skit it!");
					return ret;
				}
					
				
				if (thread != null && thread.isAlive())
				{
					// Interrupting the thread and clearing runnable through onExit keep it from
					// committing versions.
					thread.interrupt();
				}
				onExit();
			}

			builder = new ConfirmDialog(context)
			{

				@Override
				public boolean onClickPositive()
				{
					// Removes the package that failed, then sends 0.
					deleteFailed();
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
			builder.setTitle(I18n.c("progress_dialog_title_decompress_res", resNewestVersion));
			builder.setMessage(I18n.c("confirm_dialog_content_failed_unzip"));
			builder.setCancelable(false);
			ret = builder.create();
		}
			break;

		}

		return ret;
	}

	class UnzipThread extends Thread
	{
		@Override
		public void run()
		{
			logger.debug("run unzip thread");

			try
			{
				ZipUtil.setUpdateMsg(93, 94);
				ZipUtil.setHandler(handler);
				ZipUtil.setApplication(application);
				boolean decompressLib = false;
				boolean decompressRes = false;
				// Packages are unpacked in list order, and the loop also ends once runnable turns
				// false.
				for (int i = 0; i < resources.size() && runnable; i++)
				{
					ZipUtil.setRange(0, 100);
					currentDecompress = resources.get(i).getFile();
					String pathToSave = resources.get(i).getPath();
					ResUpdateView.noticString = I18n.c("progress_decompress_title_update_apk"
								, resources.get(i).getFile().getName());

					InputStream is = resources.get(i).getInputStream();

					logger.debug("unzip:" + pathToSave + "("+ i+ "/"+ resources.size() + ")");

					String destFilePath = "";
					// type 2: library package
					if (resources.get(i).getType() == 2)
					{
						destFilePath = U8SDK.getInstance().getApplication().getDir(application.getString("LIBRARY_DIR"),Context.MODE_PRIVATE).getPath();
						try 
						{
							// An UnzipNoEntryException is only logged, and the package still
							// counts as unpacked; any other error deletes the package file and is
							// rethrown to the outer catch, which posts 95.
							ZipUtil.unZipFolder(is, destFilePath, librarys);
						}catch(UnzipNoEntryException ex)
						{
							logger.warn(Util.expandException(ex));
						}catch (Exception e)
						{
							deleteFailed();
							throw e;
						}
						decompressLib = true;
						logger.debug("librarys.size:" + librarys.size());
					}
					else
					{
						destFilePath = application.getGamePath();

						try
						{
							if (application.getBoolean("USE_LOCAL_FILELIST"))
							{
								ZipUtil.unZipFolder(is, destFilePath, resNew);
							} else
							{
								// Without a local file list the unpacked files are not collected.
								ZipUtil.unZipFolder(is, destFilePath, null);
							}
						}catch(UnzipNoEntryException ex)
						{
							logger.warn(Util.expandException(ex));
						} catch (Exception e)
						{
							deleteFailed();
							throw e;
						}
						decompressRes = true;
					}
					logger.debug("decompress " + pathToSave + " to:" + destFilePath);

					// Message 86 is posted after each package.
					handler.sendEmptyMessage(86);
					is.close();
				}

				synchronized (lock)
				{
					if (runnable)
					{
						// The commit runs only if the state was not exited in the meantime.
						if (decompressLib)
						{
							// The library list and version are saved only when some library file
							// was unpacked.
							if (librarys.size() > 0)
							{
								// 写入库版本号
								LibraryHelper.getInstance().saveLibraries(librarys);
								LibraryHelper.getInstance().saveVersion(libNewestVersion);
								logger.debug("update lib version to:"+ libNewestVersion);
							}else
							{
								logger.warn("server request update library:"+ libNewestVersion + ", while no libary upated, something all right?");
							}
							
						} else
						{
							logger.debug("do not update lib version for no updating");
						}
						if (decompressRes)
						{
							// 写入资源包的正确的版本号 还有文件列表
							if (application.getBoolean("USE_LOCAL_FILELIST"))
							{
								// With a local file list the version is written with the new files
								// and false, and it is skipped if none were produced; otherwise it
								// is written with null and true.
								if(resNew.size() > 0){
									ResourceVersionHelper.getInstance().writeDataToVer(resNewestVersion, resNew,false);
									logger.debug("update res version to:"+ resNewestVersion);
								} else 
								{
									logger.warn("server request update res:"+ resNewestVersion + ", while no res upated, something all right?");
								}
								
							} else
							{
								ResourceVersionHelper.getInstance().writeDataToVer(resNewestVersion, null, true);
								logger.debug("update res version to:"+ resNewestVersion);
							}
						} else
						{
							logger.debug("do not update res version for no updating");
						}
						// 解压完成则删除压缩包文件
						for (int i = 0; i < resources.size(); i++)
						{
							// Each package file is deleted once the versions are written, and the
							// list is then emptied.
							if (resources.get(i).getFile() != null)
							{
								resources.get(i).getFile().delete();
								logger.debug("delete "+ resources.get(i).getFile().getPath());
							}
						}
						
						resources.clear();
						handler.sendEmptyMessage(101);
						// finished is set inside the lock, so a later 97 sees it.
						finished = true;
					}
				}
			} catch (InterruptedException e)
			{
				// An InterruptedException is only logged, and no message is sent.
				logger.error(Util.expandException(e));
			} catch (Exception e)
			{
				logger.error(Util.expandException(e));
				handler.sendEmptyMessage(95);
			}
		}
	}
}
