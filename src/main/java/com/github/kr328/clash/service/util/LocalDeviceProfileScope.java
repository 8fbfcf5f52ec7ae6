/*
 * Holds one shared INSTANCE and has no other state or behavior.
 */
package com.github.kr328.clash.service.util;

public final class LocalDeviceProfileScope {
    public static final LocalDeviceProfileScope INSTANCE = new LocalDeviceProfileScope();
}
