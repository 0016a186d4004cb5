package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31770$18
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // No track info dialog is opened on this path.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast31770$18(Podcast31770 podcast31770)
    {
        podcast = podcast31770;
    }

    final Podcast31770 podcast;
}
