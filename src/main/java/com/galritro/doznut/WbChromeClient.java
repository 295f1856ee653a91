package com.galritro.doznut;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * The main WebView's chrome client. It adds the file chooser call of Android 4.1, which
 * WebChromeClient does not declare; ActMain's client answers it with a picker.
 */
public class WbChromeClient extends WebChromeClient {
    protected final ActMain actMain;

    public WbChromeClient(ActMain actMain) {
        this.actMain = actMain;
    }

    /** Without a picker the page's request is answered with no file. */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMsg.onReceiveValue(null);
    }
}
