package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.AssetCache;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.PromotionManager2;
import abbi.io.abbisdk.PromotionRegistry;
import abbi.io.abbisdk.SecureStorage;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 2: the definition's campaigns (and the ones they link to) are fetched, kept and cached. */
public class CampaignDataTest extends SdkTestBase {

  @Test
  public void campaignsAreFetchedRegisteredCachedAndAnnounced() throws Exception {
    app("{'_id':101,'key':'welcome','cap':-1,'priority':2,'trigger':2,'type':1,'name':'Welcome'},"
        + "{'_id':102,'cap':3,'priority':1,'trigger':2,'type':0,'name':'Tips'}");
    data("promotions/101.json", "{'style':{},'widgets':{'0':{'type':'img','image_url':'http://${server}/images/b.png'},"
        + "'1':{'type':'btn','text':'OK','cta':'abbi://promotion/103','cta_id':1}}}");
    data("promotions/102.json", "{'style':{},'widgets':{'0':{'type':'text','text':'Tip','cta':'abbi://ok'}}}");
    data("promotions/103.json", "{'style':{},'widgets':{'0':{'type':'text','text':'Linked'}}}");
    data("images/b.png", "not really an image, but bytes");
    final List<String> keys = new ArrayList<>();
    EventBus.getInstance().register((key, args) -> keys.add(key), "walkme.sdk.DATA_FETCHED");
    backend.release();

    until(() -> keys.contains("walkme.sdk.DATA_FETCHED"));
    PromotionManager2 data = PromotionRegistry.getInstance().getManager();
    assertEquals("Welcome", data.getPromotionsByKey().get("welcome").get(0).getName());
    assertNotNull(data.getPromotionById(102));
    until(() -> data.getPromotionById(103) != null);
    assertTrue(backend.requests().containsAll(java.util.Arrays.asList(
        "GET promotions/101", "GET promotions/102", "GET promotions/103")));
    assertTrue(backend.requests().toString(), backend.requests().contains("GET apps"));
    until(() -> SecureStorage.getInstance().getJson("PROMOTION_CONTENT").has("103"));
    JSONObject content = SecureStorage.getInstance().getJson("PROMOTION_CONTENT");
    assertTrue(content.has("101") && content.has("102"));
    assertTrue(AssetCache.getInstance().containsAsset("http://" + backend.address() + "/images/b.png"));
  }
}
