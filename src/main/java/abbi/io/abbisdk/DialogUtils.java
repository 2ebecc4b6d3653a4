package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog builders for power mode.
 */
public class DialogUtils {

    /**
     * A non-cancelable dialog with a spinner and a status text (taken from an earlier dialog that
     * showed them).
     */
    public static AlertDialog.Builder progressDialog(TextView text, ProgressBar spinner) {
        for (View view : new View[]{spinner, text}) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        LinearLayout layout = new LinearLayout(text.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = ViewUtils.dpToPx(20);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(spinner);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        return new AlertDialog.Builder(text.getContext()).setView(layout).setCancelable(false);
    }
}
