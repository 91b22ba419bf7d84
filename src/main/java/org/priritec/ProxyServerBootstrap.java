/*
 * Holds mutable proxy settings, changed through fluent setters that return this, and turns them
 * into a ProxyServer. buildProxyServer passes every setting to a new ProxyServer, taking the name
 * from an existing server when one was supplied. buildController also starts that server and
 * returns the LicenseRefresher that ProxyServer.start gives back. The listen address comes from
 * resolveLocalAddress, which prefers an explicit localAddress over port-based choices. Proxy
 * chaining and man in the middle exclude each other: setting either one clears the other.
 */
package org.priritec;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects the settings for building a proxy server.
 */
public class ProxyServerBootstrap {

    /**
     * Used as the server name only when proxyServer is null.
     */
    public String name = "LittleProxy";

    public TransportType transportProtocol = TransportType.TCP;

    /**
     * Combined with loopbackOnly and useWildcardAddress in resolveLocalAddress, but only while
     * localAddress is null.
     */
    public int port = 8080;

    public boolean loopbackOnly = true;

    public boolean useWildcardAddress = true;

    public SslEngineSource sslEngineSource = null;

    public boolean transparent = true;

    public HostResolver hostnameResolver = null;

    public ProxyChainManager chainedProxyManager = null;

    public ManInTheMiddle manInTheMiddle = null;

    public TrafficShapingConfig trafficShaper = new TrafficShapingConfig();

    /**
     * Filled from the allowRequestToOriginServer argument of the full constructor and passed to
     * ProxyServer in that position.
     */
    public boolean keepAlive = false;

    public boolean allowSsl = false;

    public int workerThreads = 70;

    /**
     * A concurrent queue, so listeners can be added while other threads iterate over it.
     */
    public Collection<ActivityListener> activityListeners = new ConcurrentLinkedQueue<ActivityListener>();

    /**
     * Existing server whose name is reused when a new server is built.
     */
    public ProxyServer proxyServer;

    /**
     * When non-null, resolveLocalAddress returns it unchanged and ignores port, loopbackOnly and
     * useWildcardAddress.
     */
    public InetSocketAddress localAddress;

    /**
     * The byte argument is ignored; the result equals the no-argument constructor, with all field
     * defaults.
     */
    public ProxyServerBootstrap(byte b) {
        this();
    }

    /**
     * The man in the middle argument is not used.
     */
    public ProxyServerBootstrap(ProxyServer proxyServer,
            TransportType transportProtocol, InetSocketAddress listenAddress,
            SslEngineSource sslEngineSource, boolean transparent,
            HostResolver hostnameResolver,
            ProxyChainManager chainProxyManager, ManInTheMiddle manInTheMiddle, TrafficShapingConfig trafficShaper,
            boolean allowRequestToOriginServer, boolean allowSsl, int workerThreads, Collection activityListeners) {
        // Delegates to the constructor that takes no man in the middle argument, so manInTheMiddle
        // keeps its null default.
        this(proxyServer, transportProtocol, listenAddress, sslEngineSource, transparent, hostnameResolver,
                chainProxyManager, trafficShaper, allowRequestToOriginServer, allowSsl, workerThreads, activityListeners);
    }

    public ProxyServerBootstrap() {

    }

    /**
     * Creates a bootstrap from the settings of an existing server.
     */
    public ProxyServerBootstrap(ProxyServer proxyServer,
            TransportType transportProtocol, InetSocketAddress listenAddress,
            SslEngineSource sslEngineSource, boolean transparent,
            HostResolver hostnameResolver,
            ProxyChainManager chainProxyManager, TrafficShapingConfig trafficShaper,
            boolean allowRequestToOriginServer, boolean allowSsl, int workerThreads, Collection<ActivityListener> activityListeners) {
        // name, loopbackOnly and useWildcardAddress keep their defaults. localAddress is set here,
        // so it decides the address at build time.
        this.proxyServer = proxyServer;
        this.transportProtocol = transportProtocol;
        this.localAddress = listenAddress;
        // listenAddress must be non-null because its port is read here; port mirrors that address.
        this.port = listenAddress.getPort();
        this.sslEngineSource = sslEngineSource;
        this.transparent = transparent;
        this.hostnameResolver = hostnameResolver;
        this.chainedProxyManager = chainProxyManager;
        this.trafficShaper = trafficShaper;
        this.keepAlive = allowRequestToOriginServer;
        this.allowSsl = allowSsl;
        this.workerThreads = workerThreads;
        // Listeners are appended to this instance's own queue rather than replacing it; a null
        // collection adds none.
        if (activityListeners != null) {
            this.activityListeners.addAll(activityListeners);
        }
    }

