/*
 * Runnable for a failed lookup on Radio248046. It leaves the activity's track info fields and
 * state as they were and only reports the failure with a long toast.
 */
package net.mivorio.dev260045.app408352;

// Removes the loading dialog and tells the user that the track info could not be fetched.
final class Radio248046TrackInfoErrorRunnable implements Runnable {
	final Radio248046 radio;

	Radio248046TrackInfoErrorRunnable(Radio248046 r) { this.radio = r; }

	@Override
	public final void run() {
		// Only dialog 3 is removed here. hideLoadingDialog is not called, unlike in the other
		// track info callbacks.
		this.radio.removeDialog(3);
        android.widget.Toast.makeText(this.radio,
                R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG).show();
	}
}
