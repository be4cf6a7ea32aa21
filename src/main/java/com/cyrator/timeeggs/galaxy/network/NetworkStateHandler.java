/*
 * Checks network availability and tracks connectivity changes for the UI. The isNetWorkAvailable
 * overloads query NetworkUtil and show a toast when the network is down. NetworkConnectReceiver,
 * created through getReceiver, registers itself for connectivity broadcasts on the given context
 * and remembers the last known state. When that state flips, the receiver shows a toast and
 * updates an on-screen system message. On reconnection it also calls the supplied ReConnected
 * callback. The receiver stays registered until doDestory is called on it.
 */
package com.cyrator.timeeggs.galaxy.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.utils.NetworkUtil;

public class NetworkStateHandler {

    private static final String TAG = "NetworkStateHandler";

    /**
     * Returns a receiver that is already registered; the caller must call doDestory on it to
     * unregister it.
     */
    public  static NetworkConnectReceiver getReceiver(Context context, ReConnected reConnected){

        return new NetworkConnectReceiver(context, reConnected);
    }

    /**
     * Uses the application context and shows the long "unavailable" toast when there is no
     * network.
     */
    public static Boolean isNetWorkAvailable(){
        return isNetWorkAvailable(true);
    }

    /**
     * As isNetWorkAvailable(), checked and reported through the given context.
     */
    public static Boolean isNetWorkAvailable(Context context){
        return isNetWorkAvailable(context, true);
    }

    private static Boolean isNetWorkAvailable(boolean isShowMsg){
        return isNetWorkAvailable(GalaxyApplication.getContext(), isShowMsg);
    }

    private static Boolean isNetWorkAvailable(Context context, boolean isShowMsg){
        String msg = context.getString(R.string.message_newwork_unavailable_long);
        boolean isAvailable = NetworkUtil.isNetworkAvailable(context);
        // The non-short-circuit & acts like && here because both sides are plain booleans, so a
        // toast appears only when the network is down and isShowMsg is true.
        if( !isAvailable & isShowMsg){
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        return isAvailable;
    }

    /**
     * context must be an Activity, because the cast is needed to look up the banner views; the
     * banner is shown with the text, or hidden when msg is empty, and nothing happens if either
     * view is absent from the layout.
     */
    private static void showSysMessage(Context context, String msg){
        View viewSysMsg = ((Activity)context).findViewById(R.id.layout_system_message);
        if(viewSysMsg != null){
            TextView txtSysMsg = (TextView )((Activity)context).findViewById(R.id.system_message);
            if(txtSysMsg != null){
                txtSysMsg.setText( msg );
                viewSysMsg.setVisibility(TextUtils.isEmpty(msg)?View.GONE:View.VISIBLE);
            }
        }
    }
    /**
     * 广播接收器
     */
    public static class NetworkConnectReceiver extends BroadcastReceiver{

        private Context mContext;
        /**
         * Last connectivity state seen; onReceive acts only when a broadcast reports a different
         * state, so repeated broadcasts do not repeat toasts.
         */
        private Boolean networkAvailable = false;
        private ReConnected mReConnected;
        /**
         * 广播接收器
         */
        private NetworkConnectReceiver(){

        }
        /**
         * 广播接收器
         */
        private NetworkConnectReceiver(Context context, ReConnected reConnected){
            mReConnected = reConnected;
            mContext = context;
            // The starting state is taken without a toast, so registering while offline shows
            // nothing until the state changes; mContext must be assigned first because
            // registerReceiver uses it.
            networkAvailable = NetworkStateHandler.isNetWorkAvailable(false);
            registerReceiver();
        }

        /**
         * Unregisters from the context given at creation; Android throws IllegalArgumentException
         * if this is called when the receiver is not registered, such as a second time.
         */
        public void doDestory()
        {
            unregisterReceiver();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
                Log.d(TAG, "onReceive: 收到CONNECTIVITY_ACTION");
                // On a change from online to offline, shows the short "unavailable" toast and puts
                // the same text in the banner.
                if (NetworkUtil.isNetworkConnected(context) == false
                        && ( networkAvailable ) ) {
                    Log.i(TAG, "网络已断开");
                    networkAvailable = false;
                    String msg = context.getString(R.string.message_newwork_unavailable);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    NetworkStateHandler.showSysMessage(context, msg);
                } else if (NetworkUtil.isNetworkConnected(context) == true
                        && ( !networkAvailable ) ) {
                    // On a change from offline to online, notifies the callback first, then shows
                    // a toast and clears the banner by passing an empty message.
                    Log.i(TAG, "网络连接成功");
                    networkAvailable = true;

                    if(mReConnected != null){
                        mReConnected.onReConnected();
                    }

                    String msg = context.getString(R.string.message_newwork_available);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    NetworkStateHandler.showSysMessage(context, "");
                }
            }
        }

        private void registerReceiver(){
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is registered on the stored context, so it must be unregistered on that
            // same context.
            mContext.registerReceiver(this, mFilter);
        }
        private void unregisterReceiver(){
            mContext.unregisterReceiver(this);
        }
    }

    /**
     * Callback run when the connection comes back after having been lost.
     */
    public interface ReConnected {
        void onReConnected();
    }
}
