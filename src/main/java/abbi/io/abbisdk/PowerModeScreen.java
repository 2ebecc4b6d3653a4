/*
 * Decides where power mode starts by checking the stored session. start() sends the loading event
 * and asks PromotionService whom the stored token belongs to, passing whether simulate promotions
 * or goal ids are stored. The WhoAmI callbacks then switch to LoggedInPresenter or LoginPresenter,
 * or continue with the session. Touch events go to a TouchHandler.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import org.json.JSONObject;

public class PowerModeScreen extends BasePresenter implements PromotionService.WhoAmICallback, TouchHandler.Listener {

  private TouchHandler touchHandler = new TouchHandler(this);

  public PowerModeScreen(PresenterContext context) {
    super(context);
  }

  @Override
  public void start() {
    super.start();
    try {
      sendEvent(BusEvent.loading());
      Object simulatePromotions = KeyValueStore.getInstance().get("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
      Object simulateGoals = KeyValueStore.getInstance().get("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
      // Either stored value on its own is enough to request the simulate form of the check.
      validateSession(this, simulatePromotions != null || simulateGoals != null);
    } catch (Exception e) {
      SdkLog.error(e.getMessage());
    }
  }

  @Override
  public void onTouch(MotionEvent event) {
    touchHandler.handle(event);
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public void onSessionChecked(boolean isSessionValid) {
    // A valid session is written back unchanged before the switch to LoggedInPresenter; an invalid
    // one goes to continueWith as it stands.
    if (presenterContext == null) return;
    JSONObject session = presenterContext.getSession().getSessionJson();
    if (isSessionValid) {
      presenterContext.getSession().setSessionJson(session);
      switchTo(new LoggedInPresenter(presenterContext));
    } else  {
      continueWith(session);
    }
  }

  @Override
  public void onSessionMissing() {
    if (presenterContext == null) return;
    // The stored session is cleared before login, so the login flow does not find the old one.
    presenterContext.getSession().clearSession();
    switchTo(new LoginPresenter(presenterContext));
  }

  @Override
  public void onLoginRequired() {
    switchTo(new LoginPresenter(presenterContext));
  }

  /**
   * Without session JSON, the callback gets onSessionMissing at once. Otherwise the token field,
   * or an empty string if the field is absent, goes to checkWhoAmI.
   */
  private void validateSession(PromotionService.WhoAmICallback callback, boolean showSimulate) {
    if (presenterContext == null) {
      return;
    }
    JSONObject session = presenterContext.getSession().getSessionJson();
    if (session != null) {
      PromotionService promotionService = new PromotionService();
      promotionService.checkWhoAmI(callback, session.optString("token"), showSimulate);
    } else if (callback != null){
      callback.onSessionMissing();
    }
  }

}
