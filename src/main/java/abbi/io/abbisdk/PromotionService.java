/*
 * Wraps the SDK's REST calls for power mode: loading promotions, element and view segmentations
 * and goals, checking a session, uploading a log file, and sending capture and login results. Each
 * request goes through SessionTracker's API client, mostly against its dtapi base URL, with a body
 * built from the base event plus auth and qsrc fields. Responses come back through a
 * ResponseCallback that parses the JSON and reports to one of the callback interfaces declared
 * here. Parsing errors are logged and yield empty or partial results instead of reaching the
 * caller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionService {
    public interface PromotionsCallback {
        void onSuccess(ArrayList<WMPromotionObject> list);

        void onFailure();
    }

    /**
     * onSessionMissing is declared, but checkWhoAmI reports only onSessionChecked or
     * onLoginRequired.
     */
    public interface WhoAmICallback {
        void onSessionChecked(boolean isAllow);

        void onLoginRequired();

        void onSessionMissing();
    }

    public interface SegmentationCallback {
        void onSegmentationsLoaded(List<ActionPayload> list, List<ScreenObject> screens);

        void onSegmentationsFailed();
    }

    public interface GoalsCallback {
        void onGoalsLoaded(List<GoalObject> goals);

        void onGoalsFailed();
    }

    /**
     * onError may receive null. The plain capture calls pass null on failure, while login and
     * re-capture pass an Error with a message.
     */
    public interface CaptureCallback {
        void onSuccess(JSONObject object);

        void onError(Error err);
    }

    private void handleCampaigns(JSONObject object, List<WMPromotionObject> promotions) {
        try {
            if (object != null) {
                SdkLog.debug("==========getAllCampaigns Success.");

                // Two shapes are accepted. {"data":[{"promotions":[...]}]} uses the inner array,
                // and when the first entry has no promotions array, as in {"data":[p1, p2]}, the
                // data array itself is the list. A missing data array throws and is logged.
                JSONArray campaigns = object.optJSONArray("data").getJSONObject(0).optJSONArray("promotions");
                if (campaigns == null) {
                    campaigns = object.optJSONArray("data");
                }

                for (int i = 0; i < campaigns.length(); i++) {
                    JSONObject promotion = campaigns.getJSONObject(i);
                    // Each promotion's content string is decoded and merged with the promotion's
                    // own metadata before the model object is built. A failure mid-loop keeps the
                    // promotions already added.
                    JSONObject jo = CampaignData.copyPromotionMeta(promotion, ContentDecoder.decode((promotion
                            .optString("content"))));
                    promotions.add(WMPromotionObject.promotionWithData(jo));
                }
                // The power-user-mode event is posted only after every promotion has parsed.
                EventBus.getInstance().post("walkme.sdk.START_POWER_USER_MODE", null);
            } else {
                SdkLog.error("content promotion of id %s returned empty.");
            }

        } catch (Exception ex) {
            SdkLog.error("===ERR getAllCampaigns " + ex.getLocalizedMessage());

        }
    }

    private List<ActionPayload> parseElements(JSONObject object) {
        List<ActionPayload> actionsList = new LinkedList<>();
        try {
            // Each key of data[0].elements becomes one ActionPayload. A missing elements object
            // gives an empty list, and an error partway keeps the payloads already added.
            JSONObject elementsJson = object.optJSONArray("data").optJSONObject(0).optJSONObject("elements");


            List<ElementItem> list = new LinkedList<>();
            if (elementsJson != null) {
                Iterator<String> keys = elementsJson.keys();
                while (keys.hasNext()) {
                    JSONObject elementObject = elementsJson.optJSONObject(keys.next());
                    ActionPayload actionPayload = new ActionPayload(elementObject);
                    actionsList.add(actionPayload);
                    ElementItem element = new ElementItem(actionPayload);
                    element.setName(elementObject.optString("name"));
                    element.setId(elementObject.optString("id"));
                    element.setChecked(false);
                    list.add(element);
                }
            }


        } catch (Exception ex) {
            SdkLog.error(ex.toString());
        }

        return actionsList;
    }


    private List<ScreenObject> parseViews(JSONObject object) {
        List<ScreenObject> screens = new LinkedList<>();
        try {
            JSONArray data = object.optJSONArray("data").optJSONObject(0).optJSONArray("views");
            // A missing or empty views array gives an empty list. Missing id, name or data fields
            // become empty strings through optString.
            if (data == null || data.length() == 0) {
                return screens;
            }

            for (int i = 0; i < data.length(); i++) {
                ScreenObject screenObject = new ScreenObject();
                screenObject.setId(data.optJSONObject(i).optString("id"));
                screenObject.setName(data.optJSONObject(i).optString("name"));
                screenObject.setData(data.optJSONObject(i).optString("data"));
                screens.add(screenObject);
            }
        } catch (Exception e) {
            SdkLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return screens;
    }

    public List<GoalObject> parseGoals(JSONObject object) {
        List<GoalObject> goals = new LinkedList<>();
        try {
            JSONArray data = object.optJSONArray("data").optJSONObject(0).optJSONArray("goals");
            if (data == null || data.length() == 0) {
                return goals;
            }

            for (int i = 0; i < data.length(); i++) {
                GoalObject goal = new GoalObject();
                goal.setId(data.optJSONObject(i).optString("id"));
                goal.setName(data.optJSONObject(i).optString("name"));
                goal.setType(data.optJSONObject(i).optString("type"));
                // enabled is true only for the text true in any letter case, so a missing field
                // reads as false. A JSON boolean true also reads as true because optString turns
                // it into text.
                goal.setEnabled(Boolean.parseBoolean(data.optJSONObject(i)
                        .optString("enabled")));
                goals.add(goal);
            }
        } catch (Exception e) {
            SdkLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return goals;
    }

    public void checkWhoAmI(final WhoAmICallback callback, String userId, final boolean isAutoConnect) {
        // The user id appears both in the path and as the auth query value, e.g. base +
        // private/whoAmI/u1?auth=u1.
        String url = SessionTracker.getInstance().getApiClient().getDtapiUrl() + "private/whoAmI"
                + "/" + userId + "?auth=" + userId;
        SessionTracker.getInstance().getApiClient().get(null, url, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                // A successful check reports the isAutoConnect flag passed in, not a value from
                // the response.
                callback.onSessionChecked(isAutoConnect);

            }

            @Override
            public void onFailure(JSONObject data) {
                callback.onLoginRequired();
            }
        });
    }

    public void uploadFile(String url, File file) {
        // A null url or file is ignored without a call.
        if (url == null || file == null) return;
        SessionTracker.getInstance().getApiClient().sendLogs(url, file);
    }

    public void getSegmentations(String appId, String auth, final SegmentationCallback callback) {
        // Element and view segmentations come from one request; goals use the same endpoint with
        // the goal category.
        String promotionsEndpoint = SessionTracker.getInstance().getApiClient().getDtapiUrl() + "private/apps/" + appId + "/segmentations?qsrc=sdk&categories=[\"element\",\"view\"]";

        // The body starts from the activity state's base event and adds auth and qsrc. A failed
        // put is logged and the request still goes out.
        JSONObject data = ActivityState.getInstance().createBaseEvent();
        try {
            data.put("auth", auth);
            data.put("qsrc", "sdk");
        } catch (Exception ex) {
            SdkLog.error(ex.toString());
        }


        SessionTracker.getInstance().getApiClient().post(data, promotionsEndpoint, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                SdkLog.debug("getPromotions httpCallCompletedWithOk");
                // Elements and views are parsed from the same response, each with its own error
                // handling, so one can fail while the other is still delivered.
                List<ActionPayload> actions = PromotionService.this.parseElements(data);
                List<ScreenObject> screens = PromotionService.this.parseViews(data);

                callback.onSegmentationsLoaded(actions, screens);
            }

            @Override
            public void onFailure(JSONObject data) {
                SdkLog.debug("getPromotions httpCallCompletedWithOk");
                callback.onSegmentationsFailed();
            }
        });

    }


    public void getGoals(String appId, String auth, final GoalsCallback callback) {
        String promotionsEndpoint = SessionTracker.getInstance().getApiClient()
                .getDtapiUrl() + "private/apps/" + appId + "/segmentations?" +
                "qsrc=sdk&categories=[\"goal\"]";

        JSONObject data = ActivityState.getInstance().createBaseEvent();
        try {
            data.put("auth", auth);
            data.put("qsrc", "sdk");
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        SessionTracker.getInstance().getApiClient().post(data, promotionsEndpoint, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                SdkLog.debug("getPromotions httpCallCompletedWithOk");
                List<GoalObject> goals = PromotionService.this.parseGoals(data);

                callback.onGoalsLoaded(goals);
            }

            @Override
            public void onFailure(JSONObject data) {
                SdkLog.debug("getPromotions httpCallCompletedWithOk");
                callback.onGoalsFailed();
            }
        });
    }

    public void getPromotions(String promotionId, String appId, String auth, final PromotionsCallback callback) {
        StringBuilder builder = new StringBuilder(SessionTracker.getInstance().getApiClient().getDtapiUrl());
        builder.append("private/apps/");
        builder.append(appId);
        builder.append("/promotions");
        // A null promotionId asks for all of the app's promotions; otherwise the path ends in
        // /promotions/<id>.
        if (promotionId != null) {
            builder.append("/");
            builder.append(promotionId);
        }
        String promotionsEndpoint = builder.toString();

        JSONObject data = ActivityState.getInstance().createBaseEvent();
        try {
            data.put("auth", auth);
            data.put("qsrc", "sdk");
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }


        // Each request fills its own list, so responses that cross keep their promotions apart.
        final ArrayList<WMPromotionObject> promotions = new ArrayList<>();

        SessionTracker.getInstance().getApiClient().post(data, promotionsEndpoint, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                SdkLog.debug("getPromotions httpCallCompletedWithOk");
                PromotionService.this.handleCampaigns(data, promotions);

                // onSuccess runs even when parsing failed, with whatever promotions were added
                // before the error, possibly none.
                callback.onSuccess(promotions);
            }

            @Override
            public void onFailure(JSONObject data) {
                callback.onFailure();
            }
        });

    }

    public void sendCaptureResult(String url, JSONObject payload, final CaptureCallback callback) {
        // the payload is passed as Object to use the Object overload of post
        SessionTracker.getInstance().getApiClient().post((Object) payload, url, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                SdkLog.debug("sendCaptureResult Success");
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(JSONObject data) {
                SdkLog.error("sendCaptureResult FAILED");
                callback.onError(null);
            }
        });
    }

    public void getPowerModeLogin(JSONObject payload, final CaptureCallback callback, String url) {
        String theUrl = SessionTracker.getInstance().getApiClient().getDtapiUrl() + "auth";
        // A null url falls back to the dtapi auth endpoint.
        String newUrl = url != null ? url : theUrl;

        SessionTracker.getInstance().getApiClient().post(payload, newUrl, true, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                SdkLog.debug("getPowerModeLogin Success");
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(JSONObject data) {
                SdkLog.error("getPowerModeLogin FAILED");

                String err = "connection failed please try again";
                try {
                    // The server message replaces the default only when the response has a data
                    // object. A data object without msg gives an empty message, and a null
                    // response keeps the default through the ignored exception.
                    err = data.optJSONObject("data").optString("msg");
                } catch (Exception ignored) {

                }
                callback.onError(new Error(err));
            }
        });
    }

    public void sendReCaptureResult(String url, JSONObject payload, final CaptureCallback callback) {
        // The re-capture result is sent with PUT, not with POST as in sendCaptureResult.
        SessionTracker.getInstance().getApiClient().put(payload, url, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                SdkLog.debug("sendReCaptureResult Success");
                // A success response whose status is 101 is reported as an error with the message
                // "101"; a null body counts as success.
                if (data != null && data.optInt("status") == 101) {
                    callback.onError(new Error("101"));
                } else {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                SdkLog.error("sendReCaptureResult FAILED");
                callback.onError(null);
            }
        });
    }

    public void sendCaptureResultAsPromotion(String url, JSONObject payload, final CaptureCallback callback) {
        // Every occurrence of segmentations in the url becomes promotions, so the same url is sent
        // as a PUT to the promotions path. A null url throws here.
        String newUrl = url.replace("segmentations", "promotions");
        SessionTracker.getInstance().getApiClient().put(payload, newUrl, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, Map<String, List<String>> headers) {
                SdkLog.debug("sendCaptureResult Success");
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(JSONObject data) {
                SdkLog.error("sendCaptureResult FAILED");
                callback.onError(null);
            }
        });
    }

}
