/*
 * An enum of two constants, STREAM and DOWNLOAD.
 */
package com.mivorio.dev295341.app794002;

public enum PlayMode { STREAM, DOWNLOAD }
