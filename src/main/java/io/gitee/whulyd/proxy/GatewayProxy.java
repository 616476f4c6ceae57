/*
 * Forwards TCP connections from local listen ports to target hosts, and fetches a register-center
 * address list from a gateway. launch binds a Vert.x NetServer on the listen port. For each
 * accepted socket it opens a NetClient connection to toIp:toPort and pumps bytes both ways. Each
 * link is recorded in the static connectInfo map, which close, listLinks and isLinkLive read.
 * Relaunching a port closes the earlier server first. buildConsulCenter sends a request built from
 * gatewayDomain and appName and returns the comma-joined addresses whose hash checks pass, or the
 * local default address.
 */
package io.gitee.whulyd.proxy;

import cn.hutool.core.util.HashUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.crypto.SecureUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.gitee.whulyd.proxy.protocol.ProxyLink;
import io.gitee.whulyd.proxy.util.HttpClientUtil;
import io.vertx.core.Vertx;
import io.vertx.core.net.NetClient;
import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetSocket;
import io.vertx.core.streams.Pump;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.kongcloud.core.model.ApplicationRegResultBO;
import org.kongcloud.core.model.RegisterCenterBO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.gitee.whulyd.proxy.constant.ConsulConstant.CONSUL_ADDR_LOCAL;
import static io.gitee.whulyd.proxy.constant.IpConstant.IP_127_0_0_1;
import static io.gitee.whulyd.proxy.constant.ProxyConstants.GATEWAY_REGISTER_URI;
import static io.gitee.whulyd.proxy.constant.ProxyConstants.OS_NAME_LINUX;

public class GatewayProxy {
    private static final Logger log = LoggerFactory.getLogger(GatewayProxy.class);
    /**
     * Shared by every caller and keyed by listen port. addLink puts entries, while close and
     * releaseLink remove them. The concurrent map lets Vert.x callbacks and outside callers use it
     * at the same time without extra locking.
     */
    public static ConcurrentHashMap<Integer, ProxyLink> connectInfo = new ConcurrentHashMap<>();

    /**
     * The name is upper-cased before comparing, so "Linux" counts as Linux and returns false, and
     * "Windows 10" returns true. A missing or empty os.name also returns false.
     */
    private static boolean isLocalDev() {
        String osName = System.getProperty("os.name");
        if (ObjectUtil.isEmpty(osName) || OS_NAME_LINUX.equals(osName.toUpperCase())) {
            return false;
        }
        return true;
    }

