/*
 * An abstract class with no members, so it carries no state or behavior of its own.
 */
package com.github.kr328.clash.util;

public abstract class NativeRuntimeStart {
}
