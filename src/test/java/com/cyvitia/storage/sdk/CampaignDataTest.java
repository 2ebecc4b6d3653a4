/*
 * Checks that campaign data is fetched and kept. The test writes a definition of nine campaigns:
 * 101 links to 103 through a button, six more each carry their own image, and the happy moment 120
 * gets Home screen statistics in apps.json. After the backend is released, it checks that
 * DATA_FETCHED is announced exactly once and what the registry holds. It then waits for campaign
 * 103, which is reached only through that link, to be fetched and registered. Last, it checks the
 * campaigns' content in SecureStorage and 101's image in the AssetCache.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.AssetCache;
import abbi.io.abbisdk.CampaignData;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.PromotionRegistry;
import abbi.io.abbisdk.SecureStorage;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The definition's campaigns (and the ones they link to) are fetched, kept and cached. */
public class CampaignDataTest extends SdkTestBase {

  @Test
  public void campaignsAreFetchedRegisteredOnceCachedAndAnnouncedOnce() throws Exception {
    data("promotions/101.json", "{'style':{},'widgets':{'0':{'type':'img','image_url':'http://${server}/images/b.png'},"
        + "'1':{'type':'btn','text':'OK','cta':'abbi://promotion/103','cta_id':1}}}");
    data("promotions/102.json", "{'style':{},'widgets':{'0':{'type':'text','text':'Tip','cta':'abbi://ok'}}}");
    data("promotions/103.json", "{'style':{},'widgets':{'0':{'type':'text','text':'Linked'}}}");
    data("images/b.png", "not really an image, but bytes");
    // More campaigns with images: their answers come in while earlier ones still register.
    StringBuilder more = new StringBuilder();
    for (int id = 110; id < 116; id++) {
      // Ids 110 to 115 are the only entries with trigger 0, which matches the six static
      // promotions asserted further down.
      more.append(",{'_id':").append(id).append(",'key':'k").append(id).append("','cap':-1,'trigger':0,'type':1,'name':'C").append(id).append("'}");
      data("promotions/" + id + ".json", "{'style':{},'widgets':{'0':{'type':'img','image_url':'http://${server}/images/" + id + ".png'}}}");
      data("images/" + id + ".png", "bytes of " + id);
    }
    // A happy moment with its screen statistics in the definition.
    data("promotions/120.json", "{'style':{},'widgets':{}}");
    app("{'_id':101,'key':'welcome','cap':-1,'priority':2,'trigger':2,'type':1,'name':'Welcome'},"
        + "{'_id':102,'cap':3,'priority':1,'trigger':2,'type':0,'name':'Tips'},"
        + "{'_id':120,'cap':-1,'trigger':1,'type':1,'name':'Happy'}" + more);
    Path apps = new File(data, "apps.json").toPath();
    // replaceFirst edits only the file's opening brace, putting an entry keyed "120" first. That
    // entry gives campaign 120's Home screen a ctr of 0.5 and a median of 2.
    Files.write(apps, new String(Files.readAllBytes(apps)).replaceFirst("\\{", "{\"120\":{\"Home\":{\"ctr\":0.5,\"median\":2}},").getBytes());
    final List<String> keys = new ArrayList<>();
    EventBus.getInstance().register((key, args) -> keys.add(key), "walkme.sdk.DATA_FETCHED");
    backend.release();

    // The main looper stays still meanwhile, as in a start: the SDK's HTTP service is not bound yet.
    for (int i = 0; i < 500 && !keys.contains("walkme.sdk.DATA_FETCHED"); i++) Thread.sleep(20);
    // The loop above ends at the first DATA_FETCHED. The extra half second gives any second
    // announcement time to arrive, so the size check below shows it came once.
    Thread.sleep(500);
    assertEquals(1, keys.size());
    CampaignData data = PromotionRegistry.getInstance().getCampaignData();
    assertEquals("Welcome", data.getPromotionsByKey().get("welcome").get(0).getName());
    assertNotNull(data.getPromotionById(102));
    // 110 to 115: six. 101 and 102 (trigger 2) and 120 (trigger 1) are not counted here.
    assertEquals(6, data.getStaticPromotions().size());
    assertEquals("Home", data.getUriStatistics().get(120).get(0).getUri());
    for (int id = 110; id < 116; id++) {
      assertEquals(1, data.getPromotionsByKey().get("k" + id).size());
      assertEquals("C" + id, data.getPromotionById(id).getName());
    }
    // 103 is known only through 101's content, so it can register after DATA_FETCHED. Hence the
    // wait instead of an immediate assertion.
    until(() -> data.getPromotionById(103) != null);
    assertTrue(backend.requests().containsAll(java.util.Arrays.asList(
        "GET promotions/101", "GET promotions/102", "GET promotions/103")));
    assertTrue(backend.requests().toString(), backend.requests().contains("GET apps"));
    // Stored content is keyed by campaign id as a string. 103's entry is awaited because it
    // arrives last.
    until(() -> SecureStorage.getInstance().getJson("PROMOTION_CONTENT").has("103"));
    JSONObject content = SecureStorage.getInstance().getJson("PROMOTION_CONTENT");
    assertTrue(content.has("101") && content.has("102"));
    // The lookup uses the backend's address, so the ${server} placeholder in 101's image_url must
    // have been replaced by that address.
    assertTrue(AssetCache.getInstance().containsAsset("http://" + backend.address() + "/images/b.png"));
  }
}
