/*
 * Holds a policy as a Version, a Comment and a list of statements, and converts it between JSON
 * text and the PolicyBinary protobuf message. JSON is read by Gson straight into the public
 * fields, with StatementValueListDeserializer letting any List<String> value be given as a lone
 * string, and is written back by a plain Gson. The binary form has no dedicated fields for Action,
 * Resource or Principal. toBinary encodes each of them and their Not variants as a condition with
 * a reserved operator. fromBinary turns those operators back into fields and sends every other
 * operator into the Condition map.
 */
package com.aliyun.ram;

import com.aliyun.ram.PolicyBinaryProto.PolicyBinary;
import com.aliyun.ram.PolicyBinaryProto.PolicyBinary.Statement.Condition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyDocument {

    // Accepts either a JSON array of strings or a single string value
    public static class StatementValueListDeserializer implements JsonDeserializer<List<String>> {
        /**
         * A JSON array is decoded as a list of strings; anything else is read with getAsString and
         * wrapped in a one-element list, so "x" becomes [x] while a JSON object is not accepted.
         */
        @Override
        public List<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            List<String> l = new ArrayList<String>();
            // A plain Gson is used rather than the context, because asking the context for
            // List<String> would call this same deserializer again and never return.
            Gson gson = new Gson();
            if (json.isJsonArray()) {
                l = gson.fromJson(json, new TypeToken<List<String>>() {
                }.getType());
            } else {
                l.add(json.getAsString());
            }
            return l;
        }
    }

    /**
     * The adapter is registered for the List<String> type, so it covers every List<String> field
     * of each statement and also the List<String> values inside the Condition maps; "Action": "a"
     * and "Action": ["a"] therefore parse alike. Fields missing from the JSON stay null.
     */
    public static PolicyDocument fromJson(String policyJson) {
        Gson gson = new GsonBuilder().registerTypeAdapter(new TypeToken<List<String>>() {
        }.getType(), new StatementValueListDeserializer()).create();
        return gson.fromJson(policyJson, PolicyDocument.class);
    }

    /**
     * Plain Gson writes every list as an array, even one with a single element, and leaves out
     * null fields; fromJson reads such arrays back unchanged.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Version and Comment come from protobuf getters, which never return null, so both are always
     * set here, unlike after fromJson. Condition is always a new map, left empty when every
     * condition used a reserved operator.
     */
    public static PolicyDocument fromBinary(PolicyBinary policyBinary) {
        PolicyDocument pd = new PolicyDocument();
        pd.Version = policyBinary.getVersion();
        pd.Comment = policyBinary.getComment();
        pd.Statement = new ArrayList<>();
        for (PolicyBinary.Statement i : policyBinary.getStatementList()) {
            // PolicyStatement is an inner class, so it can only be created through an existing
            // PolicyDocument instance.
            PolicyStatement pdps = pd.new PolicyStatement();
            pdps.Effect = i.getEffect();
            pdps.Condition = new HashMap<>();
            for (Condition j : i.getConditionList()) {
                String op = j.getOperator();
                // Reserved operators fill the matching field and ignore the condition key. If one
                // statement repeats a reserved operator, the later list replaces the earlier one.
                if (op.equals("ActionEquals")) {
                    pdps.Action = j.getValueList().getValueList();
                } else if (op.equals("ActionNotEquals")) {
                    pdps.NotAction = j.getValueList().getValueList();
                } else if (op.equals("ResourceEquals")) {
                    pdps.Resource = j.getValueList().getValueList();
                } else if (op.equals("ResourceNotEquals")) {
                    pdps.NotResource = j.getValueList().getValueList();
                } else if (op.equals("PrincipalEquals")) {
                    pdps.Principal = j.getValueList().getValueList();
                } else if (op.equals("PrincipalNotEquals")) {
                    pdps.NotPrincipal = j.getValueList().getValueList();
                } else {
                    // Other operators are grouped by operator and then by key: (Op, k1, [a]) and
                    // (Op, k2, [b]) give Condition {Op: {k1: [a], k2: [b]}}; a repeated operator
                    // and key keeps only the last list.
                    String k = j.getKey();
                    List<String> v = j.getValueList().getValueList();
                    if (pdps.Condition.containsKey(op)) {
                        pdps.Condition.get(op).put(k, v);
                    } else {
                        Map<String, List<String>> kv = new HashMap<>();
                        kv.put(k, v);
                        pdps.Condition.put(op, kv);
                    }
                }
            }
            pd.Statement.add(pdps);
        }
        return pd;
    }

    /**
     * Null Version or Comment is skipped, so the message keeps the protobuf default for that
     * field.
     */
    public PolicyBinary toBinary() {
        PolicyBinary.Builder pbBuilder = PolicyBinary.newBuilder();
        if (Version != null) {
            pbBuilder.setVersion(this.Version);
        }
        if (Comment != null) {
            pbBuilder.setComment(this.Comment);
        }
        // Statement and each Effect must be non-null. The loop dereferences the list, and
        // protobuf setters reject null, which is why Version and Comment are checked first. Null
        // list elements fail in addValue the same way.
        for (PolicyStatement i : this.Statement) {
            PolicyBinary.Statement.Builder stBuilder = PolicyBinary.Statement.newBuilder();
            stBuilder.setEffect(i.Effect);
            // Each non-null list becomes one condition; an empty list still yields a condition
            // with no values, which fromBinary restores as an empty list rather than null.
            if (i.Action != null) {
                Condition.ValueList.Builder vlBuilder = Condition.ValueList.newBuilder();
                for (String j : i.Action) {
                    vlBuilder.addValue(j);
                }
                // The key Action is written for both ActionEquals and ActionNotEquals. fromBinary
                // looks only at the operator, so the key plays no part in the round trip.
                stBuilder.addCondition(Condition.newBuilder().setOperator("ActionEquals").setKey("Action").setValueList(
                        vlBuilder.build()));
            }
            // Reserved conditions are always added in this order: Action, NotAction, Resource,
            // NotResource, Principal, NotPrincipal, then the Condition map.
            if (i.NotAction != null) {
                Condition.ValueList.Builder vlBuilder = Condition.ValueList.newBuilder();
                for (String j : i.NotAction) {
                    vlBuilder.addValue(j);
                }
                stBuilder.addCondition(Condition.newBuilder().setOperator("ActionNotEquals").setKey("Action")
                        .setValueList(vlBuilder.build()));
            }
            if (i.Resource != null) {
                Condition.ValueList.Builder vlBuilder = Condition.ValueList.newBuilder();
                for (String j : i.Resource) {
                    vlBuilder.addValue(j);
                }
                stBuilder.addCondition(Condition.newBuilder().setOperator("ResourceEquals").setKey("Resource")
                        .setValueList(vlBuilder.build()));
            }
            if (i.NotResource != null) {
                Condition.ValueList.Builder vlBuilder = Condition.ValueList.newBuilder();
                for (String j : i.NotResource) {
                    vlBuilder.addValue(j);
                }
                stBuilder.addCondition(Condition.newBuilder().setOperator("ResourceNotEquals").setKey("Resource")
                        .setValueList(vlBuilder.build()));
            }
            if (i.Principal != null) {
                Condition.ValueList.Builder vlBuilder = Condition.ValueList.newBuilder();
                for (String j : i.Principal) {
                    vlBuilder.addValue(j);
                }
                stBuilder.addCondition(Condition.newBuilder().setOperator("PrincipalEquals").setKey("Principal")
                        .setValueList(vlBuilder.build()));
            }
            if (i.NotPrincipal != null) {
                Condition.ValueList.Builder vlBuilder = Condition.ValueList.newBuilder();
                for (String j : i.NotPrincipal) {
                    vlBuilder.addValue(j);
                }
                stBuilder.addCondition(Condition.newBuilder().setOperator("PrincipalNotEquals").setKey("Principal")
                        .setValueList(vlBuilder.build()));
            }
            // Each operator and key pair becomes its own condition, in the maps' iteration order;
            // a map built by fromBinary is a HashMap with no set order. An operator here spelled
            // like a reserved one, such as ActionEquals, is read back by fromBinary into that
            // field.
            if (i.Condition != null) {
                for (Map.Entry<String, Map<String, List<String>>> j : i.Condition.entrySet()) {
                    for (Map.Entry<String, List<String>> k : j.getValue().entrySet()) {
                        Condition.ValueList.Builder vlBuilder = Condition.ValueList.newBuilder();
                        for (String l : k.getValue()) {
                            vlBuilder.addValue(l);
                        }
                        stBuilder.addCondition(Condition.newBuilder().setOperator(j.getKey()).setKey(k.getKey())
                                .setValueList(vlBuilder.build()));
                    }
                }
            }
            pbBuilder.addStatement(stBuilder.build());
        }
        return pbBuilder.build();
    }

    /**
     * Field names are capitalised because Gson maps JSON keys to field names directly.
     */
    public String Version;
    public String Comment;
    public List<PolicyStatement> Statement;

    /**
     * A null list means the statement has no such clause, and toBinary then writes no condition
     * for it. Condition maps an operator to a map from condition key to its values.
     */
    public class PolicyStatement {
        public String Effect;
        public List<String> Resource;
        public List<String> NotResource;
        public List<String> Action;
        public List<String> NotAction;
        public List<String> Principal;
        public List<String> NotPrincipal;
        public Map<String, Map<String, List<String>>> Condition;
    }
}
