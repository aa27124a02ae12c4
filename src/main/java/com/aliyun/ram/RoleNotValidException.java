/*
 * Signals an invalid role as a RamException subtype that carries only a message.
 */
package com.aliyun.ram;

public class RoleNotValidException extends RamException {

  public RoleNotValidException(String msg) {
    super(msg);
  }
}
