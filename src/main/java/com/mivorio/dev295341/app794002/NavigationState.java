/*
 * Holds one flag and one index as static fields anyone may set.
 */
package com.mivorio.dev295341.app794002;

public final class NavigationState {
    public static boolean active;
    public static int index;
}
