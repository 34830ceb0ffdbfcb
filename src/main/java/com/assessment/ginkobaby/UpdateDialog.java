/*
 * Builds the dialog from layout_update_dialog and forwards clicks on the button and the close view
 * to one Listener. Neither click dismisses the dialog, so the listener must do that itself.
 */
package com.assessment.ginkobaby;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Offers a new release: its text, one button and a close view.
 */
public class UpdateDialog extends Dialog {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private final TextView content;
    private final View close;
    private final Button button;
    /**
     * Null until setListener is called; clicks before then do nothing.
     */
    private Listener listener;

    public UpdateDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must hold update_content, update_close and update_button, or findViewById
        // returns null and the setters below throw.
        setContentView(R.layout.layout_update_dialog);
        content = findViewById(R.id.update_content);
        close = findViewById(R.id.update_close);
        button = findViewById(R.id.update_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onConfirm();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel();
            }
        });
    }

    public void setContent(String text) {
        content.setText(text);
    }

    /** Of the close view. */
    public void setVisibility(int visibility) {
        close.setVisibility(visibility);
    }

    /**
     * Governs only the back key and taps outside; the close view stays clickable unless
     * setVisibility hides it.
     */
    public void setClosable(boolean closable) {
        setCancelable(closable);
        setCanceledOnTouchOutside(closable);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    /**
     * Returns the button's current text, which tells a caller what the button now offers; Launch
     * prints it.
     */
    public String getButtonText() {
        return button.getText().toString();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
