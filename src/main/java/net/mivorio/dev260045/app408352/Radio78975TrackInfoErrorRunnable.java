package net.mivorio.dev260045.app408352;

import android.widget.Toast;

// Runnable called when the track info could not be retrieved.
final class Radio78975TrackInfoErrorRunnable implements Runnable
{
	
	// Fields.
	final Radio78975 this$0;

	// Constructor.
	Radio78975TrackInfoErrorRunnable(Radio78975 radio78975)
	{
		// This only dismisses dialog 3 and shows a toast. The trackInfo fields and
		// showingTrackInfo keep their previous values.
		this$0 = radio78975;
	}

	// Callback.
	@Override
	public final void run()
	{
		// Update ui.
		this$0.removeDialog(3);
		// Show the status as toast.
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();				
	}
	
}
