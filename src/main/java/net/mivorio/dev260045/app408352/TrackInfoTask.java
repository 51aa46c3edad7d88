package net.mivorio.dev260045.app408352;

import android.os.AsyncTask;

/**
 * Common base of the track info fetches; the screens keep the running one to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
