/*
 * Stand-in for the maker's cloud API client (com.aliyuncs), which can't be used here: the base of every answer.
 */
package com.aliyuncs;

public abstract class AcsResponse {
}
