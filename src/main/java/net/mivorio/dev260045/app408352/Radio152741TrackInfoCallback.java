/*
 * Receives a track info lookup result for one AudioItem and shows it on Radio152741. It removes
 * dialog 3 and calls removeLookupProcess. It copies the item's title and description and the
 * result's artist, album and year into the outer fields. Then it runs performHeavyCleanup and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app408352;

final class Radio152741TrackInfoCallback implements TrackInfoListener {
    final Radio152741 outer;
    final AudioItem item;

    Radio152741TrackInfoCallback(Radio152741 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.removeLookupProcess();

        // item must be non-null, since its title and description are read without a check.
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are blanked so values from
        // an earlier lookup do not appear.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.performHeavyCleanup();

        outer.showingTrackInfo = true;

        // All fields are assigned first so the prepared dialog reflects this item.
        outer.prepareTrackInfoDialog();

        // Show track info dialog
        outer.showDialog(2);
    }
}
