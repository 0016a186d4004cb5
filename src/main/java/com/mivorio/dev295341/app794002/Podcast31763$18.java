/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31763$18
	implements Runnable
{

	final Podcast31763 podcast;

	Podcast31763$18(Podcast31763 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
