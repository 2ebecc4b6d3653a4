/*
 * Holds one group of widgets together with its style JSON and its position. The JSON constructor
 * sorts the keys of the "widgets" object with ViewUtils.keyComparator and builds a Widget for each
 * entry in that order. toJson writes the list back under the keys "0", "1" and so on in list
 * order, so the original keys are not kept. The position is stored but not written by toJson.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetGroup {

    private JSONObject style;
    private List<Widget> widgets;
    private int position;

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try{
            json.put("style", style);
            if (widgets != null) {

                JSONObject widgetsJson = new JSONObject();
                for (int i=0; i<widgets.size(); i++) {
                    Widget widget = widgets.get(i);

                    widgetsJson.put(String.valueOf(i), widget.toJson());
                }
                json.put("widgets", widgetsJson);
            }
        }catch (JSONException e){
            SdkLog.error("JSONException: "+e.getMessage());
        }
        return json;
    }

    public WidgetGroup(JSONObject json, long promotionId, int orderIndex){
        position = orderIndex;
        // A missing style is kept as null, and toJson then writes no "style" key.
        JSONObject styleJson = json.optJSONObject("style");
        JSONObject widgetsJson = json.optJSONObject("widgets");

        this.style = styleJson;
        this.widgets = new ArrayList<>();
        // With no widgets object, or an empty one, the group has an empty list rather than null.
        if (widgetsJson == null || widgetsJson.length() == 0) {
            return;
        }
        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> it = widgetsJson.keys();
        while (it.hasNext()){
            String key = it.next();
            if (key != null) {
                keys.add(key);
            }
        }
        Collections.sort(keys, ViewUtils.keyComparator());

        for (String key:keys) {
            try {
                JSONObject widgetJson = widgetsJson.getJSONObject(key);

                widgets.add(new Widget(widgetJson, promotionId));
            } catch (Exception e) {
                SdkLog.error("Can't add widget object from JSON - " + e.getMessage());
            }
        }

    }

    public WidgetGroup(JSONObject styleJson,  List<Widget> widgets, int orderIndex){
        this.style = styleJson;
        this.widgets = widgets;
        this.position = orderIndex;
    }

    /**
     * Two or more widgets count as complex, and so does a single widget whose type is not "text".
     * One text widget or none is not complex.
     */
    public boolean isComplex(){
        return (getWidgets().size() > 1 || (getWidgets().size() == 1 && !widgets.get(0).getType().equals("text")));
    }

    public JSONObject getStyle() {
        return style;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }
}
