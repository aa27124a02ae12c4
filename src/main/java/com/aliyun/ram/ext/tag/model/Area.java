/*
 * Maps the integer area codes 1, 2 and 3 to constants; to scans all values in order and returns
 * null for a null or unmatched code.
 */
package com.aliyun.ram.ext.tag.model;

public enum Area {
    INNER(1),
    OXS(2),
    SALE(3);

    private Integer netArea;

    Area(Integer netArea) {
        this.netArea = netArea;
    }

    public Integer getNetArea() {
        return netArea;
    }

    public static Area to(Integer area) {
        if (area != null) {
            for (Area netArea : Area.values()) {
                if (netArea.getNetArea().equals(area)) {
                    return netArea;
                }
            }
        }
        return null;
    }
}
