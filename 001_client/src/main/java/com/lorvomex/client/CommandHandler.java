/*
 * Declares a callback that receives one command string to act on.
 */
package com.lorvomex.client;

public interface CommandHandler {
    public void handle(String cmdStr);
}
