/*
 * Serves cross-process call() requests. "currentProfile" reports the profile name from two public
 * static fields that this class only reads, and "prepareNativeRuntime" loads the native runtime
 * through NativeRuntimeUpdates and returns a readiness bundle. Every table method throws, so
 * call() is the only working entry point.
 */
package com.github.kr328.clash.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.github.kr328.clash.common.util.NativeRuntimeUpdates;

public final class StatusProvider extends ContentProvider {
    /**
     * Read only while serviceRunning is true; if it is null, the returned bundle carries a null
     * name.
     */
    public static String currentProfile;
    public static boolean serviceRunning;

    @Override // android.content.ContentProvider
    public final Bundle call(String method, String arg, Bundle extras) {
        Bundle result;
        if (method.equals("currentProfile")) {
            Bundle bundle = null;
            if (serviceRunning) {
                bundle = new Bundle();
                bundle.putString("name", currentProfile);
            }
            // Null rather than an empty bundle when the service is not running, so callers must
            // null-check before reading "name".
            return bundle;
        }
        if (method.equals("prepareNativeRuntime")) {
            Context context = getContext();
            // getContext() returns null until the provider is attached, so the call fails instead
            // of loading without a context.
            if (context == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            Context applicationContext = context.getApplicationContext();
            NativeRuntimeUpdates.INSTANCE.loadFwq(applicationContext);
            result = new Bundle();
            result.putString("state", "ready");
            result.putInt("pid", android.os.Process.myPid());
            result.putLong("version", 0L);
        } else {
            // Any other method name falls through to ContentProvider.call, which returns null by
            // default.
            result = super.call(method, arg, extras);
        }
        return result;
    }

    @Override // android.content.ContentProvider
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override // android.content.ContentProvider
    public final String getType(Uri uri) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override // android.content.ContentProvider
    public final Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override // android.content.ContentProvider
    public final boolean onCreate() {
        // Does no setup and reports success, so the provider is considered loaded at once.
        return true;
    }

    @Override // android.content.ContentProvider
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalArgumentException("Stub!");
    }

    @Override // android.content.ContentProvider
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Stub!");
    }
}
