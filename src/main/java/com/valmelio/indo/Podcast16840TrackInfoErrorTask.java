/*
 * A Runnable for a failed lookup on Podcast16840. It removes dialog 3 and shows a long toast, with
 * the outer object as the Toast context.
 */
package com.valmelio.indo;

import android.widget.Toast;

final class Podcast16840TrackInfoErrorTask implements Runnable
{
	final Podcast16840 outer;

	Podcast16840TrackInfoErrorTask(Podcast16840 podcast)
	{
		this.outer = podcast;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
