/*
 * Builds a multi-line report of the kernel version, build incremental, API level, device, model
 * and product, and writes it to logcat at debug level under the tag "doznutLog". It is written
 * only when the is_log string resource is exactly "Y".
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.belvatix.doznut.R;

public class UtilDebug extends Activity {
    private Context context = null;
    public UtilDebug(Context cont) {
        this.context = cont;
    }

    //Output Android Device Infomations on Debuging Mode
    public void OutputLogDeviceInfo(String cname, String mname)
    {
        String outputstring = "";
        String classname = "";
        // Only an empty string gets the default name; a null name is kept and shows up as "null"
        // in the log line.
        if ("".equals(cname))
            classname = "UtilDebug";
        else
            classname = cname;

        String methodname = "";
        if ("".equals(mname))
            methodname = "OutputLogDeviceInfo";
        else
            methodname = mname;

        outputstring = "Debug-infos:";
        outputstring += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        outputstring += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
        outputstring += "\n Device: " + android.os.Build.DEVICE;
        outputstring += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

        printLog(classname, methodname,  outputstring);
    }
    private void printLog(String className, String methodName, String log){
        // 출력 준비
        String defaultTag = "doznutLog";

        // 로그를 출력하자!
        if ("Y".contentEquals(context.getString(R.string.is_log))) {
            Log.d(defaultTag, "[" + className + "]" + methodName + " => " + log);
        }
    }

}
