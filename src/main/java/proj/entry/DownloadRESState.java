/*
 * Downloads each resource file listed in an UpdateElement, one at a time, and drives every step
 * through messages posted to the shared Handler. Message 82 either starts the file at fileIndex
 * or, once the index reaches the file count, applies the version's delete list and posts message 9
 * with the collected files. DownloadCallback and DownloadStreamProcessor report progress and
 * failures back as message codes, which showDialog turns into progress view updates or blocking
 * confirm dialogs. The runnable flag, the current entity and confirmDialog are shared between the
 * download callbacks and these handlers, and onExit clears runnable to stop the write loop.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.exception.NotEnoughSpaceException;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.MultiThreadRetryBrokenHttpConnector;
import proj.syjt.ResUpdateView;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.xml.FileElement;
import proj.xml.UpdateElement;

public class DownloadRESState implements Constant, State {
	private Logger logger;
	private GameApplication application;
	private Handler handler;
	private Activity context;
	private UpdateElement update;
	/**
	 * Index into update's file list of the file being fetched; it only grows, by one per next()
	 * call.
	 */
	private int fileIndex;
	private DownloadEntity entity;
	/**
	 * Zero-length array used only as the monitor that guards progressDialog in onExit.
	 */
	private byte[] progressLock = new byte[0];
	private ProgressDialog progressDialog;
	/**
	 * Read on every pass of the write loop; once onExit sets it false, the loop stops after its
	 * current chunk.
	 */
	private boolean runnable;
	/**
	 * Files finished so far, each paired with its FileElement type, and sent on in message 9.
	 */
	private ArrayList<ResouceEntity> resources;
	private ConfirmDialog confirmDialog;
	private int progress;
	/**
	 * Stays -1 until message 82 picks the first file, so the title built for id 83 at startup uses
	 * -1.
	 */
	private int elementVersion;

	public DownloadRESState(Activity context, UpdateElement update, Handler handler, Logger logger) {
		super();
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = GameApplication.getInstance();
		this.runnable = true;
		this.progressDialog = null;
		this.update = update;
		this.fileIndex = 0;
		this.progress = 0;
		this.entity = null;
		this.resources = new ArrayList<ResouceEntity>();
		this.confirmDialog = null;
		this.elementVersion = -1;
	}
	/**
	 * A file is added to resources only if the entity reports it as already downloaded; the index
	 * then moves on and message 82 starts the next file or the final step.
	 */
	private void next() {
		if (entity.isAlreadyDownloaded()) {
			File file = new File(entity.getRealPath());
			FileElement e = update.getFile(fileIndex);
			resources.add(new ResouceEntity(file, e.getType()));
		}
		fileIndex++;
		progress = 0;
		handler.sendEmptyMessage(82);
	}
	class DownloadCallback implements Callback {
		/**
		 * One callback is made per file, so this flag lets doFailed and doInsufficient post their
		 * message at most once, and only while no confirm dialog is open.
		 */
		private boolean failed = false;
		@Override
		public void doCompleted() {
			next();
		}

		@Override
		public void doFailed() {
			if (!failed) {
				failed = true;
				if (confirmDialog == null) {
					logger.debug("res doFailed");
					handler.sendEmptyMessage(87);
				}
			}
		}
		@Override
		public void doRunning(int progress) {
			// Wraps the percentage in a Bundle under "progress" and posts it as message 86.
			Message msg = handler.obtainMessage(86);
			Bundle b = new Bundle();
			b.putInt("progress", progress);
			msg.setData(b);
			handler.sendMessage(msg);
		}

		@Override
		public void doTimeout() {
			// Unlike the failure paths, a timeout is not guarded by the failed flag, so it posts
			// 85 each time it is reported while no dialog is open.
			if (confirmDialog == null) {
				handler.sendEmptyMessage(85);
			}
		}

		@Override
		public void doSetup() {
			handler.sendEmptyMessage(84);			
		}
		@Override
		public void doInsufficient() {
			if (!failed) {
				failed = true;
				if (confirmDialog == null) {
					handler.sendEmptyMessage(88);
				}
			}
		}
	}	
	class DownloadStreamProcessor extends BaseStreamProcessor {
		/**
		 * Bytes read from the network per chunk before each write to the temp file.
		 */
		private static final int BUFFER_SIZE = 2048;
		@Override
		public boolean process(InputStream ins, OutputStream outs, long startPoint, long total,
				Callback callback) {
			boolean status = false;
			byte[] buff = new byte[BUFFER_SIZE];
			int read = 0;
			int count = 0;
			RandomAccessFile raf = null;
			try {
				// Space is checked against the full size before anything is opened; a shortfall
				// becomes NotEnoughSpaceException and message 88.
				if (Util.hasEnoughStore(total)) {
					File file = new File(DownloadRESState.this.entity.getTempPath());
					logger.debug("tmp:"+file.getAbsolutePath());
					// Mode "rws" makes each write reach storage together with file metadata, so a
					// partial temp file stays usable for resuming.
					raf = new RandomAccessFile(file, "rws");
					// Writing resumes at startPoint, the size already on disk, and does not start
					// over from zero.
					raf.seek(startPoint);	
					progress = 0;
					while (true) {
						try {
							read = ins.read(buff);
						} catch (IOException e) {
							// Read errors are rewrapped so the catch below can tell a network
							// failure (85) apart from a local file error (87).
							throw new NetworkErrorException(e);
						}
						if (read > 0) {
							raf.write(buff, 0, read);
							DownloadRESState.this.entity.addDownloadedSize(read, false);
							// report progress on the first and then every 50th written chunk
							if (count++ % 50 == 0) {
								// Percent of the full size done, computed in long to avoid
								// overflow, e.g. 512000 of 1024000 bytes gives 50; a total of zero
								// throws ArithmeticException, which the last catch turns into
								// message 87.
								progress = (int) (DownloadRESState.this.entity.getDownloadedSize() * 100L / total);
								callback.doRunning(progress);
							}
						}

						// The final chunk is still written before a -1 ends the loop, because the
						// read > 0 test comes first.
						if (read == -1 || !runnable) {
							break;
						}
					}
					logger.debug("write res successfully:" + DownloadRESState.this.entity.getTempName()
							+ "(" + Util.getFormatSize(total) + ")");
				} else {
					throw new NotEnoughSpaceException("sd card has no enough space for:"
							+ Util.getFormatSize(total));
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException so that a temp file that
				// cannot be opened is handled on its own; it is still shown as an IO failure (87).
				logger.error(e.toString());
				handler.sendEmptyMessage(87);
				return status;
			} catch (NetworkErrorException e) {
				logger.error(e.getMessage());
				handler.sendEmptyMessage(85);
				return status;
			} catch (IOException e) {
				logger.error(e.toString());
				handler.sendEmptyMessage(87);
				return status;
			} catch (NotEnoughSpaceException e) {
				logger.error(e.getMessage());
				handler.sendEmptyMessage(88);
				return status;
			} catch (Exception e) {
				logger.error(e.toString());
				handler.sendEmptyMessage(87);
				return status;
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						logger.error(e.toString());
					}
				}
			}
			// When the loop stops early because runnable was cleared, the entity is not finished,
			// so false is returned with no message posted.
			if (DownloadRESState.this.entity.finished()) {
				status = rename();
				if (!status) {
					handler.sendEmptyMessage(87);
				}
			}
			return status;
		}
	}
	/**
	 * A separator is added to the directory path so that, e.g., "/data/game2/a" does not pass for
	 * "/data/game"; canonical paths resolve ".." entries first.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
	private boolean rename() {
		boolean status = false;
		File from = new File(entity.getTempPath());
		File to = new File(entity.getRealPath());
		// Any older copy is removed first so the renamed temp file can take the final name.
		if (to.exists()) {
			to.delete();
		}
		if (!from.renameTo(to)) {
			logger.error("rename res from:" + entity.getTempName() + " to:"
					+ entity.getRealName() + " failed");
		} else {
			logger.debug("rename res from:" + entity.getTempName() + " to:"
					+ entity.getRealName());
			status = true;
		}
		return status;
	}
	@Override
	public boolean handle(Message msg) {
		boolean handle = true;
		switch (msg.what) {
			case 82 :
				// Equality here means every file has been through next(), which moves the index
				// forward whether or not the file was kept.
				if (fileIndex == update.getFileSize()) {
					// The delete list is read from the updates folder of the newest resource
					// version, getNewestVersion(1).
					String filePath = application.getGamePath() + "/updates/" + update.getNewestVersion(1) + "/" + "delete.del";
					File f = new File(filePath);
					logger.debug("game path:" + application.getGamePath() + "/updates/" + update.getNewestVersion(1) + "/" + "delete.del");
					if (f.exists()) {
						try {
							FileInputStream fin = new FileInputStream(f);
							InputStreamReader din = new InputStreamReader(fin);
							BufferedReader in = new BufferedReader(din);
							File gameDir = new File(application.getGamePath() + "/");
							String str;
							while ((str = in.readLine()) != null) {
								logger.debug("deleting file:" + application.getGamePath() + "/" + str);
								File del = new File(application.getGamePath() + "/" + str);
								// Listed paths that resolve outside the game directory are
								// skipped, and the rest of the list is still processed.
								if (!isInsideDirectory(gameDir, del)) {
									logger.warn("skip deleting file outside game path:" + str);
									continue;
								}
								if (del.exists()) {
									del.delete();
								}
							}
							fin.close();
						} catch (IOException e) {
							logger.warn(e.toString());
						}
						f.delete();
						// the list was downloaded like a package: it must not go on to the unzip
						for (int i = resources.size() - 1; i >= 0; i--)
							if (f.equals(resources.get(i).getFile())) resources.remove(i);
					}
					// Message 9 carries the kept files plus the newest library (0) and resource
					// (1) versions.
					Message m = handler.obtainMessage(9);
					Bundle bundle = new Bundle();
					bundle.putSerializable("resource_array_list", resources);
					bundle.putInt("library_download_version", update.getNewestVersion(0));
					bundle.putInt("resource_download_version", update.getNewestVersion(1));
					m.setData(bundle);
					handler.sendMessage(m);
				} else {
					FileElement e = update.getFile(fileIndex);
					elementVersion = e.getVersion();
					String url = e.getUrl();
					String name = new File(url).getName();
					String saveDir = application.getString("UPDATE_DIR", application.getGamePath(), String.valueOf(elementVersion));
					logger.debug("saveDir:" + saveDir);
					new File(saveDir).mkdirs();
					entity = new DownloadEntity(url, saveDir, name);
					logger.debug("entity=new DownloadEntity("+url + ")");
					// An entity already complete on disk is skipped without a connection, and
					// next() records it.
					if (entity.isAlreadyDownloaded()) {
						logger.debug(entity.getRealName() + " already downloaded("
								+ entity.getFullSize() + "), skip it!");
						next();
					} else {
						if (entity.isDownloading()) {
							String path = entity.getTempPath();
							// For a partial temp file, its current length becomes the downloaded
							// size, which the connector then passes on as the resume point.
							entity.addDownloadedSize(new File(path).length(), true);
							logger.debug(entity.getRealName() + " is downloading("
									+ entity.getDownloadedSize() + "), continue it!");
						}
						new DownloadStreamProcessor().setLogger(logger);
						DownloadCallback callback = new DownloadCallback();
						// The callback created here receives all of this file's progress,
						// completion and failure events.
						MultiThreadRetryBrokenHttpConnector.connect(application, entity, callback);
					}
				}
			break;
			default :
				handle = false;
				logger.warn("Unknown handle(" + msg.what + ")");
			break;
		}
		return handle;
	}

	@Override
	public void onEntry() {
		handler.sendEmptyMessage(81);
	}

	@Override
	public void onExit() {
		// The dialog is dismissed under progressLock, and runnable is cleared after that to stop
		// any running write loop.
		synchronized (progressLock) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		runnable = false;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public Dialog showDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 81 :
				// Both branches post 83 and then 82; only the normal path also clears
				// confirmDialog first.
				if(application.getBoolean("LOGININ_GAME_DIRECTLY")) {
					handler.sendEmptyMessage(83);
					handler.sendEmptyMessage(82);
					break;
				}
				confirmDialog = null;
				handler.sendEmptyMessage(83);
				handler.sendEmptyMessage(82);
			break;
			case 83 :
				// Resets the progress view to state 0 with an empty file name before the first
				// file is known.
				ResUpdateView.noticString = I18n.translate("progress_dialog_title_download_res", "", elementVersion);
				ResUpdateView.updateBarString = I18n.translate("progress_dialog_content_download", "", "", "");
				ResUpdateView.setState(0);
			break;
			case 84 :
				ResUpdateView.noticString = I18n.translate("progress_dialog_title_download_res", entity.getRealName(), elementVersion);
				ResUpdateView.updateLoading(entity);
			break;
			case 86 :
				ResUpdateView.setState(1);
				ResUpdateView.updateLoading(entity);
			break;
			case 88 :
				// onExit runs first so a download still running stops before the blocking dialog
				// opens; the positive button clears confirmDialog and posts 0.
				onExit();
				confirmDialog = new ConfirmDialog(context) {

					@Override
					public boolean onClickNegative() {
						return true;
					}

					@Override
					public boolean onClickPositive() {
						confirmDialog = null;
						handler.sendEmptyMessage(0);
						return true;
					}
				};
				confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.translate("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n.translate("confirm_dialog_content_failed_io_insufficient"));
				confirmDialog.setCancelable(false);
				dialog = confirmDialog.create();
			break;
			case 87 :
				onExit();
				confirmDialog = new ConfirmDialog(context) {

					@Override
					public boolean onClickNegative() {
						return true;
					}

					@Override
					public boolean onClickPositive() {
						confirmDialog = null;
						handler.sendEmptyMessage(0);
						return true;
					}
				};
				confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.translate("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n.translate("confirm_dialog_content_failed_io"));
				confirmDialog.setCancelable(false);
				logger.debug("res show io failed");
				dialog = confirmDialog.create();
			break;
			// Id -2 and a timeout (85) share the network failure dialog.
			case -2 :
			case 85 :
				onExit();
				confirmDialog = new ConfirmDialog(context) {

					@Override
					public boolean onClickNegative() {
						return true;
					}

					@Override
					public boolean onClickPositive() {
						confirmDialog = null;
						handler.sendEmptyMessage(0);
						return true;
					}
				};
				confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.translate("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n.translate("confirm_dialog_content_failed_network"));
				confirmDialog.setCancelable(false);
				logger.debug("res show connect failed");
				dialog = confirmDialog.create();
			break;
			default :
				logger.warn("Unknown show dialog(" + id + ")");
			break;
		}
		return dialog;
	}
}
