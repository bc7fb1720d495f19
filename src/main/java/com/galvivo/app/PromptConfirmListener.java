/*
 * Confirms a WebView prompt dialog with the text from its input field, so the page's prompt() call
 * returns that string.
 */
package com.galvivo.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.result = jsPromptResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = this.input;
        // Typed text such as "  yes " reaches the page as "yes".
        dialogInterface.dismiss();
        // Strip leading and trailing characters up to and including ' '.
        this.result.confirm(editText.getText().toString().trim());
    }
}
