package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One step of power mode. Only the current presenter is active; switchTo stops it and starts the
 * next one. It owns its dialogs and sends what the overlay should show.
 */
public abstract class BasePresenter implements EventBus.BusListener {

    protected final PresenterContext context;
    protected final PresenterContext presenterContext;
    private final List<AlertDialog> dialogs = new ArrayList<>();
    private AlertDialog loading;
    private boolean active;
    private boolean stopped;

    public BasePresenter(PresenterContext context) {
        this.context = context;
        this.presenterContext = context;
    }

    public void start() {
        active = true;
        stopped = false;
        onStart();
    }

    public void stop() {
        active = false;
        stopped = true;
        EventBus.getInstance().unregister(this);
        dismissDialogs();
        context.stopped(this);
        onStop();
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    public boolean isActive() {
        return active;
    }

    public void switchTo(final BasePresenter next) {
        context.onMain(new Runnable() {
            @Override
            public void run() {
                stop();
                context.show(next);
            }
        });
    }

    /**
     * What a presenter sends once it was stopped is stale and goes nowhere.
     */
    public void sendEvent(PreviewMessage message) {
        if (!stopped) {
            context.publish(message);
        }
    }

    @Override
    public void onBusEvent(String key, Bundle args) {
        SdkLog.debug("%s got %s", getClass().getSimpleName(), key);
    }

    /**
     * Touches the overlay passes to the current presenter.
     */
    public void onTouch(MotionEvent event) {
    }

    public void showDialog(final AlertDialog.Builder builder) {
        context.onMain(new Runnable() {
            @Override
            public void run() {
                setDialog(builder.create());
            }
        });
    }

    /**
     * The dialogs given a title and a message are lists, which leave no room for a message: it
     * goes under the title.
     */
    public void showDialog(AlertDialog.Builder builder, String title, String message) {
        TextView header = new TextView(builder.getContext());
        SpannableString text = new SpannableString(title + "\n" + message);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        header.setText(text);
        int pad = ViewUtils.dpToPx(20);
        header.setPadding(pad, pad, pad, 0);
        builder.setCustomTitle(header);
        showDialog(builder);
    }

    public void showStyledDialog(AlertDialog.Builder builder, String title, String message, int color) {
        SpannableString coloured = new SpannableString(title);
        coloured.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        builder.setTitle(coloured);
        builder.setMessage(message);
        showDialog(builder);
    }

    /**
     * Shows the dialog (if it is not showing) and closes it with the presenter.
     */
    public void setDialog(AlertDialog dialog) {
        dialogs.add(dialog);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialogs() {
        for (AlertDialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
        hideLoading();
    }

    public void closeMenu() {
        dismissDialogs();
    }

    public void showLoadingDialog() {
        if (context.activity() == null || loading != null) {
            return;
        }
        TextView text = new TextView(context.activity());
        text.setText("Loading...");
        loading = DialogUtils.progressDialog(text, new ProgressBar(context.activity())).create();
        loading.show();
    }

    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Ends a campaign preview: what it showed goes away and campaigns work as for users.
     */
    public void stopPreview() {
        SdkStatus.getInstance().setPreviewMode(false);
        PromotionRegistry.getInstance().setPreviewPromotion(null);
        PromotionManager.getInstance().registerListener(null);
        context.onMain(new Runnable() {
            @Override
            public void run() {
                PromotionManager.getInstance().dismissAll();
            }
        });
        sendEvent(BusEvent.createHidden());
    }

    public void exitPowerMode() {
        sendEvent(BusEvent.createHidden());
        stop();
        context.exit();
    }

    /**
     * Clears what this presenter put on the screen.
     */
    public void resetScreen() {
        dismissDialogs();
        context.setFrame(null);
        sendEvent(BusEvent.createHidden());
    }

    /**
     * Goes on with the given session (or without one) at the main menu.
     */
    public void continueWith(JSONObject config) {
        context.getSession().setSessionJson(config);
        switchTo(new PowerModeMenu(context));
    }

    public void setFrame(RectF frame) {
        context.setFrame(frame);
    }

    public void setProgress(int progress) {
        context.setProgress(progress);
    }
}
