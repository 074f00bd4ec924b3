package com.mivorio.dev331365.app396518;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Radio84223Test {
    static final String LIVE = "http://radio.example.com:8000/live";
    static final String FILE = "http://media.example.com/shows/morning-interview.mp3";
    static final String LINK = "http://radio.example.com:8000/more.pls";
    static final String CLASSICS = "http://classics.example.com:8000/stream";

    private AudioHost host;
    private Radio84223 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        host.serve(LINK, "[playlist]\nNumberOfEntries=1\nFile1=" + CLASSICS + "\n");
        AudioHost.playable(LIVE);
        AudioHost.playable(FILE);
        AudioHost.playable(CLASSICS);
        radio = (Radio84223) StartApp.open(StartApp.launch(), "Radio 84223");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsStationsAndPlaysTheFirst() {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Example Radio Classics",
                ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(android.R.id.text1)).getText());
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.currentTrackIndex);
        assertEquals("Example Radio Live", text(R.id.track_title));
    }
}
