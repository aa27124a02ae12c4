/*
 * Immutable description of one policy for JSON output, together with a sync message key that is
 * excluded from JSON and used by Evaluator to find the prepared document.
 */
package com.aliyun.ram.decision;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyIdentifier {
    @JsonProperty("Id")
    private final String id;

    public String getId() { return id; }
    public String getType() { return type; }
    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getSyncMessageKey() { return syncMessageKey; }

    @JsonProperty("Type")
    private final String type;

    @JsonProperty("Name")
    private final String name;

    @JsonProperty("Version")
    private final String version;

    @JsonIgnore
    private final String syncMessageKey;

    public PolicyIdentifier(String id, String type, String name, String version, String syncMessageKey) {
      this.id = id;
      this.type = type;
      this.name = name;
      this.version = version;
      this.syncMessageKey = syncMessageKey;
    }

    /**
     * Every field is empty. Evaluator uses this form for a control policy target deny where no
     * single policy matched.
     */
    public PolicyIdentifier() {
      this("", "", "", "", "");
    }
  }
