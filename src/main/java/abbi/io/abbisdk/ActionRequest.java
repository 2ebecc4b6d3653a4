/*
 * Shows a naming dialog and posts the capture, or a promotion's edits, to the segmentations
 * endpoint. The typed name goes to send, which builds the body on top of the base event and picks
 * the call: the promotion call when a flow is set, the re-capture call for type 3 with a payload,
 * otherwise the plain capture call. Success or cancel returns to the power-mode menu, while an
 * error stays here and reports its message.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Sends a capture to the console after the power user named it: a new element (type 0), a
 * recorded walk-thru (1), a screen (2), a re-captured element (3) or screen (4), or the edits of a
 * walkthrough. Goes back to the menu afterwards.
 */
public class ActionRequest extends BasePresenter {

    private final Object data;
    private final String caption;
    private final int type;
    private final ActionPayload payload;
    private final long promotionId;
    private final PromotionFlow flow;

    public ActionRequest(PresenterContext context, Object data, String caption, int type, ActionPayload payload) {
        super(context);
        this.data = data;
        this.caption = caption;
        this.type = type;
        this.payload = payload;
        this.promotionId = 0;
        this.flow = null;
    }

    public ActionRequest(PresenterContext context, String name, long promotionId, PromotionFlow flow) {
        super(context);
        this.data = null;
        this.caption = name;
        // Type -1 marks the edits case, but send checks flow, not type, to pick it.
        this.type = -1;
        this.payload = null;
        this.promotionId = promotionId;
        this.flow = flow;
    }

    @Override
    protected void onStart() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        // Without a current activity there is nowhere to show the dialog, so it goes straight back
        // to the menu.
        if (activity == null) {
            switchTo(new PowerModeMenu(context));
            return;
        }
        final EditText name = new EditText(activity);
        // A re-capture keeps the element's or the screen's name.
        String suggested = type == 3 && payload != null ? payload.getName() : type == 4 ? String.valueOf(data) : caption;
        name.setText(suggested == null ? "" : suggested);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(flow != null ? "Save all edits" : "Name")
                .setView(name)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(name.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchTo(new PowerModeMenu(context));
                    }
                });
        showDialog(builder);
    }

    private String endpoint() {
        // The dtapi base must end with a slash; for app id 42 the path ends in
        // private/apps/42/segmentations, and single items append their id after another slash.
        return SessionTracker.getInstance().getApiClient().getDtapiUrl() + "private/apps/"
                + context.getSession().getAppId() + "/segmentations";
    }

    void send(String name) {
        try {
            JSONObject body = ActivityState.getInstance().createBaseEvent();
            body.put("auth", context.getSession().getAuthToken());
            body.put("name", name);
            body.put("view", SessionTracker.getInstance().getCurrentView());
            PromotionService service = new PromotionService();
            PromotionService.CaptureCallback done = new PromotionService.CaptureCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    if (flow != null) {
                        flow.clearEdits();
                        // After edits are saved, the flow's edits are cleared and the preview is
                        // closed before the menu comes back.
                        stopPreview();
                    }
                    switchTo(new PowerModeMenu(context));
                }

                @Override
                public void onError(Error err) {
                    // The presenter is not switched, so the user stays on this step after a failed
                    // save.
                    sendEvent(BusEvent.create(false, err == null ? "Couldn't save" : err.getMessage(), false));
                }
            };
            if (flow != null) {
                body.put("promotion", flow.getJson());
                service.sendCaptureResultAsPromotion(endpoint() + "/" + promotionId, body, done);
                // Returning here keeps type, data and element out of the promotion body.
                return;
            }
            body.put("type", type);
            if (data != null) {
                body.put("data", data);
            }
            if (payload != null) {
                // The element goes in as an object built from toJson, with its target embedded as
                // text under data.
                body.put("element", new JSONObject(payload.toJson()));
            }
            if (type == 3 && payload != null) {
                service.sendReCaptureResult(endpoint() + "/" + payload.getId(), body, done);
            } else {
                service.sendCaptureResult(endpoint(), body, done);
            }
        } catch (Exception e) {
            // Exceptions here are only logged; no switch to the menu follows.
            SdkLog.error("Failed to send the capture: " + e.getMessage());
        }
    }
}
