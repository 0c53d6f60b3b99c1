/*
 * A Runnable for a failed lookup on Podcast16841. It removes dialog 3 and shows a long toast, with
 * the outer object as the Toast context.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16841TrackInfoErrorTask implements Runnable
{
	final Podcast16841 outer;

	Podcast16841TrackInfoErrorTask(Podcast16841 podcast)
	{
		this.outer = podcast;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
