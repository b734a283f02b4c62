// Stand-in for ConnectSDK's ServiceCommandError: why a service command or discovery failed.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(int code, String message, Object payload) {
        super(code + ": " + message);
    }
}
