/*
 * Two static bitmap size limits shared app-wide, 0 until assigned.
 */
package com.mivorio.dev295341.app794002;

public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
