/*
 * Turns policy JSON text into serialized PolicyBinary bytes for the evaluator.
 * convertPolicyJsonToBinary parses the text into a PolicyDocument with a Jackson mapper and
 * requires each statement to have an Effect and an Action or NotAction. When asked to, it first
 * drops fields that are empty arrays. toBinary then rewrites each statement's fields as
 * conditions, each with a fixed operator and request key, in the form PolicyEvaluator reads.
 * Validation runs over every statement before conversion starts, so an invalid policy yields an
 * exception and no bytes.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary;
import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition.ValueList;
import com.aliyun.ram.RamException;
import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class PolicyUtil {

    /**
     * The flag does two things: it makes parsing lenient, and it turns empty arrays into absent
     * fields so that toBinary emits no condition for them.
     */
    public static byte[] convertPolicyJsonToBinary(final String policyJsonString, final boolean ignoreNullValueListEnabled) throws RamException {
        ObjectMapper mapper = JacksonObjectMapperFactory.create();

        // Allows raw control characters inside JSON strings, and comments in the text, which
        // strict parsing rejects.
        if (ignoreNullValueListEnabled) {
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        }

        PolicyDocument pd;
        try {
            pd = mapper.readValue(policyJsonString, PolicyDocument.class);
        } catch (JsonMappingException e) {
            throw new RamException("json mapping exception", e);
        } catch (JsonProcessingException e) {
            throw new RamException("json processing exception", e);
        } catch (IOException e) {
            throw new RamException("json processing with IOException", e);
        }

        for (PolicyDocument.Statement statement : pd.getStatements()) {
            // toBinary passes the Effect straight to the protobuf builder, so it must be present
            // here.
            if (statement.getEffect() == null) {
                throw new RamException("There is no Effect in the policy!");
            }

            if (ignoreNullValueListEnabled) {
                // An emptied field produces no condition at all. For example, "Resource": [] with
                // the flag yields no ResourceEquals condition; without the flag it yields one with
                // an empty value list, which the evaluator then handles by its null-value-list
                // setting.
                if (statement.getAction() != null && statement.getAction().isArray() && statement.getAction().size() == 0) {
                    statement.setAction(null);
                }

                if (statement.getNotAction() != null && statement.getNotAction().isArray() && statement.getNotAction().size() == 0) {
                    statement.setNotAction(null);
                }

                if (statement.getResource() != null && statement.getResource().isArray() && statement.getResource().size() == 0) {
                    statement.setResource(null);
                }

                if (statement.getNotResource() != null && statement.getNotResource().isArray() && statement.getNotResource().size() == 0) {
                    statement.setNotResource(null);
                }

                if (statement.getPrincipal() != null && statement.getPrincipal().isArray() && statement.getPrincipal().size() == 0) {
                    statement.setPrincipal(null);
                }

                if (statement.getNotPrincipal() != null && statement.getNotPrincipal().isArray() && statement.getNotPrincipal().size() == 0) {
                    statement.setNotPrincipal(null);
                }

                // An empty Condition map is cleared as well, so toBinary skips its loop.
                if (statement.getConditions() != null && statement.getConditions().size() == 0) {
                    statement.setConditions(null);
                }
            }

            // An empty array counts as missing even when the flag is off, while a scalar or a
            // non-empty array counts as present. For example, "Action": [] with no NotAction
            // throws.
            boolean actionNotExistFlag = statement.getAction() == null || (statement.getAction().isArray() && statement.getAction().size() == 0);
            boolean notActionNotExistFlag = statement.getNotAction() == null || (statement.getNotAction().isArray() && statement.getNotAction().size() == 0);

            if (actionNotExistFlag && notActionNotExistFlag) {
                throw new RamException("There is no Action or NotAction in the policy!");
            }
        }

        return toBinary(pd).toByteArray();
    }

    /**
     * Version and Comment are copied only when set, because protobuf builder setters reject null.
     */
    private static PolicyBinary toBinary(final PolicyDocument policyDocument) {
        PolicyBinary.Builder pbBuilder = PolicyBinary.newBuilder();

        if (policyDocument.getVersion() != null) {
            pbBuilder.setVersion(policyDocument.getVersion());
        }

        if (policyDocument.getComment() != null) {
            pbBuilder.setComment(policyDocument.getComment());
        }


        for (PolicyDocument.Statement i : policyDocument.getStatements()) {
            PolicyBinary.Statement.Builder stBuilder = PolicyBinary.Statement.newBuilder();
            // Statements are added in JSON order, so indexes reported by the evaluator line up
            // with the policy text.
            stBuilder.setEffect(i.getEffect());

            if (i.getAction() != null) {
                ValueList.Builder vlBuilder = ValueList.newBuilder();

                // A single string and an array of strings both become a value list; the array form
                // adds one value per element.
                if (i.getAction().isArray()) {
                    for (JsonNode objNode : i.getAction()) {
                        vlBuilder.addValue(objNode.textValue());
                    }
                } else {
                    vlBuilder.addValue(i.getAction().textValue());
                }

                // The key "Action" means the evaluator compares the request's "Action" entry
                // against these values.
                stBuilder.addCondition(PolicyBinary.Statement.Condition.newBuilder()
                        .setOperator("ActionEquals")
                        .setKey("Action")
                        .setValueList(vlBuilder.build()));
            }

            if (i.getNotAction() != null) {
                ValueList.Builder vlBuilder = ValueList.newBuilder();

                if (i.getNotAction().isArray()) {
                    for (JsonNode objNode : i.getNotAction()) {
                        vlBuilder.addValue(objNode.textValue());
                    }
                } else {
                    vlBuilder.addValue(i.getNotAction().textValue());
                }

                stBuilder.addCondition(PolicyBinary.Statement.Condition.newBuilder()
                        .setOperator("ActionNotEquals")
                        .setKey("Action")
                        .setValueList(vlBuilder.build()));
            }

            // Resource and Principal below follow the same shape, each reading its own request
            // key.
            if (i.getResource() != null) {
                ValueList.Builder vlBuilder = ValueList.newBuilder();

                if (i.getResource().isArray()) {
                    for (JsonNode objNode : i.getResource()) {
                        vlBuilder.addValue(objNode.textValue());
                    }
                } else {
                    vlBuilder.addValue(i.getResource().textValue());
                }

                stBuilder.addCondition(PolicyBinary.Statement.Condition.newBuilder()
                        .setOperator("ResourceEquals")
                        .setKey("Resource")
                        .setValueList(vlBuilder.build()));
            }

            if (i.getNotResource() != null) {
                ValueList.Builder vlBuilder = ValueList.newBuilder();

                if (i.getNotResource().isArray()) {
                    for (JsonNode objNode : i.getNotResource()) {
                        vlBuilder.addValue(objNode.textValue());
                    }
                } else {
                    vlBuilder.addValue(i.getNotResource().textValue());
                }

                stBuilder.addCondition(PolicyBinary.Statement.Condition.newBuilder()
                        .setOperator("ResourceNotEquals")
                        .setKey("Resource")
                        .setValueList(vlBuilder.build()));
            }

            if (i.getPrincipal() != null) {
                ValueList.Builder vlBuilder = ValueList.newBuilder();

                if (i.getPrincipal().isArray()) {
                    for (JsonNode objNode : i.getPrincipal()) {
                        vlBuilder.addValue(objNode.textValue());
                    }
                } else {
                    vlBuilder.addValue(i.getPrincipal().textValue());
                }

                stBuilder.addCondition(PolicyBinary.Statement.Condition.newBuilder()
                        .setOperator("PrincipalEquals")
                        .setKey("Principal")
                        .setValueList(vlBuilder.build()));
            }

            if (i.getNotPrincipal() != null) {
                ValueList.Builder vlBuilder = ValueList.newBuilder();

                if (i.getNotPrincipal().isArray()) {
                    for (JsonNode objNode : i.getNotPrincipal()) {
                        vlBuilder.addValue(objNode.textValue());
                    }
                } else {
                    vlBuilder.addValue(i.getNotPrincipal().textValue());
                }

                stBuilder.addCondition(PolicyBinary.Statement.Condition.newBuilder()
                        .setOperator("PrincipalNotEquals")
                        .setKey("Principal")
                        .setValueList(vlBuilder.build()));
            }

            if (i.getConditions() != null) {
                for (Map.Entry<String, Map<String, JsonNode>> j : i.getConditions().entrySet()) {
                    for (Map.Entry<String, JsonNode> k : j.getValue().entrySet()) {
                        ValueList.Builder vlBuilder = ValueList.newBuilder();

                        // asText() also gives numbers and booleans as text, such as "100" or "true".
                        if (k.getValue().isArray()) {
                            for (JsonNode objNode : k.getValue()) {
                                vlBuilder.addValue(objNode.asText());
                            }
                        } else {
                            vlBuilder.addValue(k.getValue().asText());
                        }

                        // Each operator and key pair becomes its own condition, and the evaluator
                        // requires all of a statement's conditions to pass.
                        stBuilder.addCondition(PolicyBinary.Statement.Condition.newBuilder()
                                .setOperator(j.getKey())
                                .setKey(k.getKey())
                                .setValueList(vlBuilder.build()));
                    }
                }
            }

            pbBuilder.addStatement(stBuilder.build());
        }

        return pbBuilder.build();
    }

}
