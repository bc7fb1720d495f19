/*
 * Settles a WebView JavaScript dialog as cancelled when the user backs out of it, dismissing the
 * dialog first; modes 0 and 1 behave the same.
 */
package com.galvivo.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final JsResult result;

    public JsResultCancelListener(JsResult jsResult, int i) {
        this.mode = i;
        this.result = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch(this.mode) {
            case 0:
                JsResult jsResult = this.result;
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            case 1:
                JsResult jsResult2 = this.result;
                dialogInterface.dismiss();
                jsResult2.cancel();
                return;
            default:
                // Any mode other than 0 or 1 requires the result to be a JsPromptResult, or this
                // cast throws.
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                dialogInterface.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
