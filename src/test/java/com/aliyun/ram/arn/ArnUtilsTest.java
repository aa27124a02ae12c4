/*
 * Checks that ArnUtils.resolve splits an ARN into service, region, owner, resource type and key,
 * that toArn rebuilds the same string, and that five malformed ARNs raise ArnResolveException.
 */
package com.aliyun.ram.arn;

import com.aliyun.ram.arn.exception.ArnResolveException;
import com.aliyun.ram.arn.model.ArnResult;
import com.aliyun.ram.arn.util.ArnUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ArnUtilsTest {

    @Test
    public void resolvesPartsAndKeepsSlashesInTheKey() throws Exception {
        // Only the first slash separates type from key, so instance/i-1/disk gives type instance
        // and key i-1/disk. A leading arn: before acs is accepted.
        ArnResult r = ArnUtils.resolve("arn:acs:ecs:cn-hangzhou:123:instance/i-1/disk");
        assertEquals("ecs", r.getServiceName());
        assertEquals("cn-hangzhou", r.getRegionId());
        assertEquals("123", r.getResourceOwnerId());
        assertEquals("instance", r.getResourceType());
        assertEquals("i-1/disk", r.getResourceKey());
        assertEquals("arn:acs:ecs:cn-hangzhou:123:instance/i-1/disk", ArnUtils.toArn(r));

        // A bare * as the resource gives * for both the type and the key.
        ArnResult any = ArnUtils.resolve("acs:oss:*:123:*");
        assertEquals("*", any.getResourceType());
        assertEquals("*", any.getResourceKey());
    }

    @Test
    public void rejectsMalformedArns() {
        // Rejected inputs, in order: an empty string, an empty resource, a resource with an extra
        // colon, an empty service, and a type with no slash and key.
        for (String bad : new String[]{"", "acs:ecs:r:1:", "acs:ecs:r:1:a:b", "acs::r:1:instance/x", "acs:ecs:r:1:instance"}) {
            try {
                ArnUtils.resolve(bad);
                fail("accepted " + bad);
            } catch (ArnResolveException expected) {
            }
        }
    }
}
