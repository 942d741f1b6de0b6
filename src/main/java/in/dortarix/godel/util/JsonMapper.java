package in.dortarix.godel.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {

    /**
     * The object's top-level keys and values; nested objects and arrays stay as they are.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap, so the JSON key order is not kept. A JSON null comes back as the
        // JSONObject.NULL sentinel.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }
}
