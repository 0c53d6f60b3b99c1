package com.valmelio.indo;

final class Podcast16832$17 implements Runnable {
    final Podcast16832 this$0;
    final AudioItem audioItem;

    Podcast16832$17(Podcast16832 podcast, AudioItem audioItem) {
    	super();
        this.this$0 = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Opens dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast are cleared so earlier values are not shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrack = null;
        this$0.supportInvalidateOptionsMenu();
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
