/*
 * Checks that user data set through ABBI reaches the backend. Ids and attributes go out in a users
 * call and with later events, and clearing private attributes shows up in the next users call. A
 * goal is sent as a goal event with its attributes and is remembered for later events.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.GoalTracker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The user's id and attributes, and goals, reach the backend. */
public class UserAndGoalTest extends SdkTestBase {

  @Test
  public void userIdAndAttributesGoWithTheNextEventsAndTheUsersCall() throws Exception {
    app("");
    backend.release();
    // The session has started before any user data is set.
    until(() -> event("session_started") != null);
    ABBI.setUserId("u-7");
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("plan", "pro");
    ABBI.setUserAttributes(attributes);
    ABBI.setUserAttribute("cleans", 3);
    ABBI.setPrivateUserAttributes(Collections.<String, Object>singletonMap("email", "u7@cyvitia.test"));
    ABBI.setPrivateUserAttribute("phone", "555");
    // The assertions below expect exactly one users call after this goal, carrying everything set
    // above.
    ABBI.sendGoal("first", null);
    until(() -> received("users").size() == 1);
    JSONObject user = (JSONObject) received("users").get(0);
    assertEquals("u-7", user.getString("user_id"));
    assertEquals("pro", user.getJSONObject("attributes").getString("plan"));
    assertEquals(3, user.getJSONObject("attributes").getInt("cleans"));
    assertEquals("555", user.getJSONObject("private_attributes").getString("phone"));
    // Events of the test before may still arrive: look for this goal's own event.
    until(() -> received("events").toString().contains("\"goal_id\":\"first\""));
    assertTrue(received("events").toString().contains("\"user_id\":\"u-7\""));

    ABBI.clearPrivateUserAttributes();
    ABBI.sendGoal("second", null);
    until(() -> received("users").size() == 2);
    // After clearing, the next goal brings a second users call whose private attributes are empty.
    assertEquals(0, ((JSONObject) received("users").get(1)).getJSONObject("private_attributes").length());
  }

  @Test
  public void aGoalIsSentAsAGoalEventAndKeptInTheGoalStore() throws Exception {
    app("");
    backend.release();
    ABBI.sendGoal("cleaned", Collections.singletonMap("freed_mb", 120));
    until(() -> event("goal") != null);
    JSONObject goal = event("goal");
    assertEquals("cleaned", goal.getString("goal_id"));
    // Goals sent through the API carry trigger API, and their attributes go under __attributes__.
    assertEquals("API", goal.getString("trigger"));
    assertEquals(120, goal.getJSONObject("__attributes__").getInt("freed_mb"));
    assertTrue(GoalTracker.getInstance().getGoals().contains("cleaned"));
    ABBI.sendGoal("shared", null);
    // A later goal's event lists the goal already reached.
    until(() -> received("events").toString().contains("\"goals\":\"cleaned\""));
  }
}
