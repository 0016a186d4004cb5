/*
 * Adds nothing to ItemBindingUtils and behaves exactly as it does.
 */
package com.mivorio.dev295341.app794002;

public class DefaultItemBindingUtils extends ItemBindingUtils {
}
