package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One node of the node list: its region, address ("/host:port" or "[ipv6]:port"), weight and the
 * delay of its last speed test in nanoseconds (Long.MAX_VALUE when it could not be reached).
 * toString() gives the JSON form that NodeInfo(String) reads back, as stored in the preferences.
 * Two entries are the same node when their addresses are equal.
 */
public class NodeInfo {
    public int regionId;
    public String address = "";
    public int weight;
    public long delay;

    public NodeInfo() {
    }

    public NodeInfo(String json) {
        try {
            JSONObject object = new JSONObject(json);
            regionId = object.optInt("region");
            address = object.optString("address");
            weight = object.optInt("weight");
            delay = object.optLong("delay");
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeInfo && address.equals(((NodeInfo) other).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("region", regionId).put("address", address)
                    .put("weight", weight).put("delay", delay).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
