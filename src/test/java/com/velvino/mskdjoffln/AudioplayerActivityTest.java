/*
 * Tests the main player screen under Robolectric: the first list of tracks from the resources, tap
 * to play with continuation to the next track, the track info dialog, the download intent, the
 * settings screen and the column grid. Setup waits until every row has a view holder, so each test
 * can reach any row directly. Service starts are read from the application's recorded starts, and
 * a test starts a service by hand only when it needs that service to run.
 */
package com.velvino.mskdjoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * No broadcast actions are recorded, because these tests check views, dialogs and started
     * intents.
     */
    private final AppDriver driver = new AppDriver();
    private String[] files;
    private AudioplayerActivity screen;
    private RecyclerView list;

    @Before
    public void startScreen() {
        files = driver.app.getResources().getStringArray(R.array.track_files);
        screen = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        list = screen.findViewById(R.id.track_list);
        // Every row must be laid out, because row needs a view holder for its position.
        assertTrue(driver.runUntil(() -> list.getAdapter().getItemCount() == files.length
                && list.findViewHolderForAdapterPosition(files.length - 1) != null));
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void chooseAction(int position, int action) {
        // A long click opens the action dialog, and the item index picks the action: 0 shows info
        // and 1 downloads in these tests.
        row(position).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
    }

    /** The next service start with this action that the app asked for, or null. */
    private Intent started(String action) {
        // Consumes starts until it finds a match, so earlier starts with other actions are gone
        // for later calls.
        for (Intent intent; (intent = shadowOf(driver.app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private String infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // Null when the dialog is closed or has no plain message view.
        return dialog.isShowing() && message != null ? message.getText().toString() : null;
    }

    @Test
    public void firstStartListsTheExampleTracks() {
        String[] titles = driver.app.getResources().getStringArray(R.array.track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
            // On a first start nothing is cached, so every row shows the not-downloaded text.
            assertEquals(screen.getString(R.string.not_downloaded),
                    ((TextView) row(i).findViewById(android.R.id.text2)).getText().toString());
        }
    }

    @Test
    public void tapPlaysTheTrackAndThenTheNextOrSaysItsFileIsMissing() {
        for (int i = 0; i < 2; i++) {
            // Only the first two files get media info; the third file is expected not to exist on
            // disk.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        row(0).performClick();
        Intent play = started(AudioService.ACTION_PLAY);
        assertEquals(files[0], play.getStringExtra(AudioService.EXTRA_PATH));
        // On this first start the playlist was expanded from the resources, not loaded.
        driver.start(play);
        AudioService service = driver.service(AudioService.class);
        // Waits until the service has created its player and started playing.
        assertTrue(driver.runUntil(() -> service.player != null && service.player.isPlaying()));
        // Moves the looper clock past the 1000 ms track length, so completion moves playback on to
        // the second file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(files[1], service.path);

        row(2).performClick();
        // The toast text is the message ResultLoader sends for a local path that does not exist.
        assertNull(started(AudioService.ACTION_PLAY));
        assertEquals(screen.getString(R.string.file_not_found, files[2]), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheFileTagsOrTitleAndPathOrAnError() throws Exception {
        AudioCacheService cache = driver.service(AudioCacheService.class);
        String cached = cache.getCachedPath(files[0]);
        // An empty file at the cached path is enough for the cached copy to count as present.
        new File(cached).getParentFile().mkdirs();
        new File(cached).createNewFile();
        cache.markDownloaded(files[0], true);
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Walkers");
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        chooseAction(0, 0);
        // The tags from the cached copy come first, one per line, followed by the track's path.
        assertTrue(driver.runUntil(() -> ("The Walkers\nMornings\n2019\n" + files[0]).equals(infoShown())));
        assertTrue(screen.trackInfoShown);
        ShadowDialog.getLatestDialog().dismiss();

        chooseAction(1, 0);
        // With no tags, only the path is shown, while the screen keeps the track's title from the
        // playlist.
        assertTrue(driver.runUntil(() -> files[1].equals(infoShown())));
        assertEquals("Evening Rain", screen.trackTitle);
        ShadowDialog.getLatestDialog().dismiss();

        // Reading metadata now throws, and the screen reports that with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached), new IllegalArgumentException());
        chooseAction(0, 0);
        assertTrue(driver.runUntil(() -> screen.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void downloadSendsTheAutoplaySetting() {
        // commit, not apply, so the value is stored before the download is chosen.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putBoolean("autoplay", true).commit();
        chooseAction(1, 1);
        Intent download = started("com.velvino.mskdjoffln.AudioCache.action.DOWNLOAD");
        assertEquals(files[1], download.getStringExtra("com.velvino.mskdjoffln.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.velvino.mskdjoffln.extra.AUTOPLAY", false));
        assertTrue(download.hasExtra("com.velvino.mskdjoffln.extra.AUTOPLAY_INTENT"));
    }

    @Test
    public void settingsTitleMayWrap() {
        // Menu item 0 opens the settings screen.
        shadowOf(screen).clickMenuItem(0);
        Intent settings = shadowOf(driver.app).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        RecyclerView preferences = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .getFragments().get(0)).getListView();
        assertTrue(driver.runUntil(() -> preferences.findViewHolderForAdapterPosition(0) != null));
        TextView title = preferences.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.autoplay_title), title.getText().toString());
        // More than one line is allowed, so a long title is not cut off.
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void columnsFollowTheWidth() {
        RecyclerView grid = new RecyclerView(screen);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(screen, 2);
        grid.setLayoutManager(layout);
        int screenWidth = ScreenUtils.getScreenWidth(screen);
        ((ViewGroup) list.getParent()).addView(grid, new FrameLayout.LayoutParams(screenWidth * 2, 100));
        assertTrue(driver.runUntil(() -> layout.getSpanCount() == 4));
    }

    @Test
    public void listLetsGoOfItsAdapterWhenDetached() {
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent clears its adapter.
        assertNull(list.getAdapter());
    }
}
