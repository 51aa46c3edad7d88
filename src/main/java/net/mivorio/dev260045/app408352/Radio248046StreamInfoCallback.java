/*
 * StreamInfoTask2 callback bound to one Radio248046 activity and one AudioItem. A resolved result
 * is forwarded with the item to showTrackInfo, and onFileResolved may store the given name on the
 * activity.
 */
package net.mivorio.dev260045.app408352;

final class Radio248046StreamInfoCallback implements StreamInfoTask2.ResultCallback {
	final Radio248046 radio;
	final AudioItem item;
	
	Radio248046StreamInfoCallback(Radio248046 r, AudioItem i) { this.radio = r; this.item = i; }
	
	@Override
	public final void onFileResolved(String fileName, int fileSize) {
		// fileName is recorded in lastBadHtml only for sizes -3 and -1; any other size is ignored.
		if (fileSize != -3 && fileSize != -1) return;
	    this.radio.lastBadHtml = fileName;
	}
	
	@Override
	public final void onDataResolved(TrackInfo2 res) {
        this.radio.showTrackInfo(this.item, res);
	}
}
