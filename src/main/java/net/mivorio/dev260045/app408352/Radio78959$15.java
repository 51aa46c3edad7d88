package net.mivorio.dev260045.app408352;

import android.content.DialogInterface;

final class Radio78959$15 implements TrackInfoLookup.ResultCallback {
    final AudioItem item;
    final Radio78959 radio;

    Radio78959$15(Radio78959 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLookupDone(TrackInfo2 trackInfo2) {
        // The lookup result is handed to the activity together with the item it was requested for.
        Radio78959.access$3100(this.radio, this.item, trackInfo2);
    }

    @Override
    public final void onInputDialogClosed(String input, int whichButton) {
        switch (whichButton) {
        	// The neutral and positive buttons both keep the entered text; any other button
        	// discards it.
        	case DialogInterface.BUTTON_NEUTRAL /*-3*/:
        	case DialogInterface.BUTTON_POSITIVE /*-1*/:
        		this.radio.lastBadHtml = input;
        	default:
        }
    }

}
