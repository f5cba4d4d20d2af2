/*
 * Asks a server whether a newer APK is available and tells the activity's handler what to do next.
 * onEntry logs device and network details, builds the check URL from app settings and device
 * values, and starts an HTTP request whose response ConnectStreamProcessor parses into needUpdate,
 * url and newestVersion. ConnectCallback then posts message codes to the handler: 31 at setup, 4
 * with the download URL and version when an update is needed, 6 when not, and 32 on failure or
 * timeout; a parse error posts 33. showDialog turns 31 into the waiting dialog and 32, -2 and 33
 * into failure dialogs.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.HttpConnector;
import proj.syjt.VerifyActivity;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.xml.FileElement;
import proj.xml.PullUpdateService;
import proj.xml.UpdateElement;

public class CheckAPKVersionState
        implements
            Constant,
            State {

    private Handler handler;

    private VerifyActivity context;

    private Logger logger;

    private GameApplication application;

    private String url;

    /**
     * Set by the response parser and read by doCompleted to choose between message 4 and message
     * 6; it stays false until a response says otherwise.
     */
    private boolean needUpdate;

    /**
     * Stays -1 until the response supplies a newest version.
     */
    private int newestVersion;

    /**
     * Cleared only on the no-update path, so onExit on that path leaves the waiting dialog up.
     */
    private boolean needDimissWaiting;

    /**
     * Non-null while a failure dialog is pending; onResume shows it again, and its positive button
     * clears it.
     */
    private ConfirmDialog confirmDialog;

    public CheckAPKVersionState(final VerifyActivity context, final Handler handler, final Logger logger) {
        this.context = context;
        this.handler = handler;
        this.logger = logger;

        application = GameApplication.getInstance();

        url = null;
        needUpdate = false;
        newestVersion = -1;
        needDimissWaiting = true;

        confirmDialog = null;
    }

    /**
     * No message is handled here; results travel through the handler messages posted by the
     * callbacks below.
     */
    @Override
    public boolean handle(Message msg) {
        return false;
    }

    /**
     * Suppresses the warning for the single-argument URLEncoder.encode used on the model name.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onEntry() {

        logger.debug("VersionCode:" + Util.getVersionCode(context));
        logger.debug("VersionName:" + Util.getVersionName(context));
        logger.debug("IP:" + Util.getLocalIP());
        logger.debug("DNS1:" + Formatter.formatIpAddress(Util.getDHCPInfo(context).dns1));
        logger.debug("DNS2:" + Formatter.formatIpAddress(Util.getDHCPInfo(context).dns2));
        logger.debug("GateWay:" + Formatter.formatIpAddress(Util.getDHCPInfo(context).gateway));
        logger.debug("IMEI:" + Util.getIMEI(context));
        logger.debug("IMSI:" + Util.getIMSI(context));

        String available = Util.getFormatSize(Util.getAvailableStore(Util.getSdCardPath()));
        String total = Util.getFormatSize(Util.getTotalStore(Util.getSdCardPath()));
        logger.debug("SD space:" + available + "/" + total);

        String versionCode = String.valueOf(Util.getVersionCode(context));
        String IMEI = Util.getIMEI(context);
        // The model name may contain spaces or other characters not allowed in a query, so it is
        // URL-encoded; "A B" becomes "A+B".
        String model = URLEncoder.encode(Build.MODEL);
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        String unionId = application.getString("UNION_ID");
        String innerId = application.getString("inner_id");
        // The texture compression mask is sent twice: as its raw number and as the string
        // Util.getCompress derives from it.
        long compressMask = context.getBundle().getLong("texture_compress_mask");
        String maskValue = String.valueOf(compressMask);
        String format = Util.getCompress(compressMask);

        // The ten values are passed to application.getString with the CHECK_APK_URL key in this
        // exact order: host, version code, IMEI, model, SDK level, "android", mask, union id,
        // format, inner id.
        String checkApkURL = application.getString("CHECK_APK_URL", application.getString("HOST_URL"), versionCode,
                IMEI, model, osVersion, "android", maskValue, unionId, format, innerId);
        ConnectStreamProcessor processor = new ConnectStreamProcessor();
        processor.setLogger(logger);
        HttpConnector.connect(checkApkURL, processor, new ConnectCallback());
    }

    @Override
    public void onExit() {
        logger.debug("CheckAPKVersionState.onExit");
        // Dismisses the waiting dialog unless doCompleted found no update and cleared the flag.
        if (needDimissWaiting) {
            WaitingHelper.getInstance().dimiss();
        }
    }

    @Override
    public void onPause() {
        // NOT USED
    }

    /**
     * 如果存在提示对话框，则重新显示
     */
    @Override
    public void onResume() {
        if (confirmDialog != null) {
            confirmDialog.show();
        }
    }

    @Override
    public Dialog showDialog(int type) {
        Dialog d = null;
        switch (type) {
            case 31:
                d = WaitingHelper.getInstance().show();
                break;
            case -2:
            case 32:
                // onExit is called first to dismiss the waiting dialog before the failure dialog
                // replaces it.
                onExit();
                confirmDialog = new ConfirmDialog(context) {
                    @Override
                    public boolean onClickPositive() {
                        // Clearing the field stops onResume from showing this dialog again;
                        // message 0 is then sent to the handler.
                        confirmDialog = null;
                        handler.sendEmptyMessage(0);
                        return true;
                    }

                    @Override
                    public boolean onClickNegative() {
                        return true;
                    }
                };
                confirmDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
                confirmDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
                confirmDialog.setMessage(I18n.c("confirm_dialog_content_failed_network"));
                // Not cancelable, so only a button closes the dialog.
                confirmDialog.setCancelable(false);
                d = confirmDialog.create();
                break;
            case 33:
                onExit();
                confirmDialog = new ConfirmDialog(context) {
                    @Override
                    public boolean onClickPositive() {
                        confirmDialog = null;
                        handler.sendEmptyMessage(0);
                        return true;
                    }

                    @Override
                    public boolean onClickNegative() {
                        return true;
                    }
                };
                confirmDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
                confirmDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
                confirmDialog.setMessage(I18n.c("confirm_dialog_content_failed_parse"));
                confirmDialog.setCancelable(false);
                d = confirmDialog.create();
                break;
            default:
                logger.warn("Unknown show dialog(" + type + ")");
                break;
        }
        return d;
    }

    class ConnectStreamProcessor extends BaseStreamProcessor {
        private void check(UpdateElement e) throws Exception {
            // A response asking for an update while getFileSize() is 0 is rejected here, so
            // getFile(0) below is read only when the size is nonzero.
            if (needUpdate && e.getFileSize() == 0) {
                throw new Exception("answer need update,but no file element");
            }
        }

        @Override
        public boolean process(InputStream is, OutputStream os, long start, long total, Callback callback) {
            boolean result = false;
            try {
                UpdateElement e = PullUpdateService.parse(is);
                // A null parse result is turned into an exception so it takes the same path as
                // other failures: an error log and message 33.
                if (e == null) {
                    throw new Exception("parse check apk version response failed!");
                }
                needUpdate = e.isNeedUpdate();

                check(e);
                if (needUpdate) {
                    FileElement fe = e.getFile(0);
                    url = fe.getUrl();
                }
                newestVersion = e.getNewestVersion(0);
                int clientVersion = e.getClientVersion(0);
                logger.debug("apk needUpdate:" + needUpdate + ",url:" + url + ",newest:" + newestVersion + ",client:"
                        + clientVersion);
                result = true;
            } catch (Exception e) {
                logger.error("exception:" + Util.expandException(e));
                handler.sendEmptyMessage(33);
            }
            // True only when parsing and every read succeeded; any exception leaves it false.
            return result;
        }
    }

    class ConnectCallback
            implements
                Callback {
        @Override
        public void doSetup() {
            handler.sendEmptyMessage(31);
        }

        @Override
        public void doRunning(int percent) {
            // NOT USED
        }

        @Override
        public void doCompleted() {
            // If process never set needUpdate, it is still false from the constructor and message
            // 6 is sent.
            if (needUpdate) {
                Message msg = handler.obtainMessage(4);
                Bundle data = new Bundle();
                data.putString("url", url);
                data.putInt("apk_download_version", newestVersion);
                msg.setData(data);
                handler.sendMessage(msg);
            } else {
                needDimissWaiting = false;
                handler.sendEmptyMessage(6);
            }
        }

        @Override
        public void doFailed() {
            logger.debug("failed");
            // Failure and timeout both post 32, which showDialog turns into the network failure
            // dialog.
            handler.sendEmptyMessage(32);
        }

        @Override
        public void doTimeout() {
            logger.debug("timeout");
            handler.sendEmptyMessage(32);
        }

        @Override
        public void doInsufficient() {
            // NOT USED
        }
    }
}
