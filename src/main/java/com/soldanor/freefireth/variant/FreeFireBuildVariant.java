/*
 * Exposes a fixed package name through a static getter, and the private constructor keeps the
 * class from being instantiated.
 */
package com.soldanor.freefireth.variant;

/**
 * The package of this build: its resources are looked up and its signature read under this name.
 */
public final class FreeFireBuildVariant {
    public static String GetPackageName() {
        return "com.soldanor.freefireth";
    }

    private FreeFireBuildVariant() {}
}
