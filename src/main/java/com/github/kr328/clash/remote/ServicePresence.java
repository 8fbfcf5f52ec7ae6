/*
 * Three states of a service: running, stopped, or unknown.
 */
package com.github.kr328.clash.remote;

public enum ServicePresence {
    RUNNING,
    STOPPED,
    UNKNOWN
}
