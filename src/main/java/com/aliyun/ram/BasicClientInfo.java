/*
 * Gathers a description of the running client into a mutable bean: host name and address, a random
 * instance ID, SDK release, language and version from Version, the JVM name and version, and the
 * service names. All the work happens in the list constructor. The no-arg constructor passes it an
 * empty list, and the RamBuilder constructor passes the builder's service names. Host lookup
 * failures are logged and not thrown, so construction still succeeds and leaves the host fields
 * empty.
 */
package com.aliyun.ram;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicClientInfo {
    private static Logger logger = LoggerFactory.getLogger(BasicClientInfo.class);

    public BasicClientInfo() {
        this(new ArrayList<String>());
    }

    public BasicClientInfo(RamBuilder ramBuilder) {
        this(ramBuilder.getServiceNames());
    }

    /**
     * services must not be null, since size() is called on it. The list is stored as given and not
     * copied, so later changes by the caller show through getServiceList.
     */
    public BasicClientInfo(List<String> services) {
        String hostname = "";
        String hostip = "";
        // The two getLocalHost lookups are caught separately, so a failed name lookup does not
        // skip the address lookup. Each field stays "" if its lookup fails.
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn("can not get hostname", e);
        }
        try {
            hostip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.warn("can not get hostname", e);
        }
        this.hostName = hostname;
        this.hostIp = hostip;
        // A fresh random UUID for each object, so two instances in one JVM get different IDs.
        this.instanceId = UUID.randomUUID().toString();
        this.sdkRelease = Version.getSdkRelease();
        this.sdkDevelLang = Version.getDevelLang();
        this.sdkVersion = Version.getVersion();
        this.jvmRelease = makeJvmRelease();
        this.serviceList = services;
        // The first service names the client; an empty list gives serviceName "".
        if (services.size() > 0) {
            this.serviceName = services.get(0);
        } else {
            this.serviceName = "";
        }
    }

    /**
     * Joins the java.vm.name and java.vm.version system properties with ", ", and each defaults to
     * "" when unset. If both are missing, the result is ", ".
     */
    private String makeJvmRelease() {
        final Properties sysprop = System.getProperties();
        return sysprop.getProperty("java.vm.name", "") + ", " + sysprop.getProperty("java.vm.version", "");
    }


    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }


    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }


    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }


    public String getSdkRelease() {
        return sdkRelease;
    }

    public void setSdkRelease(String sdkRelease) {
        this.sdkRelease = sdkRelease;
    }


    public String getSdkDevelLang() {
        return sdkDevelLang;
    }

    public void setSdkDevelLang(String sdkDevelLang) {
        this.sdkDevelLang = sdkDevelLang;
    }


    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }


    public String getJvmRelease() {
        return jvmRelease;
    }

    public void setJvmRelease(String jvmRelease) {
        this.jvmRelease = jvmRelease;
    }


    public String getServiceName() {
        return serviceName;
    }

    /**
     * Does not touch serviceList, so after this call the name need not be the list's first entry.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }


    public List<String> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<String> serviceList) {
        this.serviceList = serviceList;
    }


    private String hostName;
    private String hostIp;
    private String instanceId;
    private String sdkRelease;
    private String sdkDevelLang;
    private String sdkVersion;
    private String jvmRelease;
    private String serviceName;
    private List<String> serviceList;
}
