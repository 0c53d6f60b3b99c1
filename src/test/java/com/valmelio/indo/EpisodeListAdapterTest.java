/*
 * Builds a three-episode playlist and a CacheSnapshot faked with a dynamic proxy, and binds them
 * through EpisodeListAdapter into a RecyclerView laid out by hand. It then reads back each row's
 * title, date or duration, cache status and now-playing marker. A click and a long press check
 * that the adapter passes row positions to the two callbacks.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.valmelio.indo.CacheItem.CacheState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListAdapterTest {

	@Test
	public void rowsShowTheirItemAndCacheStateAndReportTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist();
		for (int i = 0; i < 3; i++) {
			AudioItem item = new AudioItem();
			item.uri = "http://podcasts.test/episode" + i + ".mp3";
			item.title = "Episode " + i;
			// 125 s shows as "02:05" on rows without a publication date.
			item.duration = 125;
			playlist.items.add(item);
		}
		playlist.items.get(0).pubDate = "Mon, 01 Jan 2024";
		// Index 2 is current, so only its row shows the now-playing marker.
		playlist.setCurrentIndex(2);
		// episode 1 is downloaded, episode 2 was played to 1:05
		CacheSnapshot cache = (CacheSnapshot) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CacheSnapshot.class}, (proxy, method, args) -> {
					// The proxy answers by uri: only episode1 is downloaded, only episode2 has
					// progress (65000 ms, shown as "Played to 01:05"), and -1 means none; any
					// other method call throws.
					boolean downloaded = ((String) args[0]).contains("episode1");
					switch (method.getName()) {
						case "getStatus": return downloaded ? CacheState.DOWNLOADED : CacheState.NONE;
						case "isDownloaded": return downloaded;
						case "getProgress": return ((String) args[0]).contains("episode2") ? 65000 : -1;
						default: throw new UnsupportedOperationException(method.getName());
					}
				});
		List<Integer> taps = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		// taps::add records tapped positions; the menu callback records the long-pressed position
		// and adds one item to the menu.
		EpisodeListAdapter adapter = new EpisodeListAdapter(activity, taps::add,
				(ContextMenu menu, int position) -> {
					menus.add(position);
					menu.add(0, position, 0, "Track info");
				}, playlist, cache, R.layout.podcast_list_row_podcast16823);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		// 800 px of height fits all three rows, which the child count check needs.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(3, list.getChildCount());
		String[][] shown = {
				{"Episode 0", "Mon, 01 Jan 2024", ""},
				{"Episode 1", "02:05", "Downloaded"},
				{"Episode 2", "02:05", "Played to 01:05"}};
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(shown[i][0], text(row, R.id.row_title));
			assertEquals(shown[i][1], text(row, R.id.row_date));
			assertEquals(shown[i][2], text(row, R.id.row_status));
			// Other rows keep the marker INVISIBLE, not GONE, so it still takes its space in the
			// row.
			assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.row_now_playing).getVisibility());
		}

		list.getChildAt(2).performClick();
		assertEquals(List.of(2), taps);
		// performLongClick returns true only when the press was handled.
		assertTrue(list.getChildAt(1).performLongClick());
		assertEquals(List.of(1), menus);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
