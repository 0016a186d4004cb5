/*
 * Stand-in for the ad service's placement settings, an outside service: the app only names NONE.
 */
package com.mivorio.dev295341.app794002;

public final class AdConfig {
    public enum AdPlacement { NONE }
}
