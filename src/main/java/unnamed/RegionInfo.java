package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One region of the node list: name, flag image url, DNS server, country code and its nodes.
 */
public class RegionInfo {
    public int id;
    public String name;
    public String url;
    public String dns;
    public String iso;
    public List<NodeInfo> nodes = new CopyOnWriteArrayList<>();
}
