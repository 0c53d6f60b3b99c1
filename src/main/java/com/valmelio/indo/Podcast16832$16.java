package com.valmelio.indo;

final class Podcast16832$16 implements TrackInfoListener {
    final Podcast16832 this$0;
    final AudioItem audioItem;

    Podcast16832$16(Podcast16832 podcast, AudioItem audioItem) {
    	super();
        this.this$0 = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Podcast16832.access$4600(this$0);
        this$0.trackInfoTitle = audioItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings so values from an earlier track do not remain.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Podcast16832.access$4400(this$0);
        this$0.showingTrackInfo = true;
        Podcast16832.access$4800(this$0);
        this$0.showDialog(2);
    }
}
