package com.valmelio.indo;

/**
 * Shows the pane without fetched details; only title and description come from the item.
 */
final class Podcast16842$17 implements Runnable {

    final /* synthetic */ Podcast16842 outer;
    final /* synthetic */ AudioItem item;

    Podcast16842$17(Podcast16842 parentDeviceActivity, AudioItem audioItem) {
        this.outer = parentDeviceActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.makeTextViewsFinal();
        // Unlike the listener path, the pane is prepared here before the fields are filled.
        outer.prepareTrackInfoPane();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setTrackInfoDescriptionLabel();
        this.outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
