/*
 * Holds one getter description read from JSON: its id, its getter expression and its data source,
 * plus helpers that read the argument in parentheses and the public prefix from the getter text.
 */
package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GetterDescriptor {

    private String getter;
    private String dataSource;
    private String id;

    public GetterDescriptor(JSONObject json){
        try{
            id = json.optString("_id");
            getter = json.optString("getter");
            dataSource = json.optString("data_source");
        }catch (Exception e){

        }
    }

    public String getId() {
        return id;
    }

    public String getGetter() {
        return getter;
    }

    /**
     * The non-greedy match returns the text inside the first pair of parentheses, so "f(a)(b)"
     * gives "a" and "f()" gives ""; a getter with no parentheses gives null.
     */
    public String getGetterArgument() {
        try {
            Pattern regex = Pattern.compile("\\((.*?)\\)");
            Matcher matcher = regex.matcher(getter);
            if (matcher.find() && matcher.groupCount() > 0) {
                return matcher.group(1);
            }
        }catch (Exception e){

        }
        return null;
    }

    public boolean isPublic(){
        return getter != null && getter.startsWith("APP_PUBLIC");
    }

    public String getDataSource() {
        return dataSource;
    }
}
