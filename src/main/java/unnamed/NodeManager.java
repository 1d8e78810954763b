/*
 * Keeps the proxy regions and nodes fetched from the server, ranks them by measured delay and
 * picks the node address the connection layer uses. requestNodeList sends a request whose handler
 * parses the regions, stores them in preferences and starts a speed test. onSpeedTestResult sorts
 * the results, records the best node and the speed list, and calls resetConnection, so the next
 * getServerAddress call runs selectNode again. Selection reads shared state that loadSettings
 * restores from preferences: node setting, chosen region, saved node and last speed list. A block
 * check thread probes reachability and, when both probes fail, retests speed and may refetch the
 * list.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.abglvcha.main.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton; most fields are public and read without locks, while the
 * address cache and the model and region setters synchronize on the instance.
 */
public class NodeManager {

    public static NodeManager instance;
    /**
     * Region id to region data; handleNodeListResponse and loadSettings assign a freshly built map
     * instead of editing this one in place.
     */
    public static ConcurrentHashMap<Integer, RegionInfo> regions = new ConcurrentHashMap<>();
    /**
     * 1 means automatic per isAutoModel; persisted under "select_model" and restored by
     * loadSettings.
     */
    public int selectModel = 1;
    /**
     * 0 means no fixed region; any other value is a region id that selectNode and
     * getActiveRegionId prefer.
     */
    public int selectRegion = 0;
    /**
     * selectNode treats 1 as keeping the saved node while it still measures, 2 as taking the saved
     * node's region, and anything else as picking from the speed list.
     */
    public int nodeSetting;
    public String clientIp = null;
    public String countryCode = null;
    public boolean isHome = false;
    /**
     * Cached string form of serverAddress; null until first asked for and again after
     * resetConnection.
     */
    public volatile String serverAddressText;
    /**
     * Cached parsed address of the node picked by selectNode; resetConnection sets it back to null
     * so the next read picks again.
     */
    public volatile InetSocketAddress serverAddress;
    public boolean speedTestDone = false;
    /**
     * A null or empty list blocks nothing; handleNodeListResponse empties it whenever a new node
     * list parses.
     */
    public CopyOnWriteArrayList<String> blockedAddresses;

    /**
     * Set by selectNode when it picks from the speed list, the saved node or a fallback region;
     * cleared by resetConnection.
     */
    public volatile NodeInfo activeNode;

    /**
     * First usable node from the latest speed test, or the fallback from the previous list; may be
     * null.
     */
    public volatile NodeInfo bestNode;
    /**
     * Persisted as "select_node"; restored by loadSettings and overwritten whenever selectNode
     * picks a node.
     */
    public NodeInfo selectedNode;
    /**
     * Ordered by ascending delay when set by onSpeedTestResult; loadLastSpeedList restores the
     * order it was saved in.
     */
    public volatile List<NodeInfo> speedTestList;

    /**
     * Non-null while a request is outstanding, which makes requestNodeList return early; the
     * response handler clears it on body or failure.
     */
    public HttpRequest nodeRequest;
    /**
     * Addresses with a block check thread running; guarded by synchronizing on the list itself so
     * one address never gets two threads.
     */
    public ArrayList<String> pendingBlockChecks = new ArrayList<>();

    /**
     * Runnable form of a refetch with no callback, for code that schedules it.
     */
    public Runnable resetTask = this::resetNodeListTask;

    /**
     * Clock.now() value when the last request was sent; checkBlockedNode refetches only once more
     * than 600000 of these units have passed.
     */
    public long lastRequestTime = 0;

    /**
     * Reads the node setting from preferences, defaulting to 0.
     */
    public NodeManager() {
        this.nodeSetting = PreferenceStore.getInstance().getInt("node_setting", 0);
    }

    /**
     * Checks three signals in order and returns on the first hit: JVM HTTP proxy properties, a
     * connected legacy VPN network, then on API 23 and later an active network with VPN transport
     * and internet capability.
     */
    public static boolean isVpnActive(Context context) {
        if (isProxySet()) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        // getActiveNetwork exists only from API 23, so older devices stop at the legacy check and
        // return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return actNw != null && actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        return false;
    }

    public static Boolean checkDomesticReachable() throws IOException {
        // Host can be overridden with the "domestic.probe.host" system property; through
        // tryConnect this returns true only when that connect fails.
        return NodeManager.tryConnect(System.getProperty("domestic.probe.host", "180.101.49.115"), null);
    }

