package pl.symerex.zakupy;

import org.json.JSONException;
import org.json.JSONObject;

/** org.json without checked exceptions. A null value is stored as JSONObject.NULL, so isNull() reads it back. */
final class Json {
    static JSONObject obj(Object... pairs) { JSONObject o = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) put(o, (String)pairs[i], pairs[i + 1]); return o; }
    static JSONObject copy(JSONObject o) { return parse(o.toString()); }
    static JSONObject parse(String text) { try { return new JSONObject(text); } catch (JSONException e) { throw new IllegalArgumentException(e.getMessage(), e); } }
    static JSONObject put(JSONObject o, String key, Object value) { try { return o.put(key, value == null ? JSONObject.NULL : value); } catch (JSONException e) { throw new IllegalArgumentException(e.getMessage(), e); } }
}
