/*
 * Replays the real launch flow by hand under Robolectric. It resolves the launcher from the
 * manifest and sets it up, then takes the playlist request the launcher started for a result. It
 * stops the player, runs PlayListActivity on that request and taps a row. It then restarts the
 * player and hands back the result in Android's order before letting the main looper run. Output
 * is printed and saved as screenshots; nothing is asserted.
 */
package com.mibetor.buddhistsongs1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetor.buddhistsongs1.Medi.PlayListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (not part of the test run):
 * mvn -q test -Dtest=AppStart -Dtrack=2
 * It launches the manifest's launcher activity, taps the chosen playlist row, hands the result
 * back, prints what each screen shows and saves screenshots under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// A value that is not a number throws NumberFormatException. A row past the list's end
		// fails at getView below.
		int track = Integer.parseInt(System.getProperty("track", "0"));
		// Robolectric decodes no audio: it is told the placeholder tones' length, 1.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1_500, 0));
		// Returns null when the manifest declares no launcher activity, which would fail at the
		// next line.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> player = Robolectric.buildActivity(launcher, launch).setup();
		Activity music = player.get();

		// This takes the pending request and removes it. It is null if the launcher started
		// nothing for a result during setup.
		Intent request = shadowOf(music).getNextStartedActivityForResult().intent;
		// Pausing and stopping the launcher mirrors it being covered by the playlist screen.
		player.pause().stop();
		ActivityController<PlayListActivity> list = Robolectric.buildActivity(PlayListActivity.class, request).setup();
		ListView rows = list.get().getListView();
		System.out.println("Playlist:");
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + i + ": " + rows.getItemAtPosition(i));
		}
		save(list.get(), "playlist");
		System.out.println("Tapping row " + track);
		// Builds a real row view so the list's click listener sees an actual view; both position
		// and id are the row number.
		rows.performItemClick(rows.getAdapter().getView(track, null, rows), track, track);

		// Restart, then the result, then resume: the same order in which Android calls
		// onActivityResult before onResume.
		player.restart();
		// For a back press this passes RESULT_CANCELED and a null intent.
		shadowOf(music).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		player.resume();
		// Moves the main looper's clock on 1 s, running the player's posted updates; that is less
		// than the 1,500 ms length given above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
		System.out.println("Player:");
		for (String name : new String[] {"chantsLabel", "subLabel", "mantrasText", "songCurrentDurationLabel", "songTotalDurationLabel"}) {
			// The views are found by name. An unknown name gives id 0, findViewById finds nothing,
			// and getText then throws.
			TextView view = music.findViewById(music.getResources().getIdentifier(name, "id", music.getPackageName()));
			System.out.println("  " + name + ": " + view.getText().toString().trim());
		}
		save(music, "player");
	}

	private static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException for a zero width or height, so the window
		// must already be laid out, which setup() does.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, normally the project root under Maven.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless; Bitmap.compress ignores the quality argument for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file.getAbsolutePath());
	}
}
