/*
 * Keeps an ordered list of requests, tags each one with an ID condition when it is added, and
 * converts them in order into a RamAuthRequestList that carries the same IDs.
 */
package com.aliyun.ram;

import java.util.ArrayList;
import java.util.List;

public class RgRamAuthRequestList {
    private List<RgRamAuthRequest> ramAuthRequestList;

    public RgRamAuthRequestList() {
        ramAuthRequestList = new ArrayList<RgRamAuthRequest> ();
    }

    public void add(RgRamAuthRequest ramAuthRequest, String authRequestId) {
        // The ID is stored as an ordinary string condition, so a null ID throws
        // NullPointerException before the request joins the list.
        ramAuthRequest.putOtherCondition("ID", authRequestId);
        ramAuthRequestList.add(ramAuthRequest);
    }

    public RamAuthRequestList convert2RamAuthRequestList() {
        RamAuthRequestList authRequestList = new RamAuthRequestList();
        for (RgRamAuthRequest ramAuthRequest : ramAuthRequestList) {
            // Reads the ID back through asMap, which requires the core fields to be set;
            // convert2RamAuthRequest also forwards ID as an ordinary condition.
            String id = (String)(ramAuthRequest.asMap().get("ID"));
            RamAuthRequest r = ramAuthRequest.convert2RamAuthRequest();
            authRequestList.add(r, id);
        }
        return authRequestList;
    }

    public List<RgRamAuthRequest> getRamAuthRequestList() {
        return ramAuthRequestList;
    }

}
