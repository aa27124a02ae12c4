/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: answers the tag service's two calls from the "Tag"
 * section of the stub data file named by the system property security.stub.data, read anew on
 * every call. ListSupportRamTagResourceTypes pages its "ResourceTypes" PAGE_SIZE at a time with a
 * NextToken; a request whose answer is InnerListTagsByResourceIdsResponse gets the "Tags" entries
 * of its TagOwnerUid, ResourceIds, region and, where given, ResourceType.
 */
package com.aliyuncs;

import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.tag_inner.model.v20181109.InnerListTagsByResourceIdsResponse;
import com.aliyuncs.tag_inner.model.v20181109.ListSupportRamTagResourceTypesResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DefaultAcsClient implements IAcsClient {
    public static final String DATA_FILE_PROPERTY = "security.stub.data";
    static final int PAGE_SIZE = 2;
    static final int MAX_RESOURCE_IDS = 10;

    private final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final IClientProfile profile;

    /**
     * Only the profile's region is read in this stub and its credentials never are, unlike the
     * real client, which signs each request with them.
     */
    public DefaultAcsClient(IClientProfile profile) {
        this.profile = profile;
    }

    @SuppressWarnings("unchecked")
    public <T extends AcsResponse> T getAcsResponse(AcsRequest<T> request) throws ClientException {
        JsonNode tag = readTagSection();
        if (request.getResponseClass() == ListSupportRamTagResourceTypesResponse.class) {
            return (T) listResourceTypes(tag, request.getSysQueryParameters());
        }
        if (request.getResponseClass() == InnerListTagsByResourceIdsResponse.class) {
            String regionId = request.getSysRegionId() != null ? request.getSysRegionId() : profile.getRegionId();
            return (T) listTags(tag, request.getSysQueryParameters(), regionId);
        }
        throw new ClientException("SDK.InvalidRequest", "unsupported action " + request.getSysActionName());
    }

    private JsonNode readTagSection() throws ClientException {
        String path = System.getProperty(DATA_FILE_PROPERTY);
        if (path == null) {
            throw new ClientException("SDK.ServerUnreachable", "system property " + DATA_FILE_PROPERTY + " is not set");
        }
        try {
            return mapper.readTree(new File(path)).path("Tag");
        } catch (IOException e) {
            throw new ClientException("SDK.ServerUnreachable", "can not read " + path + ": " + e.getMessage());
        }
    }

    private ListSupportRamTagResourceTypesResponse listResourceTypes(JsonNode tag, Map<String, String> parameters)
            throws ClientException {
        JsonNode types = tag.path("ResourceTypes");
        int start;
        try {
            start = parameters.containsKey("NextToken") ? Integer.parseInt(parameters.get("NextToken")) : 0;
        } catch (NumberFormatException e) {
            throw new ServerException("InvalidParameter.NextToken", parameters.get("NextToken"));
        }
        List<ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel> page =
                new ArrayList<ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel>();
        for (int i = start; i < types.size() && i < start + PAGE_SIZE; i++) {
            page.add(mapper.convertValue(types.get(i), ListSupportRamTagResourceTypesResponse.RamTagResourceTypesModel.class));
        }
        ListSupportRamTagResourceTypesResponse response = new ListSupportRamTagResourceTypesResponse();
        response.setRamTagResourceTypesModels(page);
        response.setNextToken(start + PAGE_SIZE < types.size() ? String.valueOf(start + PAGE_SIZE) : null);
        return response;
    }

    private InnerListTagsByResourceIdsResponse listTags(JsonNode tag, Map<String, String> parameters, String regionId)
            throws ClientException {
        String resourceIdList = parameters.get("ResourceIds");
        List<String> resourceIds = resourceIdList == null || resourceIdList.isEmpty()
                ? new ArrayList<String>() : Arrays.asList(resourceIdList.split(","));
        if (resourceIds.size() > MAX_RESOURCE_IDS) {
            throw new ServerException("InvalidParameter.ResourceIds", "at most " + MAX_RESOURCE_IDS + " resource ids");
        }
        String resourceType = parameters.get("ResourceType");
        List<InnerListTagsByResourceIdsResponse.TagResource> found = new ArrayList<InnerListTagsByResourceIdsResponse.TagResource>();
        for (JsonNode entry : tag.path("Tags")) {
            if (entry.path("TagOwnerUid").asText().equals(parameters.get("TagOwnerUid"))
                    && entry.path("RegionId").asText().equals(regionId)
                    && resourceIds.contains(entry.path("ResourceId").asText())
                    && (resourceType == null || entry.path("ResourceType").asText().equalsIgnoreCase(resourceType))) {
                found.add(mapper.convertValue(entry, InnerListTagsByResourceIdsResponse.TagResource.class));
            }
        }
        InnerListTagsByResourceIdsResponse response = new InnerListTagsByResourceIdsResponse();
        response.setTagResources(found);
        return response;
    }
}
