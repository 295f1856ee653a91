/*
 * Shows a blocking dialog when the network goes down, but only while the app's process is in the
 * foreground. onReceive filters by process state and broadcast action. networkCheck then posts the
 * connection check to a Handler and builds the dialog, and isRunningProcess scans the running
 * processes. The restart button dismisses the dialog and runs networkCheck again, so the dialog
 * reappears while the device is still offline; the end button calls ClsDn.finishApp.
 */
package com.galritro.doznut;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.List;

public class NetworkStatusCheck extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetworkStatusCheck", "onReceive");
        // Broadcasts that arrive while the app is not in the foreground are ignored, so no dialog
        // is shown then.
        if(isRunningProcess(context,context.getPackageName())){
            try{
                // check connectivity change action
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    networkCheck(context);   // check network status
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }// isRunningProcess
    }
    private void networkCheck(final Context context){
        Log.d("NetworkStatusCheck", "networkCheck");
        // The Handler binds to the looper of the thread calling networkCheck; onReceive and click
        // listeners run on the main thread, so the dialog is built there.
        Handler h = new Handler();
        h.post(new Runnable(){
            public void run() {
                final ClsDn dn = new ClsDn(context);
                dn.dnLog("d", "networkChange");
                // network check connected
                if(!dn.getNetworkConnectionStatus()){    // network status check
                    final Dialog dialog = new Dialog(context);
                    ClsLang lang = new ClsLang(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                    View networkCheckView = inflater.inflate(R.layout.network_check, new RelativeLayout(context), false);
                    TextView title = (TextView)networkCheckView.findViewById(R.id.pushMsgTitle);
                    TextView restart = (TextView)networkCheckView.findViewById(R.id.networkStatusRestartBtn);
                    TextView close = (TextView)networkCheckView.findViewById(R.id.networkStatusEndBtn);
                    title.setText(lang.getLang("network_status_check"));
                    restart.setText(lang.getLang("network_status_restart"));
                    close.setText(lang.getLang("network_status_end"));
                    restart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            networkCheck(context);
                        }
                    });
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            dn.finishApp();
                        }
                    });
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // With both cancel paths off, the user must choose restart or end.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(networkCheckView);
                    dialog.show();
                }// 내부 if end
            }// run end
        });
    }// networkCheck method end

    public static boolean isRunningProcess(Context context,String packageName){
        Log.d("NetworkStatusCheck", "isRunningProcess");
        boolean check=false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        for(int i=0; i<procInfo.size(); i++){
            // Returns true only when an entry has foreground importance and a process name equal
            // to the package name, which by default is the app's main process; the loop stops at
            // the first match.
            if(procInfo.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    procInfo.get(i).processName.equals(packageName)){
                check = true;
                break;
            }
        }
        return check;
    }
}
