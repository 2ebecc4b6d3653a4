/*
 * Builds the SDK's in-memory campaign model from a server payload. The constructor reads app
 * settings from "__ctx__", starts the session and sampling rate, and filters the "*" promotion
 * list by stored user state and impression capping. Every promotion with a key is kept regardless
 * of that filter. Each remaining promotion's content is then loaded from the secure-storage cache
 * or fetched through SessionTracker, and passed to registerPromotion. That method indexes the
 * promotion, sorts it into a typed list, and follows its links to other promotions, which are
 * fetched recursively. The shared loadedCount decides when the last listed promotion is in; at
 * that point the typed lists are sorted, URI statistics are read and PromotionRegistry is
 * notified.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignData {

    /**
     * Raw content JSON of every registered and every linked promotion. savePromotionCache writes
     * it out keyed by each entry's "promotion_id".
     */
    private List<JSONObject> promotionDataList = new ArrayList<>();
    private final Map<String, List<WMPromotionObject>> promotionsByEvent = new HashMap<>();
    private final Map<String, List<WMPromotionObject>> promotionsByKey = new HashMap<>();
    /**
     * Keyed by the promotion's priority value. Each bucket holds every promotion with that
     * priority, without duplicates.
     */
    private final LongSparseArray<List<WMPromotionObject>> promotionsByPriority = new LongSparseArray<>();
    private final LongSparseArray<WMPromotionObject> promotionsById = new LongSparseArray<>();
    /**
     * Keyed by promotion id. It is filled only when loading completes, from the happy-moment
     * promotions' entries in appData.
     */
    private final LongSparseArray<List<UriStatistic>> uriStatistics = new LongSparseArray<>();
    private final List<WMPromotionObject> happyMomentPromotions = new ArrayList<>();
    private final List<WMPromotionObject> staticPromotions = new ArrayList<>();
    private final List<WMPromotionObject> launcherPromotions = new ArrayList<>();
    /**
     * Counts registerPromotion calls, including those with null content. Linked promotions never
     * touch it.
     */
    private int loadedCount;
    /**
     * Keeps the whole payload so URI statistics can be parsed from it after the happy-moment list
     * is complete.
     */
    private JSONObject appData;
    private AppConfig appConfig;

    /**
     * data must contain "__ctx__", or getJSONObject throws and construction fails. isCached
     * chooses between the local content cache and a network fetch for each promotion.
     */
    CampaignData(JSONObject data, boolean isCached) throws Exception {
        JSONObject json = data.getJSONObject("__ctx__");
        appConfig = new AppConfig(json);
        initSessionData();
        initSamplingRate();

        // With no "*" array only DATA_FETCHED is posted, and PromotionRegistry is not told that
        // promotions loaded.
        JSONArray promotionsArr = data.optJSONArray("*");
        if (promotionsArr == null) {
            notifyDataFetched();
            return;
        }
        // The URI statistics are read once all promotions are in, the happy moments among them.
        appData = data;
        List<JSONObject> promotionsList = new ArrayList<>();
        for (int i = 0; i < promotionsArr.length(); i++) {
            promotionsList.add(promotionsArr.getJSONObject(i));
        }

        // Get all promotions that pass the state and capping checks
        final List<JSONObject> cappingfiltered = filterByCapping(promotionsList);

        // Merge them with all promotions that have a key, removing duplicates
        final List<JSONObject> promotions = mergeUnique(cappingfiltered, filterWithKey(promotionsList));

        // With nothing to load, registerPromotion never runs, so the completion step cannot fire;
        // the DATA_FETCHED event is posted instead.
        if (promotions.isEmpty()) {
            notifyDataFetched();
        } else if (isCached) {
            loadCachedPromotions(promotions);
        } else {
            fetchPromotions(promotions);
        }
    }

    /**
     * Generates a filtered list with the promotions that have a non-empty key
     *
     * @param promotionsList promotions data
     * @return filtered promotions data
     */
    private List<JSONObject> filterWithKey(List<JSONObject> promotionsList) {
        List<JSONObject> promotionsWithKey = new ArrayList<>();
        for (JSONObject promotionData : promotionsList) {
            // optString yields "" for a missing key, so such promotions are left out.
            String key = promotionData.optString("key");
            if (!TextUtils.isEmpty(key)) {
                promotionsWithKey.add(promotionData);
            }
        }
        return promotionsWithKey;
    }

    /**
     * Both inputs hold references taken from the same promotionsList, so a promotion that passed
     * capping and also has a key appears once. The HashSet loses the input order; the typed lists
     * are sorted by priority later.
     */
    private List<JSONObject> mergeUnique(List<JSONObject> cappingfiltered, List<JSONObject> filterWithKey) {
        Set<JSONObject> promotionSet = new HashSet<>();
        promotionSet.addAll(cappingfiltered);
        promotionSet.addAll(filterWithKey);
        final List<JSONObject> obj = new ArrayList<>();
        obj.addAll(promotionSet);
        return obj;
    }

    /**
     * Each happy-moment promotion's id, as a string, selects an object whose keys are URIs mapped
     * to "ctr" and "median". For example {"42":{"/home":{"ctr":0.3,"median":5}}} gives one
     * UriStatistic("/home", 0.3, 5.0, priority, 42). optDouble yields NaN for a missing number.
     */
    private List<UriStatistic> parseUriStatistics(JSONObject data) {
        List<UriStatistic> tempURIHistoricalData = new LinkedList<>();
        for (WMPromotionObject promotion : happyMomentPromotions) {
            try {
                JSONObject stats = data.getJSONObject("" + promotion.getPromotionId());
                if (stats != null) {
                    Iterator<String> keys = stats.keys();
                    while (keys.hasNext()) {
                        String entry = keys.next();
                        JSONObject obj = stats.getJSONObject(entry);
                        if (obj != null) {
                            double ctr = obj.optDouble("ctr");
                            double median = obj.optDouble("median");
                            UriStatistic tempObj = new UriStatistic(entry, ctr, median, promotion.getPriority(), promotion.getPromotionId());
                            tempURIHistoricalData.add(tempObj);
                        }
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                SdkLog.error("===ERR generateURIStaticalList : " + e.getLocalizedMessage());
            }
        }

        return tempURIHistoricalData;
    }

    /**
     * Reads the id-to-content map that savePromotionCache stored under "PROMOTION_CONTENT". Any
     * exception yields null, which callers treat as not cached.
     */
    private JSONObject loadCachedPromotion(String cachedId) {
        try {
            SecureStorage s = SecureStorage.getInstance();
            JSONObject cachedPromo = s.getJson("PROMOTION_CONTENT");
            return cachedPromo.optJSONObject(cachedId);
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Copies the listing's metadata onto the content object in place and returns that same object.
     * Missing fields become 0, "" or false through the opt defaults.
     */
    public static JSONObject copyPromotionMeta(JSONObject promotionData, JSONObject promotionContent) {
        try {
            promotionContent.put("cap", promotionData.optInt("cap"));
            promotionContent.put("priority", promotionData.optInt("priority"));
            promotionContent.put("trigger", promotionData.optInt("trigger"));
            promotionContent.put("type", promotionData.optInt("type"));
            promotionContent.put("_id", promotionData.optLong("_id"));
            promotionContent.put("name", promotionData.optString("name"));
            promotionContent.put("key", promotionData.optString("key"));
            promotionContent.put("enabled", promotionData.optBoolean("enabled"));
            // Actions already present in the content take precedence; the listing's actions fill
            // in only when the content has none.
            if (promotionContent.optJSONArray("actions") == null) {
                promotionContent.put("actions", promotionData.optJSONArray("actions"));
            }
        } catch (JSONException e) {
            SdkLog.error("Problem inserting promotion meta data to promotion object: " + e.getMessage());
            return null;
        }

        return promotionContent;
    }

    /**
     * A statistic equal to one already stored for the id is skipped, so repeated parsing does not
     * duplicate entries.
     */
    private synchronized void addUriStatistic(long promotionId, UriStatistic uriStatisticsObj) {
        List<UriStatistic> promotionLinks = uriStatistics.get(promotionId);
        if (promotionLinks == null) {
            List<UriStatistic> statsArray = new ArrayList<>();
            statsArray.add(uriStatisticsObj);
            uriStatistics.put(promotionId, statsArray);
        } else if (!promotionLinks.contains(uriStatisticsObj)) {
            promotionLinks.add(uriStatisticsObj);
        }
    }

    /**
     * For each widget, the text is parsed as HTML and every anchor URL is followed, then the
     * widget's CTA is followed. Image widgets also have their image requested from AssetCache.
     */
    private void scanContentLinks(PromotionStep promotion, Set<Long> processedLinks) {
        try {
            List<Widget> widgets = promotion.getWidgets();
            if (widgets != null) {
                for (Widget element : widgets) {
                    String elementId = element.getCta();
                    String elementText = element.getText();
                    if (!TextUtils.isEmpty(element.getText())) {
                        CharSequence fromHtml = Html.fromHtml(elementText);
                        SpannableStringBuilder strBuilder = new SpannableStringBuilder(fromHtml);
                        URLSpan[] spans = strBuilder.getSpans(0, fromHtml.length(), URLSpan.class);
                        for (URLSpan span : spans) {
                            collectLinkedPromotion(span.getURL(), processedLinks);
                        }
                    }
                    collectLinkedPromotion(elementId, processedLinks);

                    if (element.getType().equals("img")) {
                        String imageUrl = element.getImageUrl();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            AssetCache.getInstance().getAsset(imageUrl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error("Error: %s" + e.getMessage());
        }
    }

    /**
     * All steps share one processedLinks set, so a promotion linked from several steps is fetched
     * once.
     */
    private void scanWalkthroughLinks(PromotionFlow promotion, Set<Long> processedLinks) {
        List<PromotionStep> steps = promotion.getSteps();
        if (steps != null) {
            for (PromotionStep step : steps) {
                scanContentLinks(step, processedLinks);
            }
        }
    }

    /**
     * Index promotion data by event (trigger):
     * link promotion to all related events
     *
     * @param promotion Promotion data object
     */
    private void indexByEvent(WMPromotionObject promotion) {
        // Promotions are grouped by the trigger event string, and several promotions may share one
        // event.
        String triggerEvent = promotion.getPromotionEventsData().getTriggerEvent();
        if (promotionsByEvent.containsKey(triggerEvent)) {
            promotionsByEvent.get(triggerEvent).add(promotion);
        } else {
            List<WMPromotionObject> triggeredPromotions = new LinkedList<>();
            triggeredPromotions.add(promotion);
            promotionsByEvent.put(triggerEvent, triggeredPromotions);
        }
    }

    /**
     * Promotions the app may show by key (ABBI.trigger) are listed under it.
     */
    private synchronized void indexByKey(String key, WMPromotionObject promotion) {
        // Empty keys are not indexed. A non-empty key may list several promotions, in registration
        // order.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        List<WMPromotionObject> keyed = promotionsByKey.get(key);
        if (keyed == null) {
            keyed = new ArrayList<>();
            promotionsByKey.put(key, keyed);
        }
        keyed.add(promotion);
    }

    /**
     * The Integer priority is unboxed to the long key of the sparse array. A promotion already in
     * its bucket is not added again.
     */
    private synchronized void addByPriority(Integer priority, WMPromotionObject promotion) {
        List<WMPromotionObject> promotionsWithSamePriority = promotionsByPriority.get(priority);
        if (promotionsWithSamePriority == null) {
            List<WMPromotionObject> pArray = new ArrayList<>();
            pArray.add(promotion);
            promotionsByPriority.put(priority, pArray);
        } else if (!promotionsWithSamePriority.contains(promotion)) {
            promotionsWithSamePriority.add(promotion);
        }
    }

    private void collectLinkedPromotion(String url, Set<Long> processedLinks) {
        // Only promotion links and safe-start links can point at another promotion; every other
        // URL is ignored.
        if (url == null || !(PromotionActions.isPromotionLink(url) || PromotionActions.isSafeStartLink(url))) {
            return;
        }
        String idStr = "";
        PromotionEnums.PromotionSource promotionSource;

        // The promotion-link test runs first, so a URL matching both forms is treated as a linked
        // promotion.
        if (PromotionActions.isPromotionLink(url)) {
            promotionSource = PromotionEnums.PromotionSource.LINKED_PROMOTION;
            // A link such as "…/promotion/123" gives "123". Anything after the id stays in the
            // string, and the link is then skipped.
            String[] parsedLink = url.split("promotion/");
            if (parsedLink.length > 1) {
                idStr = parsedLink[1];
            }
        } else {
            promotionSource = PromotionEnums.PromotionSource.SAFE_START;
            SafeStartData safeStartData = PromotionActions.parseSafeStart(url);
            if (safeStartData != null) {
                idStr = safeStartData.getPromotionId();
            }
        }

        // An empty or non-numeric id is skipped, so the scan goes on with the next link.
        long promotionId;
        try {
            promotionId = Long.valueOf(idStr);
        } catch (NumberFormatException e) {
            return;
        }
        // Ids of 0 or below are ignored. The set stops repeat fetches and cycles: if A links to B
        // and B links back to A, only B is fetched, because registerPromotion seeds the set with
        // A's own id.
        if (promotionId > 0L && !processedLinks.contains(promotionId)) {
            processedLinks.add(promotionId);
            fetchLinkedPromotion(processedLinks, promotionId, promotionSource);
        }
    }

    /**
     * The request is asynchronous, and linked promotions do not count toward loadedCount. On a
     * network error the cached copy is used, marked as cached so the cache is not rewritten from
     * it.
     */
    private void fetchLinkedPromotion(Set<Long> processedPromotions, long linkedPromotionId, PromotionEnums.PromotionSource source) {
        try {
            SessionTracker sessionTracker = SessionTracker.getInstance();
            sessionTracker.getPromotionById(linkedPromotionId, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                    processPromotionData(response, processedPromotions, linkedPromotionId, source, false);
                }

                @Override
                public void onError(JSONObject err) {
                    SdkLog.error("Couldn't get promotion: %d", linkedPromotionId);
                    JSONObject cachedPromo = loadCachedPromotion(String.valueOf(linkedPromotionId));
                    if (cachedPromo != null) {
                        processPromotionData(cachedPromo, processedPromotions, linkedPromotionId, source, true);
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.printException(e);
            SdkLog.error("==ERR Failed to parse linked promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * The lock covers only issuing the request; the callback runs later and takes the lock again
     * through registerPromotion.
     */
    private synchronized void fetchPromotion(JSONObject promotion, int promotionsCount) {
        try {
            long promotionId = promotion.optLong("_id");
            final SessionTracker sessionTracker = SessionTracker.getInstance();
            sessionTracker.getPromotionById(promotionId, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                    // The fetched content is registered together with the listing metadata, which
                    // copyPromotionMeta merges into it.
                    registerPromotion(response, promotion, promotionsCount, false);
                }

                @Override
                public void onError(JSONObject err) {
                    String errMsg = err != null ? err.toString() : "no json";
                    SdkLog.error("getPromotionContent#httpCallCompletedWithError() error. res: " + errMsg);
                    // Count the failed promotion so loading still completes
                    registerPromotion(null, promotion, promotionsCount, false);
                }
            });
        } catch (Exception e) {
            SdkLog.printException(e);
            SdkLog.error("==ERR Failed to parse promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Linked promotions are indexed only by id. They are not added to the priority, event or key
     * indexes or to the typed lists, but their own links are followed with the shared set.
     */
    private synchronized void processPromotionData(JSONObject promotionData, Set<Long> processedPromotions, long linkedPromotionId, PromotionEnums.PromotionSource source, boolean isCached) {
        try {
            if (promotionData != null) {
                WMPromotionObject linkedPromotion = WMPromotionObject.promotionWithData(promotionData);
                linkedPromotion.setPromotionId(linkedPromotionId);
                linkedPromotion.getPromotionEventsData().setPromotionSource(source);
                this.promotionsById.put(linkedPromotionId, linkedPromotion);

                collectLinks(linkedPromotion, processedPromotions);
                collectActionLinks(linkedPromotion, processedPromotions);

                // Stamping the ids into the JSON lets savePromotionCache key this content by id.
                promotionData.put("_id", linkedPromotionId);
                promotionData.put("promotion_id", linkedPromotionId);
                this.promotionDataList.add(promotionData);
                if (!isCached) {
                    savePromotionCache();
                }
            } else {
                SdkLog.error("content promotion of id %s returned empty.", linkedPromotionId);
            }
        } catch (Exception e) {
            SdkLog.error("Get promotion data by ID error: " + e.getLocalizedMessage());
        }
    }

    private synchronized void registerPromotion(JSONObject promotionContent, JSONObject promotionData, int totalPromotions, boolean isCached) {

        // A promotion without content, or whose content fails to parse, still counts, so the
        // lists are sorted and the registry told once all are in.
        loadedCount++;
        if (promotionContent != null) {
            try {
                // Stores the listing's "_id" as a string under "promotion_id". savePromotionCache
                // uses it as the cache key, and loadCachedPromotions looks it up with
                // String.valueOf of the same id.
                promotionContent.put("promotion_id", promotionData.optString("_id"));

                WMPromotionObject promotion = WMPromotionObject.promotionWithData(copyPromotionMeta(promotionData, promotionContent));
                // Launcher promotions are kept whatever their capping. Happy-moment and static
                // promotions are kept only below their capping limit. Other trigger types go into
                // no typed list but are still indexed.
                if (promotion.getCls() == WMPromotionObject.PromotionType.LAUNCHER) {
                    if (!launcherPromotions.contains(promotion)) {
                        launcherPromotions.add(promotion);
                    }
                } else if (promotion.getTrigger() == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
                    if (!promotion.didReachCappingLimit()) {
                        happyMomentPromotions.add(promotion);
                    }
                } else if (promotion.getTrigger() == WMPromotionObject.TriggerType.STATIC && !promotion.didReachCappingLimit()) {
                    staticPromotions.add(promotion);
                }

                // Seeding the set with the promotion's own id stops a self-link from fetching it
                // again.
                Set<Long> processedPromotions = new HashSet<>();
                processedPromotions.add(promotion.getPromotionId());
                addByPriority(promotion.getPriority(), promotion);
                this.promotionsById.put(promotion.getPromotionId(), promotion);
                indexByEvent(promotion);
                indexByKey(promotionData.optString("key"), promotion);

                collectLinks(promotion, processedPromotions);

                collectActionLinks(promotion, processedPromotions);

                promotionDataList.add(promotionContent);
            } catch (Exception e) {
                SdkLog.error("===ERR getPromotionContent " + e.getLocalizedMessage());
            }
        }

        // True only on the call that brings the count to the total; with three listed promotions,
        // the third callback does the final work, whichever one it is.
        if (loadedCount == totalPromotions) {
            sortByPriority(staticPromotions);
            sortByPriority(happyMomentPromotions);
            sortByPriority(launcherPromotions);
            try {
                Iterator<WMPromotionObject> iterator = staticPromotions.iterator();
                WMPromotionObject p;
                while (iterator.hasNext()) {
                    p = iterator.next();
                    if (p != null && p.getCls() == WMPromotionObject.PromotionType.LAUNCHER) {
                        launcherPromotions.add(p);
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                SdkLog.error("===ERR set launcher promotions " + e.getLocalizedMessage());
            }

            // The cached path skips writing back the content it has just read.
            if (!isCached) {
                savePromotionCache();
            }

            // happyMomentPromotions is filled now, in the cached and the fetched path alike.
            List<UriStatistic> tempURIHistoricalData = parseUriStatistics(appData);
            for (UriStatistic uriStats : tempURIHistoricalData) {
                addUriStatistic(uriStats.getPromotionId(), uriStats);
            }

            // Hands this fully built object to the registry once per load.
            PromotionRegistry.getInstance().onPromotionsLoaded(this);
        }
    }

    private List<JSONObject> filterByCapping(List<JSONObject> promotionsList) {

        // In preview mode no promotion is filtered out.
        if(SdkStatus.getInstance().isPreviewMode()) return promotionsList;

        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject promotionData : promotionsList) {
            long promotionId = promotionData.optLong("_id");
            // A missing cap defaults to 1, so one impression is enough to exclude the promotion.
            int promotionDataCapping = promotionData.optInt("cap", 1);
            int promotionImpression;
            String state;

            if (promotionDataCapping == -1) {
                // -1 cap means it can be shown as unlimited
                promotionDataCapping = Integer.MAX_VALUE;
            }
            KeyValueStore keyValueStore = KeyValueStore.getInstance();
            state = keyValueStore.getState(promotionId);
            promotionImpression = keyValueStore.getImpressionCount(promotionId);
            SdkLog.debug(promotionId + " : state is [" + state + "], promotionImpression is [" + promotionImpression + "], promotionDataCapping is [" + promotionDataCapping + "]");
            // A promotion with no stored state is always included, whatever its impression count.
            if (state != null) {
                switch (state) {
                    case "abbi://maybe":
                        // A "maybe" answer holds the promotion back until its waiting period ends,
                        // then applies the same capping check as "close" and "ok".
                        if (!keyValueStore.isMaybePeriodOver(promotionId)) {
                            SdkLog.info(String.format("Campaign %s will not be shown - waiting for maybe period to pass", promotionId));
                            continue;
                        }
                    // falls through to the capping check
                    case "abbi://close":
                    case "abbi://ok":
                        // With cap 3, impressions 2 pass and impressions 3 are excluded.
                        if (promotionImpression < promotionDataCapping) {
                            filtered.add(promotionData);
                        } else {
                            SdkLog.info(String.format("Campaign %s will not be shown - reached capping limit", promotionId));
                        }
                        break;
                    // "never" excludes the promotion whatever its impressions or cap.
                    case "abbi://never":
                        SdkLog.info(String.format("Campaign %s will not be shown - user tapped 'never'", promotionId));
                        break;
                    // Unknown states are capped the same way as "close" and "ok".
                    default:
                        if (promotionImpression < promotionDataCapping) {
                            filtered.add(promotionData);
                        } else {
                            SdkLog.info(String.format("Campaign %s will not be shown - reached capping limit", promotionId));
                        }
                        break;
                }
            } else {
                filtered.add(promotionData);
            }
        }

        return filtered;
    }

    /**
     * Each request is given the full count, so completion fires once every callback has arrived,
     * successful or failed, in any order.
     */
    private void fetchPromotions(List<JSONObject> promotions) {
        for (JSONObject promotion : promotions) {
            fetchPromotion(promotion, promotions.size());
        }
    }

    /**
     * Sort promotions by priority field, from highest to lowest
     *
     * @param promotions promotions array to sort
     */
    private void sortByPriority(List<WMPromotionObject> promotions) {
        // In-place bubble sort. Elements swap only when the later one is strictly higher, so equal
        // priorities keep their relative order. Priorities [1, 3, 2] become [3, 2, 1].
        int promotionsSize = promotions.size();

        for (int i = 0; i < promotionsSize; i++) {
            for (int j = 0; j < promotionsSize - 1; j++) {
                if (promotions.get(j + 1).getPriority() > promotions.get(j).getPriority()) {
                    WMPromotionObject temp = promotions.get(j + 1);
                    promotions.set(j + 1, promotions.get(j));
                    promotions.set(j, temp);
                }
            }
        }
    }


    /**
     * Content is looked up by each listing's id string. A missing entry registers null and still
     * counts. Registration happens synchronously, so completion fires inside this loop on the last
     * promotion.
     */
    private void loadCachedPromotions(List<JSONObject> promotions) {
        try {
            SecureStorage s = SecureStorage.getInstance();
            JSONObject cachedPromotions = s.getJson("PROMOTION_CONTENT");

            for (JSONObject promotionData : promotions) {
                registerPromotion(cachedPromotions == null ? null : cachedPromotions.optJSONObject(String.valueOf(promotionData.optLong("_id"))), promotionData, promotions.size(), true);
            }
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    private void initSamplingRate() {
        // The sampling rate is set only when the config provides one.
        if (appConfig.getSamplingRate() != null) {
            ActivityState.getInstance().setSamplingRate(appConfig.getSamplingRate());
        }
    }

    private void initSessionData() {
        try {
            // A session starts only when the config carries a session id. Failures are logged and
            // construction continues.
            if (this.appConfig.getSessionId() != null) {
                SessionHandler.getInstance().startSession(this.appConfig.getSessionKey(), this.appConfig.getSessionId(), 0);
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    /**
     * Rebuilds the whole cache from promotionDataList and replaces the stored value. A later entry
     * with the same "promotion_id" overwrites an earlier one.
     */
    private void savePromotionCache() {
        int i = 0;
        JSONObject cachePromotions = new JSONObject();
        try {
            while (i < this.promotionDataList.size()) {
                cachePromotions.put(this.promotionDataList.get(i).optString("promotion_id"), this.promotionDataList.get(i));
                i++;
            }
            SecureStorage.getInstance().saveSecureString("PROMOTION_CONTENT", cachePromotions.toString());
            SdkLog.debug("save Promotion Data When Loading Finished for offline");
        } catch (Exception e) {
            SdkLog.error("savePromotionDataWhenLoadingFinished");
        }
    }

    public AppConfig getAppConfig() {
        return this.appConfig;
    }

    /**
     * Returns null for an unknown id. Both listed and linked promotions can be found here.
     */
    public WMPromotionObject getPromotionById(long promotionId) {
        return promotionsById.get(promotionId);
    }

    /**
     * The caller's set is shared through the whole scan, so it collects every id already fetched.
     */
    public void collectLinks(WMPromotionObject promotion, Set<Long> linkedPromotions) {

        // Anything that is not a walkthrough must be a PromotionStep. Any other type throws
        // ClassCastException to the caller.
        if (promotion.isWalkthrough()) {
            final PromotionFlow wts = (PromotionFlow) promotion;
            scanWalkthroughLinks(wts, linkedPromotions);
        } else {
            scanContentLinks((PromotionStep) promotion, linkedPromotions);
        }
    }

    /**
     * Returns the live array, which is empty until loading completes.
     */
    public LongSparseArray<List<UriStatistic>> getUriStatistics() {
        return uriStatistics;
    }

    /**
     * Only happy-moment promotions are searched, and every entry with a matching id is
     * incremented.
     */
    public void incrementDisplayCount(long promotionId) {
        for (WMPromotionObject item : happyMomentPromotions) {
            if (item.getPromotionId() == promotionId) {
                item.increaseDisplayCount();
            }
        }
    }

    /**
     * Action values, and for steps the back-cover CTA, are followed like any other link. An
     * exception is logged and ends the scan of this promotion.
     */
    public void collectActionLinks(WMPromotionObject promotion, Set<Long> linkedPromotions) {
        try {
            List<PromotionAction> actions = promotion.getActions();
            if (actions != null) {
                for (PromotionAction action : actions) {
                    collectLinkedPromotion(action.getValue(), linkedPromotions);
                }
            }

            if (promotion instanceof PromotionStep) {
                PromotionStep stepPromotion = (PromotionStep) promotion;
                if (stepPromotion.getBackcoverCta() != null) {
                    collectLinkedPromotion(stepPromotion.getBackcoverCta(), linkedPromotions);
                }
            }

        } catch (Exception e) {
            SdkLog.error("Error: %s" + e.getMessage());
        }
    }

    /**
     * Both getters return the live maps, so changes made by callers affect this object.
     */
    public Map<String, List<WMPromotionObject>> getPromotionsByKey() {
        return promotionsByKey;
    }

    public Map<String, List<WMPromotionObject>> getPromotionsByEvent() {
        return promotionsByEvent;
    }

    /**
     * Removes one entry: the last match in the static list, otherwise the last match in the
     * happy-moment list. The id, priority, event and key indexes are left untouched.
     */
    public void removePromotion(long promotionId) {
        try {
            for (int i = staticPromotions.size() - 1; i >= 0; i--) {
                if (staticPromotions.get(i).getPromotionId() == promotionId) {
                    staticPromotions.remove(i);
                    return;
                }
            }

            for (int i = happyMomentPromotions.size() - 1; i >= 0; i--) {
                if (happyMomentPromotions.get(i).getPromotionId() == promotionId) {
                    happyMomentPromotions.remove(i);
                    return;
                }
            }
        } catch (Exception e) {
            SdkLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

    public List<WMPromotionObject> getHappyMomentPromotions() {
        return happyMomentPromotions;
    }

    public List<WMPromotionObject> getStaticPromotions() {
        return staticPromotions;
    }

    public List<WMPromotionObject> getLauncherPromotions() {
        return launcherPromotions;
    }

    /**
     * Resets the registry and empties the three typed lists. The id, priority, event and key
     * indexes and the URI statistics are kept.
     */
    public void clearPromotions() {
        try {
            PromotionRegistry.getInstance().reset();
            happyMomentPromotions.clear();
            staticPromotions.clear();
            launcherPromotions.clear();
        } catch (Exception e) {
            SdkLog.error("Couldn't clearAllPromotionArrays %s", e.getMessage());
        }
    }

    /**
     * Posts the event with a null payload. The constructor calls it when there is nothing to load.
     */
    public void notifyDataFetched() {
        EventBus.getInstance().post("walkme.sdk.DATA_FETCHED", null);
    }
}
