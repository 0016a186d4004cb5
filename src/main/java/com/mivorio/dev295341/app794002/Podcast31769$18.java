/*
 * Removes dialog 3 on the outer Podcast31769 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev295341.app794002;

import android.widget.Toast;

final class Podcast31769$18
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast31769$18(Podcast31769 podcast31769)
	{
		outer = podcast31769;
	}

	private final Podcast31769 outer;
}
