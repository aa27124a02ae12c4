/*
 * Plain data model that Jackson fills from a JSON policy whose top level holds Version, Comment
 * and a Statement array. Action, Resource, Principal and their Not forms are kept as raw JsonNode,
 * so either a single string or an array of strings can be held. PolicyDocumentValidator checks
 * their shape afterwards. A property absent from the JSON leaves its field null.
 */
package com.aliyun.ram.evaluator;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public class PolicyDocument {
  public static class Statement {
    /**
     * Any case of Allow or Deny passes validation, and the stored text keeps its original case.
     */
    @JsonProperty("Effect")
    private String effect;
    /**
     * Null when absent, which validation allows. A number, an object, or an array holding a
     * non-string is rejected.
     */
    @JsonProperty("Action")
    private JsonNode action;
    @JsonProperty("NotAction")
    private JsonNode notAction;
    @JsonProperty("Resource")
    private JsonNode resource;

    @JsonProperty("NotResource")
    private JsonNode notResource;
    @JsonProperty("Principal")
    private JsonNode principal;

    @JsonProperty("NotPrincipal")
    private JsonNode notPrincipal;
    /**
     * The outer key is an operator name, the inner key a condition key, and the value a string or
     * string array. For example, {"NumericLessThan": {"k": "5"}} becomes one operator holding one
     * key.
     */
    @JsonProperty("Condition")
    private Map<String, Map<String, JsonNode>> conditions;

    public String getEffect() {
      return effect;
    }

    public void setEffect(String effect) {
      this.effect = effect;
    }

    public JsonNode getAction() {
      return action;
    }

    public void setAction(JsonNode action) {
      this.action = action;
    }

    public JsonNode getNotAction() {
      return notAction;
    }

    public void setNotAction(JsonNode notAction) {
      this.notAction = notAction;
    }

    public JsonNode getResource() {
      return resource;
    }

    public void setResource(JsonNode resource) {
      this.resource = resource;
    }

    public JsonNode getNotResource() {
      return notResource;
    }

    public void setNotResource(JsonNode notResource) {
      this.notResource = notResource;
    }

    public JsonNode getPrincipal() {
      return principal;
    }

    public void setPrincipal(JsonNode principal) {
      this.principal = principal;
    }

    public JsonNode getNotPrincipal() {
      return notPrincipal;
    }

    public void setNotPrincipal(JsonNode notPrincipal) {
      this.notPrincipal = notPrincipal;
    }

    public Map<String, Map<String, JsonNode>> getConditions() {
      return conditions;
    }

    public void setConditions(Map<String, Map<String, JsonNode>> conditions) {
      this.conditions = conditions;
    }
  }

  @JsonProperty("Version")
  private String version;
  @JsonProperty("Comment")
  private String comment;

  /**
   * Must be present and non-empty for PolicyDocumentValidator.validate to pass.
   */
  @JsonProperty("Statement")
  private List<Statement> statements;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public List<Statement> getStatements() {
    return statements;
  }

  public void setStatements(List<Statement> statements) {
    this.statements = statements;
  }

}
