package abbi.io.abbisdk;

/**
 * The App Info list's buttons: send the SDK logs, sync the app with the console.
 */
public class PowerModeMenuHandler implements PowerModeMenuAdapter.MenuActionListener {

    @Override
    public void onSendLogsClicked() {
        EventBus.getInstance().post("walkme.sdk.KEY_SEND_LOGS", null);
    }

    @Override
    public void onSyncClicked() {
        EventBus.getInstance().post("walkme.sdk.KEY_SYNC_APP", null);
    }
}
