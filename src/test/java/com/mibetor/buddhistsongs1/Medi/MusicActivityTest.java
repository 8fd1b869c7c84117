/*
 * Tests MusicActivity under Robolectric with every media source reported as 65 s long. Each test
 * builds a fresh activity after resetting its static state. It drives the activity through clicks,
 * the playlist round trip, dialog buttons and main-looper idling. It then checks the views, the
 * private player, background resource ids, and the shadow records of dialogs, toasts, wallpaper,
 * permissions and settings. The expected titles and texts come from the packaged assets and
 * strings, six tracks in all.
 */
package com.mibetor.buddhistsongs1.Medi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibetor.buddhistsongs1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

	/**
	 * At this length the total label reads "1:05", 30 s is 46 %, and bar position 80 seeks to
	 * 52,000 ms.
	 */
	private static final int DURATION = 65_000;

	private ActivityController<MusicActivity> controller;
	private MusicActivity activity;

	@Before
	public void launch() {
		// These static fields of MusicActivity can outlive a single test. Resetting them means
		// every test starts with no track chosen and 22 sp text, which the zoom test counts from.
		MusicActivity.currentSongIndex = -1;
		MusicActivity.textsize = 22;
		// Set before setup so every source the player opens reports 65 s; the 0 is the preparation
		// delay in ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		controller = Robolectric.buildActivity(MusicActivity.class).setup();
		activity = controller.get();
	}

	/** Carries the pending playlist request, taps row (or backs out when row is -1), hands the result back. */
	private void choose(int row) {
		// This removes the pending request, so each call needs a fresh request from the activity
		// (see the playlist click before choose(-1)).
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PlayListActivity.class.getName(), request.getComponent().getClassName());
		controller.pause().stop();
		PlayListActivity list = Robolectric.buildActivity(PlayListActivity.class, request).setup().get();
		ListView rows = list.getListView();
		if (row < 0) {
			// A back press sets no result, so the activity receives RESULT_CANCELED and a null
			// intent.
			list.onBackPressed();
		} else {
			rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		}
		assertTrue(list.isFinishing());
		controller.restart();
		// This follows restart and comes before resume, matching Android's delivery of
		// onActivityResult.
		shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		controller.resume();
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private MediaPlayer player() {
		// Reads the private field by name. Renaming it breaks the tests only when they run, not at
		// compile time.
		return ReflectionHelpers.getField(activity, "mMediaPlayer");
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// idle(0) runs work already posted to the main looper without advancing the clock.
		idle(0);
	}

	private int backgroundRes(int id) {
		// Gives the drawable resource the background was inflated from, so it can be compared with
		// R.drawable ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private void assertPlaying(int index, String title) {
		assertEquals(index, MusicActivity.currentSongIndex);
		assertEquals(title, text(R.id.chantsLabel));
		assertTrue(player().isPlaying());
	}

	/** Opens the options dialog and taps the button with that label. */
	private void menu(int label) {
		click(R.id.btnOptions);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// This assumes the layout's root is a ViewGroup whose direct children are all Buttons; any
		// other child fails the cast.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button button = (Button) buttons.getChildAt(i);
			// Buttons are matched by their shown text, so the lookup follows string changes.
			if (button.getText().toString().equals(activity.getString(label))) {
				button.performClick();
				idle(0);
				return;
			}
		}
		throw new AssertionError("no menu button " + activity.getString(label));
	}

	private void confirm(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle(0);
	}

	@Test
	public void launchShowsBannerSizedToScreenAndOpensPlaylist() {
		FrameLayout container = activity.findViewById(R.id.ad_view_container);
		assertEquals(1, container.getChildCount());
		View banner = container.getChildAt(0);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The 1 px tolerance covers the rounding when the stub turns dp × density into pixels.
		assertEquals(metrics.widthPixels, banner.getMeasuredWidth(), 1);
		assertTrue(banner.getMeasuredHeight() > 0);
		// peek leaves the request pending, unlike choose, so nothing is taken from it here.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(PlayListActivity.class.getName(), request.getComponent().getClassName());
		assertFalse(player().isPlaying());
	}

	@Test
	public void playlistListsTracksAndChoosingOnePlaysIt() {
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// A throwaway PlayListActivity is built just to read the rows. Since peek did not remove
		// the request, choose(2) can still take it.
		ListView rows = Robolectric.buildActivity(PlayListActivity.class, request).setup().get().getListView();
		assertEquals(6, rows.getCount());
		assertEquals("Namo Amitabha", rows.getItemAtPosition(0));
		assertEquals("Namo Yaoshi Liuliguang Rulai", rows.getItemAtPosition(5));

		choose(2);
		assertPlaying(2, "Namo Guanshiyin Pusa");
		assertEquals("Avalokitesvara Bodhisattva", text(R.id.subLabel));
		assertEquals("南無觀世音菩薩", text(R.id.mantrasText));
		assertEquals(R.drawable.img_guanyin, backgroundRes(R.id.thumb_scroll));
		assertEquals(R.drawable.btn_pause, backgroundRes(R.id.btnPlay));
	}

	@Test
	public void cancelledPlaylistChangesNothing() {
		choose(2);
		idle(5_000);
		click(R.id.btnPlaylist);
		// The position is read after the playlist click, so the check is only that a cancelled
		// choice neither seeks nor restarts the track.
		int position = player().getCurrentPosition();
		choose(-1);
		assertEquals(2, MusicActivity.currentSongIndex);
		assertEquals("Namo Guanshiyin Pusa", text(R.id.chantsLabel));
		assertEquals(position, player().getCurrentPosition());
	}

	@Test
	public void outOfRangeIndexPlaysFirstTrack() {
		// There are only six tracks, so index 9 is out of range and play falls back to track 0.
		MusicActivity.currentSongIndex = 9;
		activity.playSong(9);
		assertPlaying(0, "Namo Amitabha");
	}

	@Test
	public void playButtonPausesAndResumesWhereItWas() {
		choose(0);
		idle(2_000);
		click(R.id.btnPlay);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.btn_play, backgroundRes(R.id.btnPlay));
		// The position must stay frozen while paused, and then grow by about 1,000 ms once
		// resumed; 200 ms allows for update timing.
		int position = player().getCurrentPosition();
		idle(2_000);
		assertEquals(position, player().getCurrentPosition());
		click(R.id.btnPlay);
		assertPlaying(0, "Namo Amitabha");
		assertEquals(R.drawable.btn_pause, backgroundRes(R.id.btnPlay));
		idle(1_000);
		assertEquals(position + 1_000, player().getCurrentPosition(), 200);
	}

	@Test
	public void nextAndPreviousMoveOneTrackAndWrap() {
		choose(0);
		// From track 0, previous wraps to the last track (5), and next from 5 wraps back to 0.
		click(R.id.btnPrevious);
		assertPlaying(5, "Namo Yaoshi Liuliguang Rulai");
		click(R.id.btnNext);
		assertPlaying(0, "Namo Amitabha");
		click(R.id.btnNext);
		assertPlaying(1, "Om Mani Padme Hum");
		click(R.id.btnPrevious);
		assertPlaying(0, "Namo Amitabha");
	}

	@Test
	public void endOfTrackPlaysNextWrapsAndRepeats() {
		choose(4);
		// 50 ms past the end lets the completion fire: track 4 goes to 5, then 5 wraps to 0. With
		// repeat on, 0 plays again; with it off, play moves on to 1.
		idle(DURATION + 50);
		assertPlaying(5, "Namo Yaoshi Liuliguang Rulai");
		idle(DURATION + 50);
		assertPlaying(0, "Namo Amitabha");
		click(R.id.btnRepeat);
		assertEquals(R.drawable.img_btn_repeat, backgroundRes(R.id.btnRepeat));
		idle(DURATION + 50);
		assertPlaying(0, "Namo Amitabha");
		click(R.id.btnRepeat);
		assertEquals(R.drawable.img_btn_norepeat, backgroundRes(R.id.btnRepeat));
		idle(DURATION + 50);
		assertPlaying(1, "Om Mani Padme Hum");
	}

	@Test
	public void progressFollowsTrackAndSeekBarSeeks() {
		choose(1);
		idle(30_000);
		assertEquals("0:30", text(R.id.songCurrentDurationLabel));
		assertEquals("1:05", text(R.id.songTotalDurationLabel));
		SeekBar bar = activity.findViewById(R.id.songProgressBar);
		// 30,000 × 100 / 65,000 = 46, truncated.
		assertEquals(46, bar.getProgress());

		// The touch callbacks are called directly around setProgress so the seek runs as it would
		// for a drag.
		activity.onStartTrackingTouch(bar);
		bar.setProgress(80);
		activity.onStopTrackingTouch(bar);
		idle(0);
		// 80 × 65,000 / 100 = 52,000 ms. After 1.5 s more the position is 53,500, shown truncated
		// as "0:53".
		assertEquals(52_000, player().getCurrentPosition());
		idle(1_500);
		assertEquals("0:53", text(R.id.songCurrentDurationLabel));
	}

	@Test
	public void scriptButtonsShowCurrentTrackText() {
		choose(3);
		click(R.id.tog_simp);
		assertEquals("南无本师释迦牟尼佛", text(R.id.mantrasText));
		click(R.id.tog_pinyin);
		assertEquals("Nā mó běn shī shì jiā móu ní fó", text(R.id.mantrasText));
		click(R.id.tog_trad);
		assertEquals("南無本師釋迦牟尼佛", text(R.id.mantrasText));
	}

	@Test
	public void zoomChangesTextSizeByThree() {
		TextView text = activity.findViewById(R.id.mantrasText);
		// scaledDensity turns sp into the pixels getTextSize reports. 22 + 3 = 25, then two steps
		// down give 25 − 6 = 19.
		float sp = activity.getResources().getDisplayMetrics().scaledDensity;
		click(R.id.zoom_up);
		assertEquals(25 * sp, text.getTextSize(), 0.01);
		click(R.id.zoom_down);
		click(R.id.zoom_down);
		assertEquals(19 * sp, text.getTextSize(), 0.01);
	}

	@Test
	public void textToggleHidesAndShowsTextAndItsControls() {
		int[] controls = {R.id.mantrasText, R.id.tog_trad, R.id.tog_simp, R.id.tog_pinyin, R.id.zoom_up, R.id.zoom_down};
		click(R.id.tog_text);
		for (int id : controls) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		// While the text is hidden the toggle shows text_on, and text_off once it is shown again.
		assertEquals(R.drawable.text_on, backgroundRes(R.id.tog_text));
		click(R.id.tog_text);
		for (int id : controls) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(R.drawable.text_off, backgroundRes(R.id.tog_text));
	}

	@Test
	public void optionsMenuPausesResumesAndSelectsTrack() {
		choose(0);
		click(R.id.btnOptions);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(player().isPlaying());
		// Back cancels the dialog, which goes through CloseOptionsMenu and resumes the paused
		// track.
		dialog.onBackPressed();
		idle(0);
		assertFalse(dialog.isShowing());
		assertPlaying(0, "Namo Amitabha");

		menu(R.string.menu_resume);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertPlaying(0, "Namo Amitabha");

		menu(R.string.menu_track);
		// The track button closes the dialog and leaves a playlist request pending, which
		// choose(3) then takes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		choose(3);
		assertPlaying(3, "Namo Benshi Shijiamouni Fo");
	}

	@Test
	public void setAsWallpaperUsesTrackImageAtScreenSize() throws Exception {
		choose(2);
		menu(R.string.menu_wallpaper);
		confirm(DialogInterface.BUTTON_POSITIVE);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, wallpaper.getWidth());
		assertEquals(metrics.heightPixels, wallpaper.getHeight());
		// The centre pixel is compared with a fixed ARGB value, so the wallpaper is checked for
		// content as well as size.
		assertEquals(0xFF90CAF9, wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2));
		assertEquals("Wallpaper changed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneAsksForStoragePermissionWhenMissing() {
		choose(1);
		menu(R.string.menu_ringtone);
		// Without the permission, the first attempt requests WRITE_EXTERNAL_STORAGE with code 112.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		assertEquals(112, request.requestCode);

		// Once a rationale is due, the next attempt first shows the explanation, and its positive
		// button asks again.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		menu(R.string.menu_ringtone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.sdcard_permission_text), shadowOf(dialog).getMessage());
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(shadowOf(activity).getLastRequestedPermission());
	}

	private void setRingtone(int track) throws Exception {
		// The permission is granted up front, so the ringtone prompt appears instead of a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(track);
		menu(R.string.menu_ringtone);
		assertEquals(activity.getString(R.string.ask_ringtone_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm(DialogInterface.BUTTON_POSITIVE);
		// The path only works for single-digit tracks. The copy must equal music/medi_0N.ogg byte
		// for byte, which ties track N to that asset name.
		File copy = new File(Environment.getExternalStorageDirectory(), "Ringtones/Chant Player/rt_track0" + track + ".ogg");
		try (InputStream asset = activity.getAssets().open("music/medi_0" + track + ".ogg")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void ringtoneAsksToWriteSettingsWhenNotAllowed() throws Exception {
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// Denies this app the write-settings app op before the ringtone flow runs.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		setRingtone(3);
		assertEquals(activity.getString(R.string.write_settings_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The positive answer opens the system settings screen, and the ringtone setting stays
		// unset.
		assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
	}

	@Test
	public void ringtoneBecomesDefaultWhenSettingsWritable() throws Exception {
		setRingtone(4);
		String ringtone = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
		assertTrue(ringtone, ringtone.matches("content://media/\\w+/audio/media/\\d+"));
		assertEquals("Ringtone changed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateAndMoreAppsOpenStorePages() {
		menu(R.string.menu_rate);
		assertEquals("market://details?id=com.mibetor.buddhistsongs1", shadowOf(activity).getNextStartedActivity().getDataString());
		menu(R.string.menu_more);
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer"));
	}

	@Test
	public void exitAsksWithAppNameAndNoKeepsRunning() {
		menu(R.string.menu_exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit Chant Player?", shadowOf(dialog).getMessage());
		// The negative answer only closes the dialog; the activity keeps running.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void lifecycleStopsAndRestartsProgressAndReleasesPlayer() {
		choose(0);
		idle(3_000);
		controller.pause().stop();
		String shown = text(R.id.songCurrentDurationLabel);
		idle(5_000);
		// While stopped, the label does not change.
		assertEquals(shown, text(R.id.songCurrentDurationLabel));
		controller.restart().resume();
		idle(200);
		// 3 s played, 5 s while stopped and 0.2 s after resume make 8.2 s, shown as "0:08". So
		// playback went on while the label was frozen.
		assertEquals("0:08", text(R.id.songCurrentDurationLabel));
		MediaPlayer player = player();
		controller.pause().stop().destroy();
		// END is the state a MediaPlayer enters after release(), so destroy must release the
		// player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
