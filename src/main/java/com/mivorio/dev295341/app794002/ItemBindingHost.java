/*
 * Lets grid code ask its host for the shared binding helpers.
 */
package com.mivorio.dev295341.app794002;

public interface ItemBindingHost {
    ItemBindingUtils getItemBindingUtils();
}
