/*
 * Holds four boolean switches for the policy engine, each with a default. They are read through
 * is-getters and written either through setters or through with-methods that return the same
 * instance for chaining. A second constructor copies all four values from a RamBuilder, replacing
 * the defaults. The object is mutable, and the with-methods change it in place rather than
 * producing a copy.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.RamBuilder;

public class PolicyEngineConfig {

  /**
   * Defaults used by the no-argument constructor leave two switches off and two on.
   */
  private boolean actionIgnoreCase = false;
  private boolean exactlyMatchAllow = true;
  private boolean failMatchForIllegalOperator = false;
  private boolean matchNullValueList = true;

  public PolicyEngineConfig() {
  }

  /**
   * Reads every switch from the builder, so the builder's settings fully override the field
   * defaults.
   */
  public PolicyEngineConfig(RamBuilder ramBuilder) {
    this.actionIgnoreCase = ramBuilder.isPolicyActionConditionIgnoreCase();
    this.exactlyMatchAllow = ramBuilder.isExactlyMatchAllowEffect();
    this.failMatchForIllegalOperator = ramBuilder.isFailMatchForIllegalOperatorEnabled();
    this.matchNullValueList = ramBuilder.isMatchNullValueListEnabled();
  }

  /**
   * Returns this, so new
   * PolicyEngineConfig().withActionIgnoreCaseEnabled(true).withMatchNullValueListEnabled(false)
   * configures a single object in one expression.
   */
  public PolicyEngineConfig withActionIgnoreCaseEnabled(boolean ignoreCaseEnabled) {
    this.actionIgnoreCase = ignoreCaseEnabled;
    return this;
  }

  public boolean isActionIgnoreCase() {
    return actionIgnoreCase;
  }

  public void setActionIgnoreCase(boolean actionIgnoreCase) {
    this.actionIgnoreCase = actionIgnoreCase;
  }

  public PolicyEngineConfig withExactlyMatchAllowEnabled(boolean exactlyMatchAllowEnabled) {
    this.exactlyMatchAllow = exactlyMatchAllowEnabled;
    return this;
  }

  public boolean isExactlyMatchAllowEnabled() {
    return exactlyMatchAllow;
  }

  public void setExactlyMatchAllowEnabled(boolean exactlyMatchAllowEnabled) {
    this.exactlyMatchAllow = exactlyMatchAllowEnabled;
  }

  public PolicyEngineConfig withFailMatchForIllegalOperatorEnabled(boolean failMatchForIllegalOperatorEnabled) {
    this.failMatchForIllegalOperator = failMatchForIllegalOperatorEnabled;
    return this;
  }

  public boolean isFailMatchForIllegalOperatorEnabled() {
    return failMatchForIllegalOperator;
  }

  public void setFailMatchForIllegalOperatorEnabled(boolean failMatchForIllegalOperatorEnabled) {
    this.failMatchForIllegalOperator = failMatchForIllegalOperatorEnabled;
  }

  public PolicyEngineConfig withMatchNullValueListEnabled(boolean matchNullValueListEnabled) {
    this.matchNullValueList = matchNullValueListEnabled;
    return this;
  }

  public boolean isMatchNullValueListEnabled() {
    return matchNullValueList;
  }

  public void setMatchNullValueListEnabled(boolean matchNullValueListEnabled) {
    this.matchNullValueList = matchNullValueListEnabled;
  }
}