    /**
     * Parses the first node's address and hands it to AppHelper.setNodeAddress; an empty list
     * changes nothing. "[h]:443" gives host "h" and port 443 from after the last colon, while
     * "/h:8080" splits into "/h" and "8080" and drops the leading slash.
     */
    public static void applyNodeAddress(List<NodeInfo> nodes) {
        InetSocketAddress addr;
        if (nodes.isEmpty()) {
            return;
        }
        NodeInfo n = nodes.get(0);
        // Addresses are either "[ipv6]:port" or "/host:port"
        if (n.address.contains("[")) {
            String host = n.address.substring(n.address.indexOf("[") + 1, n.address.indexOf("]"));
            String port = n.address.substring(n.address.lastIndexOf(":") + 1);
            addr = new InetSocketAddress(host, Integer.parseInt(port));
        } else {
            String[] tmp = n.address.split(":");
            addr = new InetSocketAddress(tmp[0].substring(1), Integer.parseInt(tmp[1]));
        }
        if (DebugFlags.useTestServer) {
            addr = new InetSocketAddress(DebugFlags.testServerHost, 45777);
        }
        // Forwarded only when neither the test server flag nor direct mode is set.
        if (!DebugFlags.useTestServer && !DebugFlags.directMode) {
            AppHelper.setNodeAddress(addr);
        }
    }

    /**
     * Orders ascending by delay with plain comparisons, so failed nodes with Long.MAX_VALUE sort
     * last without the overflow a subtraction cast to int could cause.
     */
    public static int compareByDelay(NodeInfo left, NodeInfo right) {
        return left.delay < right.delay ? -1 : left.delay > right.delay ? 1 : 0;
    }

    /**
     * Two modes. With a blank domain it connects to the given address within five seconds and
     * returns true, letting any connect exception propagate. With a domain it returns true only
     * when a one-second connect to port 443 throws, and throws IOException when it succeeds, so as
     * an invokeAny task it completes only when the domain cannot be reached.
     */
    public static boolean tryConnect(String domain, InetSocketAddress address) throws IOException {
        Socket socket = new Socket();
        try {
            // Binding to an ephemeral port first gives protect an open socket, which the VPN
            // service uses to route this probe outside its own tunnel.
            socket.bind(new InetSocketAddress(0));
            if (AppHelper.vpnService != null) {
                AppHelper.vpnService.protect(socket);
            }

            if (AppUtils.isNullOrBlank(domain)) {
                socket.connect(address, 5000);
                return true;
            }

            try {
                socket.connect(new InetSocketAddress(domain, 443), 1000);
            } catch (java.lang.Throwable throwable) {
                throwable.printStackTrace();
                return true;
            }

            throw new IOException();
        } finally {
            // Closes the socket on every path, including the deliberate IOException.
            socket.close();
        }
    }

    /**
     * True only when the host is non-empty and the port parses to a non-zero number; a non-numeric
     * port makes parseInt throw NumberFormatException.
     */
    public static boolean isProxySet() {
        String host = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        int port = TextUtils.isEmpty(portStr) ? 0 : Integer.parseInt(portStr);
        return !TextUtils.isEmpty(host) && port != 0;
    }

    /**
     * Takes the class lock only while instance is still null, then checks again so two racing
     * callers do not both construct one.
     */
    public static NodeManager getInstance() {
        if (instance == null) {
            synchronized (NodeManager.class) {
                if (instance == null)
                    instance = new NodeManager();
            }
        }
        return instance;
    }

    /**
     * Cached until resetConnection() clears it. Null while no node qualifies.
     */
    public synchronized String getServerAddressText() {
        if (serverAddressText == null) {
            InetSocketAddress address = getServerAddress();
            serverAddressText = address != null ? address.toString() : null;
        }
        return serverAddressText;
    }

    /**
     * Region 0 and ids missing from the map both fall back to the region_america string.
     */
    public String getRegionName() {
        int regionId = getActiveRegionId();
        if (regionId == 0) {
            return AppHelper.getString(R.string.region_america);
        }
        RegionInfo region = regions.get(regionId);
        return region != null ? region.name : AppHelper.getString(R.string.region_america);
    }

