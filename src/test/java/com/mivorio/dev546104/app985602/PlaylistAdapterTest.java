/*
 * Checks how PlaylistAdapter binds the rows of a two-track playlist inside a real RecyclerView.
 * The state view of the current row follows the playlist's playerState, another row shows whether
 * its file is in the cache registered under audio_cache.dat, and a row tap hands its position to
 * the listener.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheCurrentTrackAsPlayingOrPausedOthersAsCachedAndHandOnTaps() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio544181", "Audio544181/list")
                .expand(new String[] {"a.ogg", "b.ogg"}, new String[] {"A", "B"},
                        new String[] {"first", "second"}, new String[] {"asset", "asset"})
                .build();
        List<Integer> taps = new ArrayList<>();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The tap listener records positions into taps; the menu callback does nothing.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add, (menu, position) -> { },
                playlist, R.layout.audio_list_row_audio544181);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);

        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setCached("a.ogg", true);
        cache.setCached("b.ogg", true);
        // The registration is static, so it stays in force until it is replaced, which happens
        // further down with null.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        playlist.playerState = AudioService.PlaybackState.Playing;
        // Each lookup lays the list out again, so changes made since the last lookup are bound
        // before the views are read.
        View state = layOut(list, 0).findViewById(R.id.state);
        assertEquals("A", ((TextView) layOut(list, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, state.getVisibility());
        // Activated marks the current row as playing; row 1 is not current and shows its cached
        // file as selected.
        assertTrue(state.isActivated());
        assertFalse(state.isSelected());
        assertTrue(layOut(list, 1).findViewById(R.id.state).isSelected());

        playlist.playerState = AudioService.PlaybackState.Paused;
        // The changed playerState reaches the rows only once they are bound again, which this
        // notification causes at the next layout.
        adapter.notifyDataSetChanged();
        state = layOut(list, 0).findViewById(R.id.state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertFalse(state.isActivated());

        AudioCacheService.registerCache("audio_cache.dat", null);
        playlist.playerState = AudioService.PlaybackState.Stopped;
        adapter.notifyDataSetChanged();
        // With no cache registered and playback stopped, the current row's state view is hidden
        // entirely.
        assertEquals(View.GONE, layOut(list, 0).findViewById(R.id.state).getVisibility());

        layOut(list, 1).performClick();
        assertEquals(1, (int) taps.get(0));
        // A position past the end gives null rather than throwing.
        assertNull(adapter.getItem(2));
    }

    /**
     * Measures the list at exactly 480 by 800 and lays it out, which creates and binds holders for
     * the visible rows; without a layout the holder lookup would return null.
     */
    private static View layOut(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
