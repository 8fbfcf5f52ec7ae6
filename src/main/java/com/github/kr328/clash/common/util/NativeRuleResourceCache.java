/*
 * Holds one public, mutable NativeRuleResources reference and has no logic of its own.
 */
package com.github.kr328.clash.common.util;

public final class NativeRuleResourceCache {

    public NativeRuleResources cached;
}