    public ProxyServerBootstrap setTransportProtocol(TransportType transportProtocol) {
        this.transportProtocol = transportProtocol;
        return this;
    }

    /**
     * Clearing localAddress lets the new port take effect; otherwise resolveLocalAddress would
     * keep returning the old explicit address.
     */
    public ProxyServerBootstrap setPort(int port) {
        // Changing the port drops any explicitly set address.
        this.localAddress = null;
        this.port = port;
        return this;
    }

    public ProxyServerBootstrap setLoopbackOnly(boolean loopbackOnly) {
        this.loopbackOnly = loopbackOnly;
        return this;
    }

    /**
     * Whichever of setChainedProxyManager and setManInTheMiddle runs last wins; it sets the other
     * setting to null and logs a warning.
     */
    public ProxyServerBootstrap setChainedProxyManager(ProxyChainManager chainedProxyManager) {
        this.chainedProxyManager = chainedProxyManager;
        if (manInTheMiddle != null) {
            ProxyServer.log().warn(
                    "Enabled proxy chaining with man in the middle.  These are "
                    + "mutually exclusive - man in the middle will be disabled.");
            this.manInTheMiddle = null;
        }
        return this;
    }

    /**
     * Mirror of setChainedProxyManager: an existing chained proxy manager is dropped with a
     * warning.
     */
    public ProxyServerBootstrap setManInTheMiddle(
            ManInTheMiddle manInTheMiddle) {
        this.manInTheMiddle = manInTheMiddle;
        if (chainedProxyManager != null) {
            ProxyServer
                    .log()
                    .warn(
                            "Enabled man in the middle along with proxy chaining.  These are "
                            + "mutually exclusive - proxy chaining will be disabled.");
            this.chainedProxyManager = null;
        }
        return this;
    }

    public ProxyServerBootstrap setTrafficShaper(TrafficShapingConfig trafficShaper) {
        this.trafficShaper = trafficShaper;
        return this;
    }

    public ProxyServerBootstrap setWorkerThreads(int workerThreads) {
        this.workerThreads = workerThreads;
        return this;
    }

    public ProxyServerBootstrap addActivityListener(ActivityListener activityListener) {
        this.activityListeners.add(activityListener);
        return this;
    }

    /**
     * Builds a new ProxyServer from the current settings and hands it to ProxyServer.start.
     */
    public LicenseRefresher buildController() {
        return ProxyServer.start(buildProxyServer());
    }

    public ProxyServer buildProxyServer() {
        // The two branches differ only in the name argument: the existing server's name via
        // ProxyServer.nameOf, or the name field.
        return proxyServer != null ?
                new ProxyServer(ProxyServer.nameOf(proxyServer),
                        transportProtocol,
                        resolveLocalAddress(),
                        sslEngineSource,
                        transparent,
                        hostnameResolver,
                        chainedProxyManager,
                        manInTheMiddle,
                        trafficShaper,
                        keepAlive,
                        allowSsl,
                        workerThreads, activityListeners, (byte) 0)
                :
                new ProxyServer(name,
                transportProtocol,
                resolveLocalAddress(),
                sslEngineSource,
                transparent,
                hostnameResolver,
                chainedProxyManager,
                manInTheMiddle,
                trafficShaper,
                keepAlive,
                allowSsl,
                workerThreads, activityListeners, (byte) 0);
    }

    public InetSocketAddress resolveLocalAddress() {
        // Use what's set in the socketAddress or determine the local address.
        InetSocketAddress localAddress = null;

        if (this.localAddress != null) {
            localAddress = this.localAddress;
        } else if (loopbackOnly) {
            localAddress = new InetSocketAddress("127.0.0.1", port);
        } else if (useWildcardAddress) {
            // wildcard address
            localAddress = new InetSocketAddress(port);
        } else {
            // falls back to the wildcard address if the local host can't be resolved
            try {
                // Reached only when loopbackOnly and useWildcardAddress are both false.
                localAddress = new InetSocketAddress(NetworkUtil.localHost(),
                        port);
            } catch (UnknownHostException uhe) {
                ProxyServer.log().error("Could not get local host?", uhe);
                // If the local host cannot be resolved, the wildcard address on the same port is
                // used.
                localAddress = new InetSocketAddress(port);
            }
        }
        return localAddress;
    }

}
