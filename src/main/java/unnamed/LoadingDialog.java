package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.abglvcha.main.R;

/**
 * The one loading dialog of the app: a spinner with a text while a request runs. Showing a new one
 * closes the one before; back cancels it and calls the cancel listener.
 */
public class LoadingDialog {

    private static Dialog dialog;

    public static void show(Context context, CharSequence text, DialogInterface.OnCancelListener cancelListener) {
        dismiss();
        if (context instanceof Activity && !AppHelper.isActivityValid((Activity) context)) {
            return;
        }
        Dialog loading = new Dialog(context, R.style.dialog_default);
        loading.setContentView(R.layout.loading_dialog);
        ((TextView) loading.findViewById(R.id.loading_dialog_text)).setText(text);
        loading.setCancelable(true);
        loading.setCanceledOnTouchOutside(false);
        loading.setOnCancelListener(cancelListener);
        dialog = loading;
        loading.show();
    }

    /**
     * May be called from any thread; the dialog is closed on the main thread.
     */
    public static void dismiss() {
        Dialog current = dialog;
        dialog = null;
        if (current != null) {
            AppHelper.runOnUiThread(() -> close(current));
        }
    }

    private static void close(Dialog current) {
        if (current.isShowing()) {
            try {
                current.dismiss();
            } catch (IllegalArgumentException e) {
                // The window's activity is already gone.
            }
        }
    }

    /**
     * Same as dismiss: the dialog is closed, not kept hidden.
     */
    public static void hide() {
        dismiss();
    }
}
