/*
 * Builds resolving keys, for example conc("Role", "100", "admin") gives "Role:100->admin".
 */
package com.aliyun.ram.decision;

public class KeyConcor {
  public static <T> String conc(String type, T first, T second) {
    return type + ":" + first + "->" + second;
  }

  public static <T> String conc(String type, T first) {
    return type + ":" + first;
  }
}
