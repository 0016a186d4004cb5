/*
 * Holds a data-binding object with its root view, so adapters reach the bound views through one
 * holder type.
 */
package com.mivorio.dev295341.app794002;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
