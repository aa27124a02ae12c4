/*
 * Holds authorization request keys in two maps, one mapping each key to a single string and one
 * mapping each key to a list of strings; containsKey looks in both, and putAll merges another
 * request's maps into this one's.
 */
package com.aliyun.ram;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RgAuthRequest {
    private Map<String, String> singleAuthRequest = new HashMap<String, String>();
    private Map<String, List<String>> setAuthRequest= new HashMap<String, List<String>>();


    public RgAuthRequest() {
    }

    /**
     * 拷贝构造函数
     */
    public RgAuthRequest(RgAuthRequest rhs) {
        // The two maps are copied, so adding or removing entries on either object leaves the
        // other as it was.
        this.singleAuthRequest = new HashMap<String, String>(rhs.singleAuthRequest);
        // Only the maps are copied; the List values are shared, so changing a list's contents
        // shows on both objects.
        this.setAuthRequest = new HashMap<String, List<String>>(rhs.setAuthRequest);
    }

    public RgAuthRequest(Map<String, String> singleAuthenticationRequest,
                         Map<String, List<String>> setAuthenticationRequest) {
        // The given maps are kept by reference, not copied, so later changes by the caller show
        // here.
        this.singleAuthRequest = singleAuthenticationRequest;
        this.setAuthRequest = setAuthenticationRequest;
    }

    public RgAuthRequest(Map<String, String> singleAuthenticationRequest) {
        // setAuthRequest keeps its empty HashMap from the field initializer.
        this.singleAuthRequest = singleAuthenticationRequest;
    }

    public void putAll(RgAuthRequest request) {
        // Keys already present are overwritten by the given request's values.
        this.singleAuthRequest.putAll(request.getSingleAuthRequest());
        this.setAuthRequest.putAll(request.getSetAuthRequest());
    }

    public boolean containsKey(String key) {
        return (this.singleAuthRequest.containsKey(key) || this.setAuthRequest.containsKey(key));
    }

    /**
     * The live map is returned, so edits through it change this request.
     */
    public Map<String, String> getSingleAuthRequest() {
        return singleAuthRequest;
    }

    public Map<String, List<String>> getSetAuthRequest() {
        return setAuthRequest;
    }

    public void setSingleAuthRequest(Map<String, String> singleAuthRequest) {
        this.singleAuthRequest = singleAuthRequest;
    }

    public void setSetAuthRequest(Map<String, List<String>> setAuthRequest) {
        this.setAuthRequest = setAuthRequest;
    }

}