    /**
     * Unlike getRegionName, id 0 and unknown ids fall back to the region_auto string.
     */
    public String getRegionNameById(int regionId) {
        if (regionId == 0) {
            return AppHelper.getString(R.string.region_auto);
        }
        RegionInfo region = regions.get(regionId);
        return region != null ? region.name : AppHelper.getString(R.string.region_auto);
    }

    /**
     * Priority: explicit region, active node, saved node when node setting is non-zero, best node,
     * saved node, then PLATFORM_DEFAULT. With selectRegion 0, no active node, setting 0 and
     * bestNode in region 3, the result is 3.
     */
    public int getActiveRegionId() {
        int regionId = selectRegion;
        if (regionId != 0) {
            return regionId;
        }
        if (activeNode != null) {
            return activeNode.regionId;
        }
        if (getNodeSetting() != 0 && selectedNode != null) {
            return selectedNode.regionId;
        }
        if (bestNode != null) {
            return bestNode.regionId;
        }
        return selectedNode != null ? selectedNode.regionId : RegionConstants.PLATFORM_DEFAULT;
    }

    /**
     * Returns an empty array when no regions are loaded; otherwise the ids in the map's iteration
     * order.
     */
    public Integer[] getRegionIds() {
        Set<Integer> idSet = regions.keySet();
        if (idSet == null || idSet.size() <= 0) {
            return new Integer[0];
        }
        return idSet.toArray(new Integer[idSet.size()]);
    }

    public synchronized int getSelectRegion() {
        return selectRegion;
    }

    /**
     * Matches the whole address string exactly.
     */
    public boolean isBlockedAddress(String address) {
        return this.blockedAddresses != null && this.blockedAddresses.size() > 0 && this.blockedAddresses.contains(address);
    }

    public boolean isHomeMode() {
        return isHome;
    }

    public synchronized boolean isAutoModel() {
        return selectModel == 1;
    }

    public boolean isSpeedTestDone() {
        return speedTestDone;
    }

    /**
     * Only when the IPv6 debug flag is on; reading the address may run selectNode and change the
     * active node.
     */
    public boolean isIpv6Preferred() {
        if (!DebugFlags.ipv6Enabled) {
            return false;
        }
        InetSocketAddress address = getServerAddress();
        return address != null && address.getAddress() instanceof Inet6Address;
    }

    /**
     * True when a five-second connect to the current server address succeeds.
     */
    public final Boolean checkServerReachable() throws IOException {
        return NodeManager.tryConnect(null, getServerAddress());
    }

    /**
     * Runs on the block-check thread. Races the two probes and, when neither passes while some
     * network exists, retests speed, reports the node, and refetches the list if the last request
     * is old enough.
     */
    public final void checkBlockedNode(String address) {
        boolean reachable = false;
        List<Callable<Boolean>> checks = new ArrayList<>();
        checks.add(NodeManager::checkDomesticReachable);
        checks.add(this::checkServerReachable);
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            // invokeAny returns the first task that finishes without throwing and cancels the
            // other, so reachable is true when the server accepts a connection or the domestic
            // probe fails; if both throw, reachable stays false.
            reachable = executor.invokeAny(checks);
        } catch (InterruptedException ignored) {
        } catch (ExecutionException ignored) {
        } finally {
            executor.shutdown();
        }
        // Nothing happens when getNetworkType returns -1.
        if (!reachable && NetworkUtils.getNetworkType(AppHelper.getContext()) != -1) {
            startSpeedTest();
            Bundle param = new Bundle();
            // selectNode here can pick a new active node, persist it and post event 1007 as a side
            // effect of building the report.
            param.putString("node", selectNode());
            param.putString("id", "" + UserSession.getInstance().getInviteCode());
            FirebaseAnalytics.getInstance(AppHelper.getContext()).logEvent("blocked", param);
            if (Clock.now() - lastRequestTime > 600000) {
                refreshNodeList();
            }
        }

