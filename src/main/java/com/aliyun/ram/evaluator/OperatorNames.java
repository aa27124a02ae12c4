package com.aliyun.ram.evaluator;

/**
 * Collects the condition operator names as string constants, each equal to its own identifier, so
 * code such as PolicyDocumentValidator can key its lookup map on them.
 */
public class OperatorNames {
  /**
   * The six Action, Resource and Principal operators are not registered in
   * PolicyDocumentValidator, so a Condition block using any of them fails validation as an invalid
   * operator.
   */
  public static final String ActionEquals = "ActionEquals";
  public static final String ActionNotEquals = "ActionNotEquals";
  public static final String ResourceEquals = "ResourceEquals";
  public static final String ResourceNotEquals = "ResourceNotEquals";
  public static final String PrincipalEquals = "PrincipalEquals";
  public static final String PrincipalNotEquals = "PrincipalNotEquals";
  /**
   * Values are validated as the strings "true" or "false" only, and the check is case-sensitive.
   */
  public static final String Bool = "Bool";
  public static final String DateEquals = "DateEquals";
  public static final String DateNotEquals = "DateNotEquals";
  public static final String DateLessThan = "DateLessThan";
  public static final String DateLessThanEquals = "DateLessThanEquals";
  public static final String DateGreaterThan = "DateGreaterThan";
  public static final String DateGreaterThanEquals = "DateGreaterThanEquals";
  /**
   * All four IP operators are validated only as strings, so address syntax is not checked at
   * validation time.
   */
  public static final String IpAddress = "IpAddress";
  public static final String NotIpAddress = "NotIpAddress";
  public static final String IpAddressIncludeBorder = "IpAddressIncludeBorder";
  public static final String NotIpAddressIncludeBorder = "NotIpAddressIncludeBorder";
  /**
   * The six numeric operators need string values that match the validator's number pattern; JSON
   * numbers are rejected.
   */
  public static final String NumericEquals = "NumericEquals";
  public static final String NumericNotEquals = "NumericNotEquals";
  public static final String NumericLessThan = "NumericLessThan";
  public static final String NumericLessThanEquals = "NumericLessThanEquals";
  public static final String NumericGreaterThan = "NumericGreaterThan";
  public static final String NumericGreaterThanEquals = "NumericGreaterThanEquals";
  public static final String StringEquals = "StringEquals";
  public static final String StringNotEquals = "StringNotEquals";
  public static final String StringEqualsIgnoreCase = "StringEqualsIgnoreCase";
  public static final String StringNotEqualsIgnoreCase = "StringNotEqualsIgnoreCase";
  public static final String StringLike = "StringLike";
  public static final String StringNotLike = "StringNotLike";
}
