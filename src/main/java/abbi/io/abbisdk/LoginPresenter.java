package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Asks the power user to log in to the console; the session the server answers is kept and power
 * mode goes on at its menu. A refused login asks again, with the server's reason.
 */
public class LoginPresenter extends BasePresenter {

    private String error;

    public LoginPresenter(PresenterContext context) {
        super(context);
    }

    @Override
    protected void onStart() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        final EditText email = new EditText(activity);
        email.setHint("Email");
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(email);
        form.addView(password);
        showDialog(new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle("Power Mode")
                .setMessage(error)
                .setView(form)
                .setPositiveButton("Log in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login(email.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitPowerMode();
                    }
                }));
    }

    void login(String email, String password) {
        try {
            JSONObject body = ActivityState.getInstance().createBaseEvent();
            body.put("email", email);
            body.put("password", password);
            new PromotionService().getPowerModeLogin(body, new PromotionService.CaptureCallback() {
                @Override
                public void onSuccess(JSONObject session) {
                    continueWith(session);
                }

                @Override
                public void onError(Error err) {
                    error = err.getMessage();
                    sendEvent(BusEvent.create(false, error, false));
                    context.onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActive()) {
                                onStart();
                            }
                        }
                    });
                }
            }, null);
        } catch (Exception e) {
            SdkLog.error("Login failed: " + e.getMessage());
        }
    }
}
