/*
 * Every view is found in the constructor, so the setters work before show(). The two button
 * handlers read the listener fields at click time, so a listener set later still applies. A
 * listener replaces the default dismiss rather than adding to it, so it must close the dialog
 * itself if that is wanted.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.abglvcha.main.R;

/**
 * The app's message dialog: a title, a message and two buttons. A button without its own listener
 * closes the dialog. The cancel button shows "cancel" unless given another text.
 */
public class MessageDialog extends Dialog {

    public TextView titleView;
    public TextView messageView;
    public TextView cancelButton;
    public TextView positiveButton;
    public View.OnClickListener cancelListener;
    public View.OnClickListener positiveListener;

    public MessageDialog(Context context) {
        super(context, R.style.dialog_default);
        setContentView(R.layout.message_dialog);
        titleView = findViewById(R.id.message_dialog_title);
        messageView = findViewById(R.id.message_dialog_message);
        cancelButton = findViewById(R.id.message_dialog_cancel);
        positiveButton = findViewById(R.id.message_dialog_positive);
        // A null cancelListener falls back to dismiss().
        cancelButton.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            } else {
                dismiss();
            }
        });
        positiveButton.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            } else {
                dismiss();
            }
        });
    }

    /**
     * Same as calling the constructor.
     */
    public static MessageDialog create(Context context) {
        return new MessageDialog(context);
    }

    @Override
    public void setTitle(int titleId) {
        // Goes through the CharSequence overload so resource titles get the same empty-title
        // hiding.
        setTitle(getContext().getText(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title is removed from the layout (GONE) instead of leaving a blank row.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageId) {
        // Unlike the title, an empty message keeps its view visible.
        messageView.setText(messageId);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    public void setPositiveText(int textId) {
        positiveButton.setText(textId);
    }

    public void setPositiveText(CharSequence text) {
        positiveButton.setText(text);
    }

    public void setCancelText(int textId) {
        cancelButton.setText(textId);
    }

    public void setCancelText(CharSequence text) {
        cancelButton.setText(text);
    }

    /**
     * Passing null restores the default, where a click closes the dialog.
     */
    public void setOnPositiveButtonClickListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }
}
