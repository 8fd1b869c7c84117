/*
 * Builds the playlist rows by walking two asset folders in a fixed order and numbering every .ogg
 * file across both. A row's position is therefore the same global track index the player uses. The
 * tapped position goes back to the caller through setResult before the activity finishes.
 */
package com.mibetor.buddhistsongs1.Medi;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the tracks in MusicActivity's order (the .ogg assets of "tracks", then of "music"), each
 * under its title_NN string. A tap finishes with result 100 and the row's position as "songIndex";
 * back finishes without a result.
 */
public class PlayListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> titles = new ArrayList<String>();
		// The order of these folders matters. Numbering carries on from "tracks" into "music", so
		// swapping them would shift every title and every returned index.
		for (String folder : new String[] {"tracks", "music"}) {
			String[] files = null;
			try {
				files = getAssets().list(folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If a folder is missing or cannot be listed, it is skipped and adds no rows;
			// numbering still continues through the other folder.
			if (files == null) {
				continue;
			}
			for (String file : files) {
				// Only the exact suffixes ".ogg" and ".OGG" count. A file ending ".Ogg" gets no
				// row and uses no number.
				if (file.endsWith(".ogg") || file.endsWith(".OGG")) {
					// The number is titles.size() read before the add, so the first match uses
					// title_00 and the eleventh uses title_10. getIdentifier returns 0 for a
					// missing name, and getString(0) then throws Resources.NotFoundException.
					titles.add(getString(getResources().getIdentifier("title_" + String.format(Locale.getDefault(), "%02d", titles.size()), "string", getPackageName())));
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		result.putExtra("songIndex", position);
		// The code is 100, not RESULT_OK. A back press leaves RESULT_CANCELED, which lets the
		// caller tell a choice from a cancel.
		setResult(100, result);
		finish();
	}
}
