/*
 * Decides which endpoints a request may use. An optional proxy endpoint comes first and is skipped
 * for hosts on the exclude list; the default direct TCP endpoint is always added after it.
 */
package org.priritec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

public class EndpointSet {


    public EndpointSet(String httpProxyHost, int httpProxyPort, String httpProxyExclude) {

        if (httpProxyHost != null) {
            this.endpoint = new ProxyEndpoint(this, httpProxyHost, httpProxyPort);
        }

        if (httpProxyExclude != null && !httpProxyExclude.isEmpty()) {
            patterns = new ArrayList<>();
            for (String s : Arrays.asList(httpProxyExclude.split(","))) {
                // Each comma-separated entry is a case-insensitive glob in which dots are literal
                // and * matches anything. For example, *.example.com becomes .*\.example\.com.
                // Entries are not trimmed.
                Pattern p = Pattern.compile(s.replace(".", "\\.").replace("*", ".*"),
                        Pattern.CASE_INSENSITIVE);
                patterns.add(p);
            }
        }
    }

    public void addEndpoints(HttpRequest message, Queue<Endpoint> endpoints) {

        if (endpoint != null && !isExcluded(message)) {
            endpoints.add(endpoint);
        }


        endpoints.add(TcpEndpoint.DEFAULT);
    }

    public TcpEndpoint endpoint;

    public boolean isExcluded(HttpRequest request) {
        if (patterns == null)
            return false;
        String host = ProxyUtils.parseHostAndPort(request);
        // matches() requires the whole parsed host-and-port string to fit a pattern.
        for (Pattern p : patterns)
            if (p.matcher(host).matches())
                return true;
        return false;
    }

    public List<Pattern> patterns;

}