    public static String buildConsulCenter(String gatewayDomain, String appName) {
        StringBuffer sb = new StringBuffer(gatewayDomain);
        String addresses = CONSUL_ADDR_LOCAL;
        if (gatewayDomain.contains(IP_127_0_0_1)) {
            return addresses;
        }
        String queryUrl = sb.append(GATEWAY_REGISTER_URI).append("?appName=").append(appName).toString();
        // The second and third arguments are the MD5 hex digest of appName and the literal "hid".
        String resp = HttpClientUtil.getHidRequestAsString(queryUrl, SecureUtil.md5(appName), "hid");
        log.info("==queryUrl:{}==", queryUrl);
        if (ObjectUtil.isEmpty(resp)) {
            System.out.println("Gateway not found!");
            return addresses;
        } else {
            if (!ObjectUtil.isEmpty(resp)) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // RegisterCenterBO objects instead of plain maps.
                Type registerCenterSetType = new TypeToken<HashSet<RegisterCenterBO>>() {
                }.getType();
                HashSet<RegisterCenterBO> registerCenterSet = null;
                try {
                    // Unparseable JSON leaves registerCenterSet null, so the local default
                    // address is kept.
                    registerCenterSet = gson.fromJson(resp, registerCenterSetType);
                } catch (Exception e) {
                }
                boolean applicationCanWork = true;
                if (!ObjectUtil.isEmpty(registerCenterSet) && registerCenterSet.size() > 0) {
                    // A set, so duplicate addresses collapse to one. The joined string follows set
                    // iteration order, not response order.
                    HashSet<String> resultSets = new HashSet<>();
                    for (RegisterCenterBO registerCenterBO : registerCenterSet) {
                        ApplicationRegResultBO applicationRegInfo = registerCenterBO.getApplicationRegInfo();
                        // Only entries whose registration result is true get appName written onto
                        // their parsed registration info.
                        if (applicationRegInfo.isRegResult()) {
                            applicationRegInfo.setAppName(appName);
                        }
                        // Entries whose mixHash does not match the returned hashCode are silently
                        // dropped. If none match, the local default is kept.
                        if (HashUtil.mixHash(registerCenterBO.getAddress()) == registerCenterBO.getHashCode()) {
                            resultSets.add(registerCenterBO.getAddress());
                        }
                    }
                    if (!resultSets.isEmpty()) {
                        addresses = String.join(",", resultSets);
                    }
                    if (!applicationCanWork) {
                        addresses = CONSUL_ADDR_LOCAL;
                    }
                }
            }
        }
        System.out.println("[Init configuration]register: " + addresses);
        return addresses;
    }

    /**
     * Removes only the map entry; the port's NetServer is left as it is.
     */
    private static void releaseLink(Integer listenPort) {
        connectInfo.remove(listenPort);
    }

    /**
     * Builds a new list, so later changes to connectInfo are not reflected in it. Order follows
     * the map's key iteration.
     */
    public static List<ProxyLink> listLinks() {
        List<ProxyLink> list = new ArrayList<>();
        for (Integer key : connectInfo.keySet()) {
            list.add(connectInfo.get(key));
        }
        return list;
    }

    /**
     * put replaces any link already stored for the same port.
     */
    private static void addLink(Integer listenPort, ProxyLink link) {
        log.info("开始监听：{}", listenPort);
        connectInfo.put(listenPort, link);
    }

    private static boolean isLinkLive(Integer listenPort) {
        return connectInfo.get(listenPort) != null;
    }

    /**
     * Does nothing for an unknown port. Otherwise it closes the server, waiting until the port is
     * free, before dropping the map entry.
     */
    public static void close(Integer listenPort) {
        ProxyLink link = connectInfo.get(listenPort);
        if (link != null) {
            NetServer server = link.getNetServer();
            if (server != null) {
                server.close().toCompletionStage().toCompletableFuture().join();
            }
            connectInfo.remove(listenPort);
        }
    }

    /**
     * Returns the bound port, which differs from listenPort when listenPort is 0 and the OS picks
     * one. The link is still stored under the value passed in.
     */
    public static Integer launch(int listenPort, String toIp, int toPort) {
        if (isLinkLive(listenPort)) {
            close(listenPort);
        }
        // Each call creates two separate Vertx instances, one for the server and one for the
        // client.
        NetServer netServer = Vertx.vertx().createNetServer();
        NetClient netClient = Vertx.vertx().createNetClient();
        netServer.connectHandler(clientSocket -> {
            // Bytes that arrive before the target is connected wait until both pumps run.
            clientSocket.pause();
            netClient.connect(toPort, toIp, result -> {
                if (result.succeeded()) {
                    NetSocket proxySocket = result.result();
                    // Each Pump pauses its source while the destination's write queue is full and
                    // resumes it once the queue drains.
                    Pump.pump(clientSocket, proxySocket).start();
                    Pump.pump(proxySocket, clientSocket).start();
                    proxySocket.closeHandler(event -> clientSocket.close());
                    clientSocket.resume();
                } else {
                    // The target cannot be reached, so the client is closed rather than left open.
                    clientSocket.close();
                }
                // This runs after the connect attempt, so it closes the target socket only when
                // that connection was made.
                clientSocket.closeHandler(event -> {
                    if (result.succeeded()) {
                        result.result().close();
                    }
                });
            });
        });
        // Waiting for the bind makes actualPort() the bound port; it stays 0 if the bind failed.
        netServer.listen(listenPort).toCompletionStage().toCompletableFuture().exceptionally(e -> null).join();
        // The link is stored even when the bind failed, so isLinkLive reports true for that port.
        ProxyLink link = ProxyLink.builder().listenPort(listenPort).netServer(netServer).clientPort(toPort).clientIp(toIp).build();
        addLink(listenPort, link);
        return netServer.actualPort();
    }
}
