/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31767$18
    implements Runnable
{

    final Podcast31767 owner;

    Podcast31767$18(Podcast31767 podcast)
    {
        owner = podcast;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
