/*
 * Runs an app-update download as a state. Entering posts message 41, and the dialog built for it,
 * once confirmed, creates a DownloadEntity in a per-version update folder. The entity is then
 * either reported complete at once or resumed or started through a retrying HTTP connector. The
 * inner callback and stream processor report back only by posting numbered messages to the shared
 * handler; those numbers match the cases of showDialog, which update the progress view or show
 * failure dialogs. A non-null confirmDialog also works as a flag: while it is set, failure and
 * timeout notices are dropped. onExit clears runnable, which ends the copy loop.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.exception.NotEnoughSpaceException;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.RetryBrokenHttpConnector;
import proj.syjt.ResUpdateView;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;

public class DownloadAPKState implements State, Constant {

	/**
	 * Turns connector events into handler messages. The failed flag lets only the first failure or
	 * low-space report from one callback instance post anything.
	 */
	class DownloadCallback implements Callback {

		private boolean failed = false;

		@Override
		public void doCompleted() {
			// Message 5 carries the final, renamed path under "apk_path", not the temporary one.
			Message msg = handler.obtainMessage(5);
			Bundle data = new Bundle();
			data.putString("apk_path", entity.getRealPath());
			msg.setData(data);
			handler.sendMessage(msg);
		}

		@Override
		public void doFailed() {
			if (!this.failed) {
				this.failed = true;

				// 下载失败, 释放进度提示框
				if (confirmDialog == null) {
					// Skipped while a confirm dialog is set, so one failure dialog is never
					// stacked on another.
					handler.sendEmptyMessage(45);
				}
			}
		}

		@Override
		public void doInsufficient() {
			if (!this.failed) {
				this.failed = true;

				if (confirmDialog == null) {
					handler.sendEmptyMessage(46);
				}
			}
		}

		@Override
		public void doRunning(int progress) {
			Message msg = handler.obtainMessage(44);
			Bundle data = new Bundle();
			data.putInt("progress", progress);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		@Override
		public void doSetup() {
			handler.sendEmptyMessage(42);
		}

		@Override
		public void doTimeout() {
			// Unlike the two methods above, there is no failed guard here, so each timeout with no
			// dialog set posts 43 again.
			if (confirmDialog == null) {
				handler.sendEmptyMessage(43);
			}
		}
	}

	/**
	 * Copies the response body into the temp file from the resume offset and maps each kind of
	 * failure to a handler message.
	 */
	class DownloadStreamProcessor extends BaseStreamProcessor {

		private static final int BUFFER_SIZE = 2048;

		@Override
		public boolean process(InputStream bis, OutputStream fos, long startPos, long totalLength, Callback cb) {
			boolean ok = false;

			byte[] data = new byte[BUFFER_SIZE];
			int bytes;

			int count = 0;
			RandomAccessFile ras = null;
			try {
				// 检测sd水位线
				if (!Util.hasEnoughStore(totalLength)) {
					// The space check uses the full length rather than the bytes still missing.
					throw new NotEnoughSpaceException("sd card has no enough space for:" + Util.getFormatSize(totalLength));
				}

				// 从断点之后写出
				File tempFile = new File(entity.getTempPath());
				// "rws" writes content and metadata through to storage on each write, so bytes
				// already written stay on disk for a later resume; the seek skips what is already
				// there.
				ras = new RandomAccessFile(tempFile, "rws");
				ras.seek(startPos);

				// 准备下载进度
				progress = 0;

				// 执行下载
				do {
					// The loop ends at end of stream (-1) or after onExit clears runnable; a read
					// returning 0 just loops again.
					try {
						bytes = bis.read(data);
					} catch (IOException e) {
						e.printStackTrace();
						// Read errors are rewrapped so they map to the network message 43, while
						// write errors map to the I/O message 45.
						throw new NetworkErrorException(e);
					}
					if (bytes > 0) {
						ras.write(data, 0, bytes);
						entity.addDownloadedSize(bytes, false);

						// Progress is sent on the 1st, 51st, 101st chunk and so on, at most once
						// per 50 × 2048 = 102400 bytes. For example, 5 MB done of 20 MB gives
						// 5·100/20 = 25; the product is computed as a long.
						if (count++ % 50 == 0) {
							progress = (int) (entity.getDownloadedSize() * 100 / totalLength);
							cb.doRunning(progress);
						}
					}
				} while (bytes != -1 && runnable);

				log.debug("write apk successfully:" + entity.getTempName() + "(" + Util.getFormatSize(totalLength) + ")");
			} catch (FileNotFoundException e) {
				// Each catch logs, posts its message and returns false, and the finally block
				// still closes the file first.
				log.error(Util.expandException(e));
				ok = false;
				handler.sendEmptyMessage(45);
				return ok;
			} catch (NetworkErrorException e) {
				log.error(Util.expandException(e));
				ok = false;
				handler.sendEmptyMessage(43);
				return ok;
			} catch (IOException e) {
				log.error(Util.expandException(e));
				ok = false;
				handler.sendEmptyMessage(45);
				return ok;
			} catch (NotEnoughSpaceException e) {
				log.error(Util.expandException(e));
				ok = false;
				handler.sendEmptyMessage(46);
				return ok;
			} catch (Exception e) {
				log.error(Util.expandException(e));
				ok = false;
				handler.sendEmptyMessage(45);
				return ok;
			} finally {
				if (ras != null) {
					try {
						ras.close();
					} catch (IOException e) {
						log.error(e.toString());
					}
				}
			}

			// 下载完整才改名, 否则返回false
			if (entity.finished()) {
				// Renames only when the entity reports every byte received. A loop stopped through
				// runnable leaves the partial temp file behind and returns false without posting
				// anything.
				ok = rename();
				if (!ok) {
					// Message 87 signals that the finished file could not be moved to its final
					// name.
					handler.sendEmptyMessage(87);
				}
			}

			return ok;
		}

	}

	// 消息处理器
	private Handler handler;
	// 日志记录器
	private Logger log;
	// 进度Dialog
	private ProgressDialog progressDialog;
	// 核心进程
	private GameApplication application;
	// 上下文对象
	private Activity context;
	// 是否继续
	private volatile boolean runnable;
	// 下载地址
	private String url;
	// 下载进度
	private int progress;
	// 对象锁
	private byte[] progressLock = new byte[0];
	// 下载实体
	private DownloadEntity entity;
	// 下载版本
	private int newestVersion;
	// 确认对话框
	private ConfirmDialog confirmDialog;

	/**
	 * Only stores its collaborators; nothing starts until onEntry posts message 41.
	 */
	public DownloadAPKState(Activity context, int newestVersion, String url, Handler handler, Logger log) {
		this.context = context;
		this.handler = handler;
		this.log = log;
		this.application = GameApplication.getInstance();
		this.runnable = true;
		this.progressDialog = null;
		this.url = url;
		this.entity = null;
		this.newestVersion = newestVersion;
		this.confirmDialog = null;
	}

	/**
	 * 改名
	 */
	private boolean rename() {
		boolean ok = false;

		// Any file already at the final path is deleted first so the renamed temp file can take
		// its place.
		File fromFile = new File(entity.getTempPath());
		File toFile = new File(entity.getRealPath());
		if (toFile.exists()) {
			toFile.delete();
		}
		ok = fromFile.renameTo(toFile);
		if (!ok) {
			log.error("rename apk from:" + entity.getTempName() + " to:" + entity.getRealName() + " failed");
		} else {
			log.debug("rename apk from:" + entity.getTempName() + " to:" + entity.getRealName());
		}

		return ok;
	}

	@Override
	public boolean handle(Message msg) {
		// Always false: this state consumes no messages itself and does all its work through
		// showDialog.
		return false;
	}

	@Override
	public void onEntry() {
		// 弹出提示框
		handler.sendEmptyMessage(41);
	}

	@Override
	public void onExit() {
		// 先释放进程
		synchronized (progressLock) {
			// 释放进度框
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		// The copy loop checks this after its next read returns, so a read in progress finishes
		// first. The failure cases call onExit to stop any running download before they show their
		// dialog.
		this.runnable = false;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public Dialog showDialog(int id) {
		// Cases 42 and 44 only update ResUpdateView and return null, as does an unknown id.
		AlertDialog dialog = null;
		switch (id) {
		case 41:
			// 显示提示信息
			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickNegative() {
					return true;
				}

				@Override
				public boolean onClickPositive() {
					// Cleared on confirm so that later failure callbacks may show their own
					// dialog.
					confirmDialog = null;

					// 启动下载
					DownloadCallback downloadCallback = new DownloadCallback();
					// The folder path comes from the UPDATE_DIR setting, with the game path and
					// version passed as arguments. The file name is the URL's last segment, so a
					// URL ending in /game.apk gives game.apk.
					String path = application.getString("UPDATE_DIR", GameApplication.getGamePath(), String.valueOf(newestVersion));
					String name = new File(url).getName();
					File folder = new File(path);
					folder.mkdirs();
					entity = new DownloadEntity(url, path, name);

					// 如果已经下载好了
					if (entity.isAlreadyDownloaded()) {
						log.debug(entity.getRealName() + " already downloaded(" + entity.getFullSize() + "), skip it!");

						// Finishes at once by posting message 5; no network work is done.
						downloadCallback.doCompleted();
					} else {
						// 如果有下载一半了
						if (entity.isDownloading()) {
							File tempFile = new File(entity.getTempPath());
							// Credits the bytes already in the temp file, so the downloaded size
							// matches the disk before the connector runs.
							entity.addDownloadedSize(tempFile.length(), true);
							log.debug(entity.getRealName() + " is downloading(" + entity.getDownloadedSize() + "), continue it!");
						}

						// 未下载好，开始下载
						DownloadStreamProcessor sp = new DownloadStreamProcessor();
						sp.setLogger(log);
						// Hands the entity, the stream processor and the callback to the retrying
						// connector.
						RetryBrokenHttpConnector.connect(entity, sp, downloadCallback);
					}

					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.translate("confirm_dialog_title_update_apk"));
			confirmDialog.setMessage(I18n.translate("confirm_dialog_content_update_apk"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		case 42:
			// 准备下载
			ResUpdateView.setState(0);
			ResUpdateView.noticString = I18n.translate("progress_dialog_title_download_apk", String.valueOf(newestVersion));
			ResUpdateView.updateBarString = I18n.translate("progress_dialog_content_download", "", "", "");
			break;
		case 44:
			// 更新下载进度
			ResUpdateView.setState(1);
			ResUpdateView.updateLoading(this.entity);
			break;
		// -2 shares the network-failure dialog with 43.
		case -2:
		case 43:
			// 网络异常
			onExit();

			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {
					confirmDialog = null;
					// Confirming clears the field and posts message 0; the negative button leaves
					// confirmDialog set.
					handler.sendEmptyMessage(0);
					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.translate("confirm_dialog_title_failed"));
			confirmDialog.setMessage(I18n.translate("confirm_dialog_content_failed_network"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		case 45:
			// IO异常
			onExit();

			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {
					confirmDialog = null;
					// Same confirm path as the network dialog, with the I/O failure text.
					handler.sendEmptyMessage(0);
					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.translate("confirm_dialog_title_failed"));
			confirmDialog.setMessage(I18n.translate("confirm_dialog_content_failed_io"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		case 46:
			// 空间不足
			onExit();

			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {
					confirmDialog = null;
					// Same confirm path again, with the insufficient-space text for message 46.
					handler.sendEmptyMessage(0);
					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.translate("confirm_dialog_title_failed"));
			confirmDialog.setMessage(I18n.translate("confirm_dialog_content_failed_io_insufficient"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		default:
			// An unknown id is only logged, and null is returned.
			log.warn("Unknown show dialog(" + id + ")");
			break;
		}

		return dialog;
	}

}
