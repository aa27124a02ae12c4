/*
 * Reads sync message packets from JSON with the project's Jackson mapper and runs each one through
 * Preprocessor.processSyncMessage. For each Type used here, the result is cast to the matching
 * class: RamPolicy, ControlPolicy, GroupRelations or AccountControlRoutes. The second test checks
 * that broken values are flagged but keep their header, and that deleted packets are flagged as
 * deleted.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PreprocessorTest {
    private final Preprocessor preprocessor = new Preprocessor();

    private SyncMessageObject process(String packetJson) throws Exception {
        // Value may be a JSON string holding encoded JSON or a nested object, and both forms
        // appear below.
        SyncMessagePacket packet = JacksonObjectMapperFactory.create().readValue(packetJson, SyncMessagePacket.class);
        return preprocessor.processSyncMessage(packet);
    }

    @Test
    public void decodesEachMessageType() throws Exception {
        // Value is a JSON string whose PolicyDocument is itself a JSON string, hence the three
        // levels of escaping. The document ends up prepared, with one statement.
        RamPolicy policy = (RamPolicy) process("{\"Key\":\"Policy:7\",\"Type\":\"Policy\",\"Status\":\"Valid\",\"Version\":12,"
                + "\"Value\":\"{\\\"PolicyId\\\":7,\\\"PolicyName\\\":\\\"p\\\",\\\"PolicyType\\\":\\\"Custom\\\",\\\"DefaultVersion\\\":\\\"v1\\\","
                + "\\\"PolicyDocument\\\":\\\"{\\\\\\\"Statement\\\\\\\":[{\\\\\\\"Effect\\\\\\\":\\\\\\\"Allow\\\\\\\",\\\\\\\"Action\\\\\\\":\\\\\\\"*\\\\\\\"}]}\\\"}\"}");
        assertEquals("Policy:7", policy.getHeader().getKey());
        assertEquals(12L, policy.getHeader().getVersion());
        assertEquals(7L, policy.getPolicyId());
        assertEquals("v1", policy.getDefaultVersion());
        assertEquals(1, policy.getPreparedPolicyDocument().getStatements().size());

        ControlPolicy controlPolicy = (ControlPolicy) process("{\"Key\":\"ControlPolicy:cp-1\",\"Type\":\"ControlPolicy\",\"Status\":\"Valid\",\"Version\":3,"
                + "\"Value\":{\"PolicyId\":\"cp-1\",\"PolicyType\":\"Custom\",\"PolicyDocument\":\"{\\\"Statement\\\":[{\\\"Effect\\\":\\\"Deny\\\",\\\"Action\\\":\\\"ecs:*\\\"}]}\"}}");
        // ControlPolicy takes a text PolicyId, cp-1, where the Policy above takes a number.
        assertEquals("cp-1", controlPolicy.getPolicyId());
        assertEquals("Deny", controlPolicy.getPreparedPolicyDocument().getStatements().get(0).getEffect());

        GroupRelations groups = (GroupRelations) process("{\"Key\":\"UserGroups:u1\",\"Type\":\"UserGroups\",\"Status\":\"Valid\",\"Version\":4,"
                + "\"Value\":{\"GroupRelations\":[{\"GroupId\":55},{\"GroupId\":56}]}}");
        // Relations keep their order, so index 1 is group 56.
        assertEquals(56L, groups.getGroupRelations().get(1).getGroupId());

        AccountControlRoutes routes = (AccountControlRoutes) process("{\"Key\":\"AccountControlRoutes:123\",\"Type\":\"AccountControlRoutes\","
                + "\"Status\":\"Valid\",\"Version\":5,\"Value\":{\"ControlRoutes\":[\"rd-1\",\"fd-2\"]}}");
        // Routes come back as the plain list of strings, in packet order.
        assertEquals(Arrays.asList("rd-1", "fd-2"), routes.getControlRoutes());
    }

    @Test
    public void brokenDocumentsBecomeBadValueAndDeletedStaysDeleted() throws Exception {
        // The packet itself parses, but its document has an unknown Effect and no Action, so the
        // result is flagged as a bad value while keeping the header key.
        SyncMessageObject illegal = process("{\"Key\":\"Policy:8\",\"Type\":\"Policy\",\"Status\":\"Valid\",\"Version\":13,"
                + "\"Value\":{\"PolicyId\":8,\"PolicyDocument\":\"{\\\"Statement\\\":[{\\\"Effect\\\":\\\"Perhaps\\\"}]}\"}}");
        assertTrue(illegal.isBadValue());
        assertEquals("Policy:8", illegal.getHeader().getKey());
        // A Value string that is not valid JSON is flagged as a bad value too.
        assertTrue(process("{\"Key\":\"UserGroups:u2\",\"Type\":\"UserGroups\",\"Status\":\"Valid\",\"Version\":14,\"Value\":\"{not json\"}").isBadValue());
        // A Deleted packet needs no Value at all.
        assertTrue(process("{\"Key\":\"Policy:9\",\"Type\":\"Policy\",\"Status\":\"Deleted\",\"Version\":15}").isDeleted());
    }
}
