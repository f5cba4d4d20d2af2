/*
 * Tracks whether Wi-Fi and mobile data are connected, and tells a shared Handler when either one
 * drops. The single instance from getInstance is registered with a Context for connectivity
 * broadcasts. register first seeds each ConnectState from the current connectivity, and onReceive
 * then compares every broadcast against those stored flags. Only a change from connected to
 * disconnected posts the empty message -2 to the handler; a reconnection just updates the flag.
 * setLogger must be called before register or onReceive, and setHandler before any drop is
 * reported, because both statics are used without null checks.
 */
package proj.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import proj.debug.Logger;
import proj.entry.Constant;

public class NetworkMonitor extends BroadcastReceiver implements Constant {
        // =========================================================================
        // Private Constants
        // =========================================================================
        private final static String TAG = "NetworkMonitor";
        private static Logger logger = null;
        /**
         * Receives -2 for each drop; sendEmptyMessage delivers it on the thread of that Handler's
         * Looper.
         */
        private static Handler handler = null;

        // =========================================================================
        // Singleton
        // =========================================================================
        private static NetworkMonitor instance = null;

        // =========================================================================
        // Fields
        // =========================================================================
        private ConnectState wifiState = new ConnectState();
        /**
         * One flag per network type, kept for the life of the singleton, so changes are detected
         * between separate broadcasts.
         */
        private ConnectState mobiState = new ConnectState();
        /**
         * Lets register and unregister be called repeatedly; unregisterReceiver throws
         * IllegalArgumentException for a receiver that is not registered.
         */
        private boolean registered = false;


        // a structure to hold network state & action
        class ConnectState {
                /**
                 * Starts false, so a network that is already disconnected at its first check
                 * counts as no change and sends nothing.
                 */
                private boolean curr = false;

                /**
                 * Stores the new value and returns true only when the flag flips. For example,
                 * curr true and newState false returns true, and a second false then returns
                 * false. It logs through the static logger on every call.
                 */
                boolean setState(boolean newState) {
                        logger.debug("curr:" + curr + ",new:" + newState);
                        if (curr == newState)
                                return false;
                        curr = newState;
                        return true;
                }
        }

        // =========================================================================
        // Constructors
        // =========================================================================
        static public NetworkMonitor getInstance() {
                // Lazily creates the one receiver. That instance holds the connection flags and
                // the registered flag, and the constructor is private, so every caller shares it.
                if (instance == null) {
                        instance = new NetworkMonitor();
                }
                return instance;
        }

        private NetworkMonitor() {
        }

        // =========================================================================
        // Methods
        // =========================================================================
        static public void setHandler(final Handler handler) {
                NetworkMonitor.handler = handler;
        }

        static public void setLogger(final Logger logger) {
                NetworkMonitor.logger = logger;
        }

        // =========================================================================
        // Implements BroadcastReceiver
        // =========================================================================
        // receive the network state & action message from android system
        @Override
        public void onReceive(Context context, Intent intent) {
                // Both network types are queried on every broadcast, whichever network the intent
                // is about.
                ConnectivityManager cm = (ConnectivityManager) context
                                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // getNetworkInfo returns null when the device has no network of that type, so
                // both are checked before use below.
                NetworkInfo mobiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // test wifi network
                if (wifiNetInfo != null) {
                        if (wifiNetInfo.isConnected()) {
                                logger.debug("wifi connected");
                        } else {
                                logger.debug("wifi disconnected");
                        }
                        // setState runs before the disconnected test, so the stored flag also
                        // follows reconnections; only the connected-to-disconnected edge reaches
                        // the handler.
                        if (wifiState.setState(wifiNetInfo.isConnected()) == true) {
                                if (wifiNetInfo.isConnected() == false) {
                                        logger.debug("wifi SL_DISCONNECTED");
                                        handler.sendEmptyMessage(-2);
                                }
                        }
                }

                // test mobi network
                if (mobiNetInfo != null) {
                        if (mobiNetInfo.isConnected()) {
                                logger.debug("mobile connected");
                        } else {
                                logger.debug("mobile disconnected");
                        }
                        // Checked independently of Wi-Fi, so a single broadcast in which both
                        // networks drop sends -2 twice.
                        if (mobiState.setState(mobiNetInfo.isConnected()) == true) {
                                if (mobiNetInfo.isConnected() == false) {
                                        logger.debug("mobile SL_DISCONNECTED");
                                        handler.sendEmptyMessage(-2);
                                }
                        }
                }
        }

        // =========================================================================
        // Registration
        // =========================================================================
        // register the broadcast receiver
        public void register(Context context) {
                if (registered == false) {
                        IntentFilter filter = new IntentFilter(
                                        ConnectivityManager.CONNECTIVITY_ACTION);

                        // Seeding the flags before registering means the first broadcast
                        // afterwards counts as a change only if connectivity differs from what is
                        // read here.
                        ConnectivityManager cm = (ConnectivityManager) context
                                        .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        NetworkInfo mobiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                        if (wifiNetInfo != null) {
                                wifiState.setState(wifiNetInfo.isConnected());
                        }
                        if (mobiNetInfo != null) {
                                mobiState.setState(mobiNetInfo.isConnected());
                        }

                        context.registerReceiver(this, filter);
                        // Set only after registerReceiver returns, so a registration that throws
                        // leaves the flag false.
                        registered = true;
                }
        }

        // unregister the broadcast receiver
        public void unregister(Context context) {
                if (registered == true) {
                        context.unregisterReceiver(this);
                        registered = false;
                }
        }
}
