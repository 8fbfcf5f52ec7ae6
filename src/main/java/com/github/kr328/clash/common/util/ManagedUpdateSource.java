/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.github.kr328.clash.common.util;

public abstract class ManagedUpdateSource {
}
