/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: lists the resource types that tag
 * authorization supports, a page at a time.
 */
package com.aliyuncs.tag_inner.model.v20181109;

import com.aliyuncs.AcsRequest;

public class ListSupportRamTagResourceTypesRequest extends AcsRequest<ListSupportRamTagResourceTypesResponse> {
    private String nextToken;

    public ListSupportRamTagResourceTypesRequest() {
        super("Tag-inner", "2018-11-09", "ListSupportRamTagResourceTypes");
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
        putQueryParameter("NextToken", nextToken);
    }

    @Override
    public Class<ListSupportRamTagResourceTypesResponse> getResponseClass() {
        return ListSupportRamTagResourceTypesResponse.class;
    }
}
