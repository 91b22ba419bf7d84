/*
 * Parses a server list message into ServerInformation entries. The constructor calls
 * parseServerInfos, which walks the servers_tab array. Each element is parsed again from its
 * string form, and parseServerInfo builds one entry from five keys.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.ServerInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OnConnectionMgrServerInfoLoaded extends OnMiddlewareMgrEvent {
    
    private List<ServerInformation> serverInfos;
    private String TAG = "OnConnectionMgrServerInfoLoaded"; 
    private String serversTabKey = "servers_tab";
    private String URL = "url";
    private String serviceNameKey = "serviceName";
    private String PROTOCOL = "protocol";
    private String HOST = "hostname";
    private String PORT = "port";
    
    public OnConnectionMgrServerInfoLoaded(OtcJsonObject json)
    {
        super();
        
        parseServerInfos(json);
    }
    
    private void parseServerInfos(OtcJsonObject json) {
        
        // The list is created before parsing, so getServerInfos returns an empty list rather than
        // null when the key is missing.
        serverInfos = new ArrayList<ServerInformation>();
        
        // A failure on element i is logged and ends the loop, keeping entries 0 to i-1. For
        // example, a bad third server leaves two entries.
        try {
            if (json.has(serversTabKey)) {
                JSONArray jArrayServers = json.getJSONArray(serversTabKey);
                for (int i = 0; i < jArrayServers.length(); i++) {
                    ServerInformation serverInformation = parseServerInfo(new OtcJsonObject(jArrayServers.getString(i)));
                    serverInfos.add(serverInformation);
                }
            }
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, e.toString());
        }        
    } 
    
    private ServerInformation parseServerInfo(OtcJsonObject jsonObject) {
        // Arguments are passed in the order service name, url, protocol, hostname, port, and all
        // are read as strings.
        return new ServerInformation(jsonObject.getString(serviceNameKey), jsonObject.getString(URL), jsonObject.getString(PROTOCOL), jsonObject.getString(HOST), jsonObject.getString(PORT));
    }
    
    public List<ServerInformation> getServerInfos()
    {
        return serverInfos;
    }

 }
