/*
 * Single-method callback that receives any Exception through one handling entry point.
 */
package com.ixvono.omnipos;

public interface ExceptionHandler {
    void handleException(Exception e);
}
