/*
 * Handles track info arriving for one item: it removes dialog 3, clears the metadata task and
 * pending item, and fills the owner's track fields before showing dialog 2. Title and description
 * always come from the item; artist, album and year come from the TrackInfo.
 */
package net.mivorio.dev260045.app408352;

final class Radio78940_TrackInfoListener implements TrackInfoListener {
    final Radio78940 owner;
    final AudioItem item;

    Radio78940_TrackInfoListener(Radio78940 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
