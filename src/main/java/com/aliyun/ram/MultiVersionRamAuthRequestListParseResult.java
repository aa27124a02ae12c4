/*
 * Bundles the effective-version and target-version request lists with the control-info entries.
 * All three are fixed by the constructor, since there are no setters.
 */
package com.aliyun.ram;

import java.util.ArrayList;

public class MultiVersionRamAuthRequestListParseResult {
    private RamAuthRequestList authRequestListEffective;
    private RamAuthRequestList authRequestListTarget;
    private ArrayList<MultiVersionAuthRequestControlInfo> multiVersionAuthRequestControlInfoList;

    public RamAuthRequestList getAuthRequestListEffective() {
        return authRequestListEffective;
    }

    public RamAuthRequestList getAuthRequestListTarget() {
        return authRequestListTarget;
    }

    public ArrayList<MultiVersionAuthRequestControlInfo> getMultiVersionAuthRequestControlInfoList() {
        return multiVersionAuthRequestControlInfoList;
    }

    /**
     * Keeps the given references without copying, and the getters return those same objects. Later
     * changes to a list are therefore seen by every holder.
     */
    public MultiVersionRamAuthRequestListParseResult(RamAuthRequestList authRequestListEffective,
                                                     RamAuthRequestList authRequestListTarget,
                                                     ArrayList<MultiVersionAuthRequestControlInfo> multiVersionAuthRequestControlInfoList) {
        this.authRequestListEffective = authRequestListEffective;
        this.authRequestListTarget = authRequestListTarget;
        this.multiVersionAuthRequestControlInfoList = multiVersionAuthRequestControlInfoList;
    }
}
