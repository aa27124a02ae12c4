/*
 * Collects requests for a batch check, tagging each with its caller-supplied ID condition.
 */
package com.aliyun.ram;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: List<RamAuthRequest> 批量鉴权封装
 */
public class RamAuthRequestList {
    private List<RamAuthRequest> ramAuthRequestList = new ArrayList<RamAuthRequest>();

    /**
     * A null authRequestId throws NullPointerException before the request is added.
     */
    public void add(RamAuthRequest ramAuthRequest,String authRequestId){
        //以 ID 条件标记每条请求
        ramAuthRequest.putOtherCondition("ID", authRequestId);
        ramAuthRequestList.add(ramAuthRequest);
    }

    public List<RamAuthRequest> getRamAuthRequestList() {
        return ramAuthRequestList;
    }

}
