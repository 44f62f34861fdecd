/*
 * Receives the single answer to one PermissionManager request.
 */
package com.permission;

public interface PermissionCallback {

    void onGranted();

    void onDenied();
}
