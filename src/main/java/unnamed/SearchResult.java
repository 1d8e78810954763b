/*
 * Parses one JSON object string into four text fields and keeps the raw text; missing keys take
 * optString's default, while malformed JSON throws JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {
    public String hit;
    public String title;
    public String snippet;
    public String url;
    public String rawJson;
    public SearchResult(String raw)throws JSONException{
        JSONObject jsonObject = new JSONObject(raw);
        this.title = jsonObject.optString("title");
        this.hit = jsonObject.optString("hit");
        this.snippet = jsonObject.optString("snippet");
        this.url = jsonObject.optString("url");
        rawJson = raw;
    }
}
