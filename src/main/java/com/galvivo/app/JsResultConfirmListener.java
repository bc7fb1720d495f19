/*
 * Answers a WebView JavaScript dialog from a button press: modes 0 and 1 confirm the result, mode
 * 2 and all higher modes cancel it, and every mode dismisses the dialog first.
 */
package com.galvivo.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final JsResult result;

    public JsResultConfirmListener(JsResult jsResult, int i) {
        this.mode = i;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch(this.mode) {
            case 0:
                JsResult jsResult = this.result;
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            case 1:
                JsResult jsResult2 = this.result;
                dialogInterface.dismiss();
                jsResult2.confirm();
                return;
            case 2:
                JsResult jsResult3 = this.result;
                dialogInterface.dismiss();
                // In mode 2 the page sees the dialog as declined, even though a button was
                // pressed.
                jsResult3.cancel();
                return;
            default:
                // Modes above 2 require a JsPromptResult; cancelling it makes the page's prompt()
                // return null.
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                dialogInterface.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
