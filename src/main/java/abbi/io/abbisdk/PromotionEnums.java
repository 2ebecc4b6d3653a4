package abbi.io.abbisdk;

/**
 * Why a campaign is played, and the state a walkthrough step was played in.
 */
public class PromotionEnums {

    public enum PromotionSource {
        HAPPY_MOMENT, STATIC, TRIGGER_API, SAFE_START, CONNECT_TO_CAMPAIGN, LAUNCHER, LINKED_PROMOTION
    }

    public enum EventState {
        DEFAULT, RELEVANT, SKIPPABLE
    }
}
