package com.cyvitia.storage.host;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part for a web screen: a web view over the current screen with a page of the campaign
 * backend stand-in. Robolectric's WebView runs no JavaScript, so this view answers the SDK's
 * bridge calls the way the SDK's page script would once injected, working on the page it loaded:
 * elements written as {@code <tag id="..." style="left:Xpx;top:Ypx;width:Wpx;height:Hpx">text</tag>}.
 * It finds an element by the description the SDK sends (tag, and id and text unless the options
 * say to ignore them), reports tracked elements on the message port ("ready"), and a tap on one
 * ("loaded").
 */
public class WebPage extends WebView {
  private static final Pattern CALL = Pattern.compile("try\\{ (\\w+)\\((.*)\\); \\}catch\\(e\\)\\{\\}", Pattern.DOTALL);
  private static final Pattern ELEMENT = Pattern.compile("<(\\w+)([^>]*)>([^<]*)</\\1>");

  private volatile String html = "";
  private boolean scripts;
  private WebMessagePort port;
  private final Map<String, JSONObject> tracked = new HashMap<>();
  private final List<String> calls = new ArrayList<>();

  public WebPage(Activity activity) {
    super(activity);
  }

  /** Lays a web view with the page over the activity's content. */
  public static WebPage open(Activity activity, String url) {
    WebPage page = new WebPage(activity);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(page,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    page.loadUrl(url);
    return page;
  }

  @Override
  public void loadUrl(final String url) {
    super.loadUrl(url);
    new Thread(() -> {
      try (InputStream in = new URL(url).openStream()) {
        html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (Exception e) {
        html = "";
      }
    }).start();
  }

  /** Robolectric's web view takes no size: the page takes the room it is given. */
  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
  }

  @Override
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return new PrivateAccess().super_setFrame(left, top, right, bottom);
  }

  public boolean isLoaded() {
    return !html.isEmpty();
  }

  /** How often the SDK called that page function here. */
  public int calls(String function) {
    return Collections.frequency(calls, function);
  }

  /** A call of a page function gets its answer; anything else is a script put into the page. */
  @Override
  public void evaluateJavascript(String script, ValueCallback<String> callback) {
    Matcher call = CALL.matcher(script);
    String result;
    try {
      result = call.matches() ? call(call.group(1), call.group(2)) : inject();
    } catch (Exception e) {
      result = "null";
    }
    final String answer = result;
    if (callback != null) post(() -> callback.onReceiveValue(answer));
  }

  private String inject() {
    scripts = true;
    return "null";
  }

  /** The page's end of the channel comes with the "_WM" message. */
  @Override
  public void postWebMessage(WebMessage message, Uri targetOrigin) {
    if ("_WM".equals(message.getData()) && message.getPorts() != null) port = message.getPorts()[0];
  }

  private String call(String function, String args) throws Exception {
    calls.add(function);
    if (!scripts) return "null";
    JSONObject token = args.startsWith("{") ? new JSONObject(args) : new JSONObject();
    switch (function) {
      case "isBridgeLoaded":
      case "enableTimers":
        return "true";
      case "findElement": {
        JSONObject element = find(token.getString("elemDesc"), token.getString("elemKey"));
        return element == null ? "null" : element.toString();
      }
      case "trackElement": {
        JSONObject element = find(token.getString("elemDesc"), token.getString("elemKey"));
        if (element != null) {
          tracked.put(token.getString("elemKey"), element);
          send("ready", element);
        }
        return "null";
      }
      case "untrackElement":
        tracked.remove(token.getString("elemKey"));
        return "null";
      case "getElementFrame": {
        // A key sent as a number is a JavaScript number, which past 2^53 loses digits.
        Object key = new JSONArray("[" + args + "]").get(0);
        JSONObject element = tracked.get(key instanceof String ? key : String.valueOf((long) ((Number) key).doubleValue()));
        return element == null ? "null" : JSONObject.quote(element.getString("elemFrame"));
      }
      default:
        return "null";
    }
  }

  /** The first element the description fits, as the page describes it, or null. */
  private JSONObject find(String description, String key) throws Exception {
    JSONObject wanted = new JSONObject(description);
    Matcher element = ELEMENT.matcher(html);
    while (element.find()) {
      String tag = element.group(1);
      String id = attribute(element.group(2), "id");
      String text = element.group(3).trim();
      if (tag.equals(wanted.optString("tag"))
          && (wanted.optBoolean("IsIgnoreId") || id.equals(wanted.optString("id")))
          && (wanted.optBoolean("IsIgnoreText") || text.equals(wanted.optString("text")))) {
        String style = attribute(element.group(2), "style");
        String frame = "{{" + px(style, "left") + "," + px(style, "top") + "},{" + px(style, "width") + ","
            + px(style, "height") + "}}";
        return new JSONObject().put("elemKey", key).put("elemFrame", frame).put("elemDesc", description)
            .put("elemProps", new JSONObject().put("label", text).put("type", tag)).put("visibleState", 1);
      }
    }
    return null;
  }

  private static String attribute(String attributes, String name) {
    Matcher value = Pattern.compile(name + "=\"([^\"]*)\"").matcher(attributes);
    return value.find() ? value.group(1) : "";
  }

  private static int px(String style, String name) {
    Matcher value = Pattern.compile(name + ":\\s*(\\d+)px").matcher(style);
    return value.find() ? Integer.parseInt(value.group(1)) : 0;
  }

  private void send(String type, JSONObject element) throws Exception {
    if (port != null) {
      port.postMessage(new WebMessage(new JSONObject().put("type", type)
          .put("elemKey", element.getString("elemKey")).put("element", element).toString()));
    }
  }

  /** A message of the page's script, such as "view" (with its "value") or "detached". */
  public void post(JSONObject message) {
    if (port != null) port.postMessage(new WebMessage(message.toString()));
  }

  /** A tap on a tracked element is reported to the SDK as the page's script would. */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      float density = getResources().getDisplayMetrics().density;
      int x = Math.round(event.getX() / density);
      int y = Math.round(event.getY() / density);
      for (JSONObject element : tracked.values()) {
        int[] f = frame(element.optString("elemFrame"));
        if (x >= f[0] && x < f[0] + f[2] && y >= f[1] && y < f[1] + f[3]) {
          try {
            send("loaded", element);
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
          break;
        }
      }
    }
    return true;
  }

  private static int[] frame(String frame) {
    String[] n = frame.replaceAll("[{}]", "").split(",");
    return new int[] {Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3])};
  }
}
