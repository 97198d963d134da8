/*
 * Shows a web-based cloud print dialog for one stored file. onCreate reads the "id" extra, and a
 * nonzero id starts PrintUrlTask, which fetches the file's download URL in the background and
 * keeps it in printUrl. On success, loadPrintDialog enables JavaScript, installs
 * PrintWebViewClient and the PrintDialogBridge, then loads the dialog page. When that page
 * finishes, the client injects scripts that pull type, title and content from the bridge and route
 * page messages back to onPostMessage, which closes the screen. Links to the QR scanner host are
 * sent to a scanner activity, and a scanned http(s) URL is loaded back into the WebView.
 */
package com.belrarex.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrarex.api.ApiException;
import com.belrarex.cache.FileCacheManager;
import com.belrarex.model.FileInfo;
import com.belrarex.utils.OrientationUtils;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

public class PrintDialogActivity extends SecureActivity {

    private WebView webView;

    private ProgressDialog progressDialog;

    /**
     * Kept so the bridge methods can read the MIME type and the "title" extra; it is assigned in
     * onCreate, before the bridge is ever installed.
     */
    Intent intent;

    /**
     * Taken from the "id" extra; 0 means the extra was absent, and then no fetch runs and the
     * WebView stays empty.
     */
    private long printJobId;

    /**
     * Written by fetchPrintUrl on the background thread and read by getContent from the page's
     * script; it stays empty until a fetch succeeds.
     */
    private String printUrl = "";

    // Object exposed to the print dialog page as window.AndroidPrintDialog
    final class PrintDialogBridge {

        /**
         * Supplies the first argument of createPrintDocument in the script injected by
         * onPageFinished.
         */
        @JavascriptInterface
        public String getType() {
            return intent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return intent.getStringExtra("title");
        }

        @JavascriptInterface
        public String getContent() {
            return printUrl;
        }

        // the dialog posts this message when it is closed
        @JavascriptInterface
        public void onPostMessage(String message) {
            // The listener forwards every message event's data, so null and unrelated messages are
            // ignored and only the close prefix ends the activity.
            if (message != null && message.startsWith("cp-dialog-on-close")) {
                finish();
            }
        }
    }

    private final class PrintWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Scanner links open a QR scan activity instead; if no app handles that intent, the
            // link loads in the WebView as any other URL would.
            if(url.startsWith("http://zxing.appspot.com")) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

                try {
                    //start the scanner activity
                    startActivityForResult(intent, 65743);
                } catch (ActivityNotFoundException anfe) {
                    view.loadUrl(url);
                }
            } else {
                view.loadUrl(url);
            }
            // Returning false lets the WebView continue handling the URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView theview, String url,
                                  Bitmap favicon) {
            // Only the dialog page locks orientation and shows the spinner; a start of any other
            // page dismisses a spinner that is still up.
            if("https://www.google.com/cloudprint/dialog.html".equals(url)) {
                OrientationUtils.adjustOrientation(PrintDialogActivity.this);
                progressDialog = OrientationUtils.showProgressDialog(PrintDialogActivity.this, R.string.loading);
            } else {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            return;
        }

        @Override
        public void onPageFinished(WebView theview, String url) {
            if("https://www.google.com/cloudprint/dialog.html".equals(url)) {
                // hand the document to the dialog and forward its messages to the bridge
                theview.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(window.AndroidPrintDialog.getType(),window.AndroidPrintDialog.getTitle(),window.AndroidPrintDialog.getContent()))");
                theview.loadUrl("javascript:window.addEventListener('message',function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
                progressDialog.dismiss();
                // Pairs with adjustOrientation in onPageStarted, so rotation is locked only while
                // the dialog page loads.
                OrientationUtils.unlockOrientation(PrintDialogActivity.this);
            }
            return;
        }
    }
    private void loadPrintDialog() {
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript is required for delegate method
        webView.setWebViewClient(new PrintWebViewClient());
        // the javascript bridge:
        webView.addJavascriptInterface(new PrintDialogBridge(), "AndroidPrintDialog");
        // Called only after printUrl is set, so getContent returns the fetched URL and not the
        // empty default.
        webView.loadUrl("https://www.google.com/cloudprint/dialog.html");
    }

    private void showError(ApiException error) {
        // A null error shows no toast.
        if (error != null) {
            ToastUtils.showToast(this, error.getErrorMessage(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_dialog);
        webView = findViewById(R.id.webview);

        intent = getIntent();
        printJobId = intent.getLongExtra("id", 0);
        if (printJobId != 0) {
            PrintUrlTask task = new PrintUrlTask();
            // Registering the task lets SecureActivity.onDestroy cancel it if it is still running.
            trackTask(task);
            TaskExecutor.executeTask(task, new String[]{""});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            // hide keeps the dialog object, so a later dismiss from the WebView client still has
            // something to close.
            progressDialog.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This override does not call super, so SecureActivity's result-code handling does not run
        // for this screen.
        if (requestCode == 65743) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                if (isWebUrl(contents)) {
                    webView.loadUrl(contents);
                }
            }
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        // Uri.parse does no validation; a string with no scheme gives null, and
        // equalsIgnoreCase(null) returns false.
        String scheme = Uri.parse(url.trim()).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    // Fetches the print url in the background; on success loads the print dialog
    public class PrintUrlTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Set only on the failure path in the background and read later on the main thread in
         * onUrlFetched.
         */
        private ApiException error;

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchPrintUrl(params);
        }

        protected Boolean fetchPrintUrl(String... params) {

            PrintDialogActivity context = PrintDialogActivity.this;
            try {

                FileInfo fileInfo = new FileInfo();
                fileInfo.setId(printJobId);

                // The suffix is appended as is to whatever getDownloadUrl returns; only
                // ApiException is caught, so other exceptions are not turned into a false result.
                printUrl = FileCacheManager.getDownloadUrl(context, fileInfo)+"&download=no";
                return true;
            } catch (ApiException e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUrlFetched(result);
        }

        protected void onUrlFetched(Boolean result) {
            // A false result shows the error toast, and no dialog page is loaded.
            if (result) {
                loadPrintDialog();
            } else {
                showError(error);
            }
        }
    }

}
