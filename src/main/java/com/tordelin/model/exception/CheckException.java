/*
 * Checked exception that carries only a message, for a failed check.
 */
package com.tordelin.model.exception;

/**
 * 校验失败
 */
public class CheckException extends Exception {
    private static final long serialVersionUID = 1L;

    public CheckException(String message) {
        super(message);
    }
}