        // Removing the address lets a later scheduleBlockCheck for it start a new thread.
        synchronized (pendingBlockChecks) {
            pendingBlockChecks.remove(address);
        }
    }

    public final void resetNodeListTask() {
        refreshNodeList();
    }

    /**
     * Status 5 carries the response body as a String and status 0 reports a connection failure.
     * Both clear nodeRequest so requestNodeList() can send again. Other statuses leave it set.
     */
    public final void handleNodeListResponse(RequestCallback callback, HttpResponse response, int status, Object data) {
        JSONObject root;
        switch (status) {
            case HttpRequest.STATUS_BODY: {
                nodeRequest = null;
                try {
                    root = new JSONObject((String) data);
                    // Responses with a code other than 1 change no state and reach no callback.
                    if (root.optInt("code") == 1) {
                        JSONObject body = root.optJSONObject("body");
                        // The resolver's client IP wins; the body's "ip" is used only when it is
                        // blank, and the country code is looked up from whichever is set.
                        this.clientIp = DomainResolver.getClientIp();
                        if (AppUtils.isNullOrBlank(this.clientIp)) {
                            this.clientIp = body.optString("ip");
                        }
                        if (!TextUtils.isEmpty(this.clientIp)) {
                            this.countryCode = IpLocator.getInstance().getCountryCode(this.clientIp);
                        }
                        JSONArray nodeList = body.optJSONArray("node_list");
                        try {
                            // Parsing runs before any state changes, so a malformed list leaves
                            // the blocked list, the stored JSON and the region map as they were.
                            ConcurrentHashMap<Integer, RegionInfo> regionInfoMap = this.parseRegions(nodeList);
                            if (this.blockedAddresses != null && !this.blockedAddresses.isEmpty()) {
                                this.blockedAddresses.clear();
                            }
                            // Stored raw so loadSettings can rebuild the regions at the next start
                            // without a request.
                            PreferenceStore.getInstance().putString("region", nodeList.toString());
                            NodeManager.regions = regionInfoMap;
                            startSpeedTest();
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } catch (java.lang.Throwable throwable) {
                            if (callback != null) {
                                callback.onFailure(2, AppHelper.getResources().getString(R.string.parser_fail));
                            }
                            throwable.printStackTrace();
                        }
                    }
                } catch (java.lang.Throwable throwable) {
                    if (callback != null) {
                        callback.onFailure(2, AppHelper.getResources().getString(R.string.parser_fail));
                    }
                    throwable.printStackTrace();
                }

                break;
            }
            // A connection failure reports connect_fail with code 2; the node list and regions
            // stay as they were.
            case HttpRequest.STATUS_FAILED: {
                this.nodeRequest = null;
                if (callback != null) {
                    callback.onFailure(2, AppHelper.getResources().getString(R.string.connect_fail));
                }
                break;
            }
        }
    }

    /**
     * Callback from SpeedTester. Sorts a copy of the results, keeps the first usable node as
     * bestNode, persists the list and hands it to selection, then drops the cached address so the
     * next connection reselects.
     */
    public final void onSpeedTestResult(List<NodeInfo> results) {
        NodeInfo[] test = new NodeInfo[results.size()];
        results.toArray(test);
        Arrays.sort(test, NodeManager::compareByDelay);
        List<NodeInfo> items = new ArrayList<>(Arrays.asList(test));
        Bundle param = new Bundle();
        // Also fills param with the analytics fields of the first candidate examined.
        NodeInfo selected = selectFirstUsableNode(items, param, false);
        if (selected != null) {
            this.bestNode = selected;
            // The saved node follows the best node only with no fixed region and node setting 0.
            if (this.selectRegion == 0 && this.getNodeSetting() == 0) {
                PreferenceStore.getInstance().putString("select_node", bestNode.toString());
            }
            JSONArray jsonArray = new JSONArray();
            for (NodeInfo node : items) {
                jsonArray.put(node.toString());
            }
            // Read back by loadLastSpeedList at the next start.
            PreferenceStore.getInstance().putString("last_speed_list", jsonArray.toString());
            this.speedTestList = items;
        } else {
            // No node qualified under one second. Falls back to the previous list, if any, and
            // bestNode may end up null.
            if (this.speedTestList != null) {
                // Drops entries whose region or node is no longer in the current map; i is
                // decremented so the element shifted into slot i is examined too.
                for (int i = 0; i < speedTestList.size(); ++i) {
                    NodeInfo node = speedTestList.get(i);
                    RegionInfo regionInfo = regions.get(node.regionId);
                    if (regionInfo == null || !regionInfo.nodes.contains(node)) {
                        speedTestList.remove(i);
                        --i;
                    }
                }
            }
            selected = this.speedTestList != null ? selectFirstUsableNode(speedTestList, new Bundle(), false) : null;
            this.bestNode = selected;
        }
        // Clears the cached address so getServerAddress runs selectNode against the new list.
        this.resetConnection();
        FirebaseAnalytics.getInstance(AppHelper.getContext()).logEvent("test_speed", param);
        this.speedTestDone = true;
        // Event 1001 is also posted by loadLastSpeedList after a restore.
        AppHelper.notifyEvent(1001);
    }

    /**
     * True when a saved node exists and there is no speed list yet, or its address appears in the
     * list with a finite delay; an address missing from the list gives false.
     */
    public boolean isSelectedNodeAlive() {
        if (selectedNode != null) {
            if (speedTestList == null)
                return true;
            List<NodeInfo> allList = speedTestList;
            for (int i = 0; i < allList.size(); ++i) {
                NodeInfo n = allList.get(i);
                if (n.address.equals(selectedNode.address)) {
                    return n.delay != Long.MAX_VALUE;
                }
            }
        }
        return false;
    }

    /**
     * Order matters: the cache is cleared first, regions load before the speed list, and
     * loadLastSpeedList runs last because it resets again and posts event 1001.
     */
    public void loadSettings() {
        this.resetConnection();
        this.isHome = PreferenceStore.getInstance().getBoolean("is_home", false);
        String io = PreferenceStore.getInstance().getString("region", null);
        if (io != null) {
            try {
                // On a parse failure the previous region map stays in place.
                NodeManager.regions = this.parseRegionMap(io);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        selectRegion = PreferenceStore.getInstance().getInt("select_region", 0);
        String is = PreferenceStore.getInstance().getString("select_node", "");
        if (!TextUtils.isEmpty(is)) {
            this.selectedNode = new NodeInfo(is);
        }
        selectModel = PreferenceStore.getInstance().getInt("select_model", 1);
        this.loadLastSpeedList();
    }

    /**
     * Restores the saved speed list in its saved order; malformed JSON keeps the current list and
     * skips the reset and event.
     */
    public void loadLastSpeedList() {
        String speedList = PreferenceStore.getInstance().getString("last_speed_list", null);
        if (!AppUtils.isNullOrBlank(speedList)) {
            List<NodeInfo> items = new ArrayList<>();
            try {
                JSONArray res = new JSONArray(speedList);
                for (int i = 0; i < res.length(); ++i) {
                    items.add(new NodeInfo(res.getString(i)));
                }
                this.speedTestList = items;
                this.resetConnection();
                AppHelper.notifyEvent(1001);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ConcurrentHashMap<Integer, RegionInfo> parseRegionMap(String str) throws JSONException {
        return this.parseRegions(new JSONArray(str));
    }

    /**
     * Entries sharing a region id merge: the later entry's name, url, dns and iso overwrite and
     * its nodes are appended. Two entries for region 2 with one and two nodes yield one region
     * with three nodes. Null or empty input gives an empty map, and nodes keep their default
     * delay.
     */
    public ConcurrentHashMap<Integer, RegionInfo> parseRegions(JSONArray nodeList) throws JSONException {
        ConcurrentHashMap<Integer, RegionInfo> regionInfoMap = new ConcurrentHashMap<>();
        if (nodeList == null) {
            return regionInfoMap;
        }
        if (nodeList.length() == 0) {
            return regionInfoMap;
        }
        for (int i = 0; i < nodeList.length(); i++) {
            JSONObject ri = nodeList.optJSONObject(i);
            int regionId = ri.optInt("region");
            String regionName = ri.optString("name");
            String url = ri.optString("url");
            String dns = ri.optString("dns");
            String iso = ri.optString("iso");
            RegionInfo regionInfo = regionInfoMap.get(regionId);
            if (regionInfo == null) {
                regionInfo = new RegionInfo();
                regionInfoMap.put(regionId, regionInfo);
            }
            regionInfo.name = regionName;
            regionInfo.id = regionId;
            regionInfo.url = url;
            regionInfo.dns = dns;
            regionInfo.iso = iso;
            JSONArray typeList = ri.optJSONArray("type_list");
            if (typeList != null && typeList.length() != 0) {
                for (int j = 0; j < typeList.length(); ++j) {
                    JSONObject nodeJson = typeList.getJSONObject(j);
                    int weight = nodeJson.optInt("weight");
                    String address = nodeJson.optString("address");
                    NodeInfo node = new NodeInfo();
                    node.regionId = regionId;
                    node.address = address;
                    node.weight = weight;
                    regionInfo.nodes.add(node);
                }
            }
        }
        return regionInfoMap;
    }

    public void refreshNodeList() {
        this.requestNodeList(null);
    }

    /**
     * Closes all TCP connections and clears the cached address and active node; synchronized with
     * getServerAddress so a reader never sees a half-cleared cache.
     */
    public synchronized void resetConnection() {
        TcpConnectionManager.getInstance().closeAll();
        this.serverAddressText = null;
        this.serverAddress = null;
        this.activeNode = null;
    }

    /**
     * Resets before persisting, so the next address lookup already follows the new model.
     */
    public synchronized void setSelectModel(int selectModel) {
        this.selectModel = selectModel;
        this.resetConnection();
        PreferenceStore.getInstance().putInt("select_model", this.selectModel);
    }

    /**
     * Unlike the other setters this does not reset the connection; the cached address stays until
     * something else clears it.
     */
    public void setNodeSetting(int nodeSetting) {
        this.nodeSetting = nodeSetting;
        PreferenceStore.getInstance().putInt("node_setting", this.nodeSetting);
    }

    public synchronized void setSelectRegion(int regionId) {
        this.selectRegion = regionId;
        PreferenceStore.getInstance().putInt("select_region", this.selectRegion);
        this.resetConnection();
    }

    /**
     * Skips when no regions are loaded, or when a VPN or proxy is detected that AppHelper does not
     * report as running. Otherwise it gathers every node of every region and hands them to
     * SpeedTester with onSpeedTestResult as the callback.
     */
    public void startSpeedTest() {
        if (NodeManager.regions.isEmpty()) {
            return;
        }
        if (isVpnActive(AppHelper.getContext())) {
            if (!AppHelper.isVpnRunning()) {
                return;
            }
        }
        // -1 is treated as unset; network type 3 sets mode 1 and any other type sets mode 2, and
        // later calls keep that value.
        if (LchaService.networkMode == -1) {
            if (NetworkUtils.getNetworkType(AppHelper.getContext()) == 3) {
                LchaService.networkMode = 1;
            } else {
                LchaService.networkMode = 2;
            }
        }
        List<NodeInfo> all = new ArrayList<>();
        Iterator regionIterator = NodeManager.regions.keySet().iterator();

        while (regionIterator.hasNext()) {
            Integer regionId = (Integer) regionIterator.next();
            RegionInfo regionInfo = NodeManager.regions.get(regionId);
            Iterator nodeIterator = regionInfo.nodes.iterator();

            while (nodeIterator.hasNext()) {
                NodeInfo node = (NodeInfo) nodeIterator.next();
                all.add(node);
            }
        }
        if (all.size() == 0) {
            return;
        }
        SpeedTester.test(all, this::onSpeedTestResult);
    }

    /**
     * Same effect as resetConnection.
     */
    public synchronized void reset() {
        this.resetConnection();
    }

    public boolean isCnRegion() {
        return "CN".equals(this.countryCode);
    }

    /**
     * Starts at most one check thread per address, and only while the VPN runs, a service instance
     * exists, getNetworkType is not -1 and the address is non-null.
     */
    public void scheduleBlockCheck(String address) {
        if (AppHelper.isVpnRunning() && AppHelper.vpnService != null && NetworkUtils.getNetworkType(AppHelper.getContext()) != -1 && address != null) {
            synchronized (this.pendingBlockChecks) {
                if (this.pendingBlockChecks.contains(address)) {
                    return;
                }
                this.pendingBlockChecks.add(address);
            }
            // Off the main thread: the check waits on network connects for up to five seconds.
            new Thread(() -> this.checkBlockedNode(address), "block-check").start();
        }
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The fixed fallback resolver is returned for region 0, an unknown region or a blank dns
     * field.
     */
    public String getDnsServer() {
        int regionId = getActiveRegionId();
        if (regionId == 0) {
            return "1.1.1.1";
        }
        RegionInfo region = regions.get(regionId);
        if (region != null && !AppUtils.isNullOrBlank(region.dns)) {
            return region.dns;
        }
        return "1.1.1.1";
    }

    /**
     * Skips nodes in the client's country, blocked addresses and the NEW_USER region; the first
     * remaining node is returned unless acceptSlow is false and its delay is over one second. The
     * main thread always receives applyNodeAddress for the list's first entry, whichever node is
     * returned.
     */
    public final NodeInfo selectFirstUsableNode(List<NodeInfo> allList, Bundle param, boolean acceptSlow) {
        MainThread.execute(() -> {
            applyNodeAddress(allList);
        });
        for (int i = 0; i < allList.size(); i++) {
            NodeInfo node = allList.get(i);
            if (!AppUtils.isNullOrBlank(this.countryCode) && this.countryCode.equals(regions.get(node.regionId).iso)) {
                continue;
            }
            if (isBlockedAddress(node.address)) {
                continue;
            }
            if (node.regionId == RegionConstants.NEW_USER) {
                continue;
            }
            param.putString("region", getRegionNameById(node.regionId));
            param.putString("ip", node.address);
            if (!AppUtils.isNullOrBlank(getClientIp())) {
                // Delay is in nanoseconds and divided down to milliseconds: 250000000 is written
                // as 250.
                param.putString("delay", node.address + ":" + getClientIp() + ":" + (node.delay / 1000000L));
                param.putString("client_ip", getClientIp());
            } else {
                param.putString("delay", node.address + ":" + (node.delay / 1000000L));
            }
            // The list is sorted by delay, so a first node slower than one second means none is usable
            if (!acceptSlow && node.delay > 1000000000L) {
                return null;
            }
            return node;
        }
        return null;
    }

    /**
     * Uses the best region id; 0 or an unknown id falls back to the region_america string.
     */
    public String getSelectedRegionName() {
        int id = getBestRegionId();
        if (id == 0) {
            return AppHelper.getString(R.string.region_america);
        }
        RegionInfo ri = regions.get(id);
        return ri != null ? ri.name : AppHelper.getString(R.string.region_america);
    }

    /**
     * Best node first, then the saved node, then PLATFORM_DEFAULT.
     */
    public int getBestRegionId() {
        if (bestNode != null) {
            return bestNode.regionId;
        }
        return selectedNode != null ? selectedNode.regionId : RegionConstants.PLATFORM_DEFAULT;
    }

    /**
     * Returns without sending while a request is outstanding or the session has no uid; otherwise
     * the listener routes every status to handleNodeListResponse with this callback.
     */
    public void requestNodeList(RequestCallback callback) {
        if (nodeRequest != null) {
            return;
        }
        if (!UserSession.getInstance().hasUid()) {
            return;
        }
        this.nodeRequest = new HttpRequest();
        this.nodeRequest
                .setListener((http, event, obj) -> this.handleNodeListResponse(callback, http, event, obj))
                .request(HeaderUtils.getNodeListUrl(), HeaderUtils.buildParams(new ArrayMap<>()));
        // Stamped at send time, so the ten-minute throttle in checkBlockedNode counts from the
        // request rather than the response.
        lastRequestTime = Clock.now();
    }

    /**
     * Returns the chosen node's address and, on most paths, records it as active and saved node,
     * persists it and posts event 1007. Node settings 1 and 2 try the saved node first; otherwise
     * or on failure it falls through to the speed-list rules.
     */
    public String selectNode() {
        NodeInfo select;
        NodeInfo speedInfo;
        // Setting 1 keeps the saved node as long as isSelectedNodeAlive holds, without persisting
        // or notifying again.
        if (getNodeSetting() == 1) {
            if (isSelectedNodeAlive()) {
                this.activeNode = this.selectedNode;
                return this.selectedNode.address;
            }
            speedInfo = getSelectableNode();
            if (speedInfo != null) {
                this.activeNode = speedInfo;
                PreferenceStore.getInstance().putString("select_node", activeNode.toString());
                this.selectedNode = speedInfo;
                AppHelper.notifyEvent(1007);
                return speedInfo.address;
            }
        } else if (getNodeSetting() == 2) {
            speedInfo = getSelectableNode();
            if (speedInfo != null) {
                this.activeNode = speedInfo;
                PreferenceStore.getInstance().putString("select_node", activeNode.toString());
                this.selectedNode = speedInfo;
                AppHelper.notifyEvent(1007);
                return speedInfo.address;
            }
        }
        // The list is sorted by delay, so the first match is the fastest. Auto region takes the
        // first unblocked node outside the client's country (a region missing from the map counts
        // as outside) that is not NEW_USER. A fixed region takes its first unblocked node. If none
        // match, this returns null without trying the other fallbacks.
        if (speedTestList != null && speedTestList.size() > 0) {
            List<NodeInfo> speedList = speedTestList;
            for (int i = 0; i < speedList.size(); i++) {
                NodeInfo speedInfo1 = speedList.get(i);
                RegionInfo regionInfo1 = regions.get(speedInfo1.regionId);
                if (selectRegion == 0
                        && RegionConstants.NEW_USER != speedInfo1.regionId
                        && (AppUtils.isNullOrBlank(countryCode) || regionInfo1 == null || !countryCode.equals(regionInfo1.iso))) {
                    if (blockedAddresses == null || blockedAddresses.size() == 0 || !blockedAddresses.contains(speedInfo1.address)) {
                        this.activeNode = speedInfo1;
                        PreferenceStore.getInstance().putString("select_node", activeNode.toString());
                        this.selectedNode = speedInfo1;
                        AppHelper.notifyEvent(1007);
                        return speedInfo1.address;
                    }
                } else if (selectRegion == speedInfo1.regionId) {
                    if (blockedAddresses == null || blockedAddresses.size() == 0 || !blockedAddresses.contains(speedInfo1.address)) {
                        this.activeNode = speedInfo1;
                        PreferenceStore.getInstance().putString("select_node", activeNode.toString());
                        this.selectedNode = speedInfo1;
                        AppHelper.notifyEvent(1007);
                        return speedInfo1.address;
                    }
                }
            }
            return null;
        } else if (this.selectedNode != null && !isBlockedAddress(this.selectedNode.address)) {
            return this.selectedNode.address;
        } else if (regions != null && regions.size() != 0) {
            int regionId;
            if (selectRegion == 0) {
                if (isCnRegion()) {
                    regionId = RegionConstants.MAINLAND;
                } else {
                    regionId = RegionConstants.PLATFORM_DEFAULT;
                }
            } else {
                regionId = selectRegion;
            }
            RegionInfo regionInfo = regions.get(regionId);
            if (regionInfo != null && regionInfo.nodes.size() > 0) {
                for (int i = 0; i < regionInfo.nodes.size(); i++) {
                    select = regionInfo.nodes.get(i);
                    if (!isBlockedAddress(select.address)) {
                        activeNode = select;
                        PreferenceStore.getInstance().putString("select_node", activeNode.toString());
                        selectedNode = activeNode;
                        AppHelper.notifyEvent(1007);
                        return select.address;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the first speed-list entry in the saved node's region, or null when that entry
     * failed. Failed delays sort last, so a failed first entry means every entry of that region
     * failed. Without a speed list the saved node itself is returned.
     */
    public NodeInfo getSelectableNode() {
        NodeInfo n;
        if (this.selectedNode != null) {
            if (speedTestList == null) {
                return selectedNode;
            }
            List<NodeInfo> allList = speedTestList;
            for (int i = 0; i < allList.size(); ++i) {
                n = allList.get(i);
                if (n.regionId == selectedNode.regionId) {
                    if (n.delay != Long.MAX_VALUE) {
                        return n;
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    public int getSelectModel() {
        return selectModel;
    }

    /**
     * Parses the address the same way as applyNodeAddress. A null or blank selection returns null
     * and leaves the cache empty, so the next call runs selectNode again.
     */
    public synchronized InetSocketAddress getServerAddress() {
        if (serverAddress == null) {
            String addrStr = selectNode();
            if (AppUtils.isNullOrBlank(addrStr)) {
                return null;
            }
            if (addrStr.contains("[")) {
                String host = addrStr.substring(addrStr.indexOf("[") + 1, addrStr.indexOf("]"));
                String port = addrStr.substring(addrStr.lastIndexOf(":") + 1);
                serverAddress = new InetSocketAddress(host, Integer.parseInt(port));
            } else {
                String[] tmp = addrStr.split(":");
                serverAddress = new InetSocketAddress(tmp[0].substring(1), Integer.parseInt(tmp[1]));
            }
            if (DebugFlags.useTestServer) {
                serverAddress = new InetSocketAddress(DebugFlags.testServerHost, 45777);
            }
        }
        return this.serverAddress;
    }

    public String getCurrentRegionUrl() {
        return this.getRegionUrl(this.getActiveRegionId());
    }

    /**
     * Returns "" for a region id not in the map.
     */
    public String getRegionUrl(int regionId) {
        RegionInfo regionInfo = NodeManager.regions.get(regionId);
        return regionInfo != null ? AppHelper.formatUrl(regionInfo.url) : "";
    }

    public int getNodeSetting() {
        return nodeSetting;
    }
}
