/*
 * Signals a policy that breaks the grammar rules, carrying a message and optionally the underlying
 * cause.
 */
package com.aliyun.ram.evaluator;

import com.aliyun.ram.RamException;

public class IllegalPolicyGrammarException extends RamException {
    public IllegalPolicyGrammarException(String message) {
        super(message);
    }

    public IllegalPolicyGrammarException(String message, Throwable cause) {
        super(message, cause);
    }
}
