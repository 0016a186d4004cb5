/*
 * Shows the videos of a cursor in a RecyclerView. swapCursor installs a cursor and redraws,
 * getItemCount and getItemId read it, and onBindViewHolder moves it to each position to fill the
 * title, the video id and the thumbnail. Each holder is built once, with a click listener that
 * reads the holder's video id at tap time. A recycled row therefore opens the video it was last
 * bound to. The cursor is shared by all these calls, and each read moves its position first.
 */
package com.mivorio.dev295341.app794002;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The videos of a feed cursor: a thumbnail in the given aspect ratio and the title. A tap opens the video.
 */
public class AspectRatioAdapter extends RecyclerView.Adapter<AspectRatioAdapter.ViewHolder> {

    /**
     * Holds the row's views and the video id of the last bind; videoId stays null until the row is
     * first bound.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        String videoId;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_image);
            title = (TextView) itemView.findViewById(R.id.item_title);
        }
    }

    private final MivorioRecyclerActivity activity;
    private final String aspectRatio;
    private Cursor cursor;

    public AspectRatioAdapter(MivorioRecyclerActivity activity, String aspectRatio) {
        this.activity = activity;
        this.aspectRatio = aspectRatio;
        // The ids come from the _id column in getItemId, so the RecyclerView can keep rows matched
        // across notifyDataSetChanged.
        setHasStableIds(true);
    }

    /**
     * Shows the new cursor and returns the old one, which the loader closes.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        // A null cursor, before the first swap or after swapping in null, shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The cursor is shared with onBindViewHolder, so every read moves it to the wanted
        // position first. A cursor without an _id column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.youtube_list_item, parent, false));
        // Every row shares one aspect ratio, so it is applied once per holder instead of on each
        // bind.
        activity.getItemBindingUtils().applyAspectRatio(holder.image, aspectRatio);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no app handles the https URL, startActivity throws
                // ActivityNotFoundException and a short toast shows instead.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + holder.videoId)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        Glide.with(activity).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.image);
    }
}
