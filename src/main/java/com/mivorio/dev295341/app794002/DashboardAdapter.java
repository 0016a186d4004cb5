/*
 * Builds the dashboard grid: it reads the activity's class list and the title array once, creates
 * one clickable tile per class, and fills each tile's title by position. Clicks go to the given
 * listener together with the tile's holder.
 */
package com.mivorio.dev295341.app794002;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev295341.app794002.databinding.DashboardItemBinding;

/**
 * One tile per entry of the dashboard's class list, titled from activity_000_titles.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final DashboardActivity activity;
    private final DashboardItemClickListener listener;
    private final String aspectRatio;
    private final String[] classNames;
    private final String[] titles;

    public DashboardAdapter(DashboardActivity activity, DashboardItemClickListener listener, String aspectRatio) {
        this.activity = activity;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        // Read once here, so the tile count and order stay fixed for the adapter's life, which
        // makes the position usable as a stable id.
        classNames = activity.getClassNamesArray(activity);
        titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // Applied once per created tile rather than on every bind, since the same ratio holds for
        // all tiles.
        activity.getItemBindingUtils().applyAspectRatio(binding.itemTitle, aspectRatio);
        final BindingViewHolder holder = new BindingViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder is passed rather than a fixed position, because one holder is rebound
                // to other positions as the grid scrolls.
                listener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    /**
     * A class whose index is past the end of activity_000_titles gets an empty title instead of an
     * exception.
     */
    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        ((DashboardItemBinding) holder.binding).itemTitle.setText(position < titles.length ? titles[position] : "");
    }
}
