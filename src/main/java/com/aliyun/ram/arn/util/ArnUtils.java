/*
 * Parses ARN strings of the form [arn:]acs:service:region:owner:type/key into an ArnResult, and
 * builds such strings back from one. resolve strips an optional "arn:" prefix and splits the rest
 * on ':' into exactly five parts. It reads each field by the position held in ArnSplitBias, then
 * splits the last part on '/' into resource type and key; a bare "*" is taken as the wildcard for
 * both. toArn joins the fields in the same order, always writing "arn:acs:" at the front. Both
 * methods are static and keep no state, and resolve reports bad input as ArnResolveException.
 */
package com.aliyun.ram.arn.util;

import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;

import org.apache.commons.lang.StringUtils;

/**
 * Description : ARN 解析方法
 */
@SuppressWarnings("unused")
public class ArnUtils {

    /**
     * Wildcard resource: when the whole resource part equals it, resolve sets both type and key to
     * it and skips the '/' split.
     */
    public static final String ARN_ANY = "*";

    /**
     * ARN 字符串开头
     */
    public static final String ARN_HEAD_STR = "arn:";

    /**
     * ARN分隔符
     */
    public static final String ARN_DELIMITER = ":";

    /**
     * ARN资源分隔符
     */
    public static final String ARN_RESOURCE_DELIMITER = "/";

    /**
     * ARN分隔符 分割结果长度
     */
    public static final int ARN_DELIMITER_SPLIT_LENGTH = 5;

    /**
     * ARN资源分隔符 分割结果长度
     */
    public static final int ARN_DELIMITER_SPLIT_RESOURCE_LENGTH = 2;

    /**
     * ARN 各部分及资源各部分在分割结果中的下标
     */
    public enum ArnSplitBias {

        /**
         * Positions 0 to 4 index the ':' split of the ARN. RESOURCE_TYPE and RESOURCE_ID reuse 0
         * and 1 to index the '/' split of the resource part, so each group belongs to its own
         * array.
         */
        ACS("acs", 0), SERVICE_NAME("service-name", 1),
        REGION_ID("region-id", 2), RESOURCE_OWNER_ID("resource-owner-id", 3), RESOURCE("resource", 4),
        RESOURCE_TYPE("resource-type", 0), RESOURCE_ID("resource-id", 1);

        final int bias;

        final String value;

        ArnSplitBias(String value, int bias) {
            this.bias = bias;
            this.value = value;
        }

        int getBias() {
            return bias;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 解析 ARN 字符串, 返回解析结果
     * @param arn ARN 字符串
     * @return ArnResult ARN 解析结果
     * @throws ArnResolveException ARN解析异常
     */
    public static ArnResult resolve(String arn) throws ArnResolveException {
        ArnResult arnResult = new ArnResult();
        if (StringUtils.isEmpty(arn)) {
            throw new ArnResolveException("Empty string can not be resolved.");
        }
        // 设置初始 arn
        arnResult.setOriginArn(arn);

        String arnStr = arn;
        // The prefix is optional, so "arn:acs:ecs:r:1:instance/i-1" and "acs:ecs:r:1:instance/i-1"
        // resolve alike, while originArn keeps the input as given.
        if (arnStr.startsWith(ARN_HEAD_STR)) {
            arnStr = arnStr.substring(ARN_HEAD_STR.length());
        }
        // String.split drops trailing empty strings, so a missing last part, as in "acs:ecs:r:1:",
        // yields four parts and fails the length check below; the first part is not compared with
        // "acs".
        String[] arnSplit = arnStr.split(ARN_DELIMITER);

        if (arnSplit.length != ARN_DELIMITER_SPLIT_LENGTH) {
            throw new ArnResolveException("ARN format error," + "Arn:" + arn + " can't be divided into four" +
                    " pieces by '" + ARN_DELIMITER + "'.");
        }

        arnResult.setServiceName(arnSplit[ArnSplitBias.SERVICE_NAME.getBias()]);
        arnResult.setRegionId(arnSplit[ArnSplitBias.REGION_ID.getBias()]);
        arnResult.setResourceOwnerId(arnSplit[ArnSplitBias.RESOURCE_OWNER_ID.getBias()]);
        if (StringUtils.isEmpty(arnSplit[ArnSplitBias.RESOURCE_ID.getBias()])) {
            throw new ArnResolveException("ARN format error," + "Arn:" + arn + ".The fourth part is empty.");
        }

        String resourcePart = arnSplit[ArnSplitBias.RESOURCE.getBias()];
        if (ARN_ANY.equals(resourcePart)) {
            arnResult.setResourceType(ARN_ANY);
            arnResult.setResourceKey(ARN_ANY);
            return arnResult;
        }
        // A resource part with no '/', or one that only ends in it such as "instance/", splits
        // into a single piece and is rejected.
        String[] resourceSplit = resourcePart.split(ARN_RESOURCE_DELIMITER);
        if (resourceSplit.length < ARN_DELIMITER_SPLIT_RESOURCE_LENGTH) {
            throw new ArnResolveException("ARN format error," + "Arn:" + arn + ".The fourth part can't be " +
                    "divided into two pieces by '" + ARN_RESOURCE_DELIMITER + "'.");
        }

        String resourceType = resourceSplit[ArnSplitBias.RESOURCE_TYPE.getBias()];
        // The key is everything after the first '/', so further slashes survive:
        // "instance/i-1/disk" gives type "instance" and key "i-1/disk".
        String resourceId = resourcePart.substring(resourceSplit[ArnSplitBias.RESOURCE_TYPE.getBias()].length() + 1);

        arnResult.setResourceType(resourceType);
        arnResult.setResourceKey(resourceId);

        return arnResult;
    }

    /**
     * 将 ArnResult 封装为 arn 字符串
     * @param arnResult ARN 解析结果
     * @return String ARN 字符串
     */
    public static String toArn(ArnResult arnResult) {
        StringBuilder stringBuilder = new StringBuilder();
        // The acs part comes from ArnSplitBias rather than from the result, and StringBuilder
        // appends any null field as the text "null".
        stringBuilder.append(ARN_HEAD_STR).append(ArnSplitBias.ACS.getValue()).append(ARN_DELIMITER);
        stringBuilder.append(arnResult.getServiceName()).append(ARN_DELIMITER);
        stringBuilder.append(arnResult.getRegionId()).append(ARN_DELIMITER);
        stringBuilder.append(arnResult.getResourceOwnerId()).append(ARN_DELIMITER);
        stringBuilder.append(arnResult.getResourceType()).append(ARN_RESOURCE_DELIMITER);
        stringBuilder.append(arnResult.getResourceKey());
        return stringBuilder.toString();
    }
}
