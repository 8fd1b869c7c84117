/*
 * Plays the .ogg assets of the "tracks" and then "music" asset folders as one playlist, shows each
 * track's chant text in traditional, simplified or pinyin form, and offers wallpaper, ringtone,
 * store and quit actions through an options menu. onCreate builds the list through initialize()
 * and the "music" scan, then opens PlayListActivity. The chosen index comes back in
 * onActivityResult and goes to playSong, which loads the player, the traditional text, the title
 * labels and the background image. The static currentSongIndex is the shared state read by the
 * text buttons, completion, next/previous and the wallpaper and ringtone actions. pauseApp and
 * resumeApp pair through bPaused, and mUpdateTimeTask reposts itself every 100 ms to refresh the
 * seek bar.
 */
package com.mibetor.buddhistsongs1.Medi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mibetor.buddhistsongs1.OptionsMenu;
import com.mibetor.buddhistsongs1.R;
import com.mibetor.buddhistsongs1.Utilities;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the completion and seek-bar listener interfaces so initialize() can register this
 * activity on both the player and the progress bar.
 */
public class MusicActivity extends Activity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	
	private static final String TAG = "MusicActivity";
	/**
	 * Set to false here and not assigned anywhere else in this class, so the toasts and logs it
	 * guards do not run.
	 */
	private boolean ENABLE_LOG = false;
	/**
	 * True only after pauseApp has stopped a track that was playing and before resumeApp has
	 * restarted it.
	 */
	private boolean bPaused = false;
	private boolean bRepeat = false;
	/**
	 * Set by the first playSong call; onResume starts the progress updates only once it is set, so
	 * the timer task runs only after a track has been loaded.
	 */
	private boolean bSongInited = false;
	/**
	 * False here and not assigned anywhere else in this class, so each updateIdolBG branch is
	 * skipped and playSong calls ChangeIdol directly.
	 */
	private boolean bUpdateIdol = false;
	
	final Context mContext = this;	
	/**
	 * True and not reassigned in this class; it gates the seek-bar listener, the seek handlers and
	 * the timer task.
	 */
	private boolean bShowProgressBar = true;
    private Handler mHandler = new Handler();
    private Utilities utils;

	/**
	 * Static, so the selection is shared by every instance in the process; it is -1 until a track
	 * is chosen, and playSong resets any out-of-range value to 0.
	 */
	public static int currentSongIndex = -1;
	private MediaPlayer mMediaPlayer;
	private ImageButton btnPlay;
	private ToggleButton btnRepeat;

	private TextView chantsLabel, subLabel, mantrasText;
	private SeekBar songProgressBar;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	ImageButton zoomUp, zoomDown, togSimp, togTrad, togPinyin;
	ToggleButton togT;
	private ScrollView oSplashBG;
		
	/**
	 * Text size in sp for the chant text, static so it carries across instances; the zoom buttons
	 * change it in steps of 3.
	 */
	public static int textsize = 22;
	
	public String appName;
	/**
	 * Each entry maps "songTitle" to the asset name without ".ogg" and "songPath" to its asset
	 * folder; entries from "tracks" come first, then those from "music", and the position in this
	 * list is the song index used everywhere else.
	 */
	private ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();

	/**
	 * Reused for both folder listings, and its entries are rewritten in place when the extension
	 * is removed.
	 */
	private String[] allFilesInAssets;

	/**
	 * Stays 0 in the shown code; confirmSetAsWallpaper maps 0 to splash image 5.
	 */
	private int nCurrentSplash = 0;
	private Handler mSplashHandler = new Handler();
	
	/**
	 * Folder name under external storage where confirmSetAsRingtone writes the ringtone copy; it
	 * is filled in initialize().
	 */
	public String ringtoneName;
	
	AdView adView;
	FrameLayout adContainerView;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		
        // The banner view is created in code and added to its container before loadBanner gives it
        // a size and starts the request.
        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainerView.addView(adView);
        loadBanner();
		
		// initialize() must run first: it creates mMediaPlayer and adds the "tracks" entries, and
		// the "music" scan below appends after them.
		initialize();


			oSplashBG = findViewById(R.id.thumb_scroll);
			zoomDown = findViewById(R.id.zoom_down);	
			zoomDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each press changes the size by 3; setTextSize(float) treats the value as sp.
					// Zooming out stops once the size is 10 sp or less, so the text stays readable.
					// The value is static, so it carries over to later instances in the same
					// process.
					if (textsize > 10)
						textsize = textsize-3;
					
					mantrasText.setTextSize(textsize);
					
				}
			});
			
			zoomUp = findViewById(R.id.zoom_up);	
			zoomUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// There is no bound check on zooming in: 22 becomes 25, then 28, and so on.
					textsize = textsize+3;
					
					mantrasText.setTextSize(textsize);

				}
			});
	
			togPinyin = findViewById(R.id.tog_pinyin);	
			// Replaces the chant text with the asset "pinyin/pinyinNN" for indices 0 to 5; any
			// other index, including -1 before a selection, leaves the text as it is.
			togPinyin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (currentSongIndex == 0){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("pinyin/pinyin00");
							// available() is taken as the asset size and one read() fills the
							// buffer; the bytes are decoded with the platform default charset, and
							// an IOException is printed and leaves the text unchanged.
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 1){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("pinyin/pinyin01");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 2){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("pinyin/pinyin02");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 3){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("pinyin/pinyin03");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 4){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("pinyin/pinyin04");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 5){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("pinyin/pinyin05");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
	
			togTrad = findViewById(R.id.tog_trad);	
			// Loads "traditional/tradNN" for indices 0 to 5, the same text playSong shows when a
			// track starts, so this returns to the default form.
			togTrad.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (currentSongIndex == 0){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("traditional/trad00");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 1){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("traditional/trad01");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 2){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("traditional/trad02");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 3){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("traditional/trad03");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 4){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("traditional/trad04");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 5){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("traditional/trad05");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});

			togSimp = findViewById(R.id.tog_simp);	
			// Loads "simplified/simpNN" for indices 0 to 5 in the same way; other indices keep the
			// current text.
			togSimp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (currentSongIndex == 0){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("simplified/simp00");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 1){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("simplified/simp01");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 2){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("simplified/simp02");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
					else if (currentSongIndex == 3){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("simplified/simp03");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 4){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("simplified/simp04");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (currentSongIndex == 5){
						AssetManager am = getAssets();
						try {
							InputStream is = am.open("simplified/simp05");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							String string = new String(buffer);
							mantrasText.setText(string);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
	
			
			togT = findViewById(R.id.tog_text);	
			// The checked state after the click picks the branch: checked hides the chant text and
			// all five text controls, unchecked shows them again, and the background drawable is
			// switched to match.
			togT.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (togT.isChecked()) {
						mantrasText.setVisibility(View.INVISIBLE);
						togT.setTextOff(null);
						
						togT.setBackgroundResource(R.drawable.text_on);
						
						// Hide the text controls
						
						togTrad.setVisibility(View.INVISIBLE);
						togPinyin.setVisibility(View.INVISIBLE);
						togSimp.setVisibility(View.INVISIBLE);
						zoomUp.setVisibility(View.INVISIBLE);
						zoomDown.setVisibility(View.INVISIBLE);	
					} else {
						mantrasText.setVisibility(View.VISIBLE);
						
						togT.setTextOn(null);
						
						togT.setBackgroundResource(R.drawable.text_off);
						
						// Show the text controls
						
						togTrad.setVisibility(View.VISIBLE);
						togPinyin.setVisibility(View.VISIBLE);
						togSimp.setVisibility(View.VISIBLE);
						zoomUp.setVisibility(View.VISIBLE);
						zoomDown.setVisibility(View.VISIBLE);	
					}
				}
			});
			
			// bUpdateIdol is false here, so this call is skipped.
			if (bUpdateIdol) {
				updateIdolBG();
			}
			// appName and the two buttons were already set in initialize(); these lines assign the
			// same values again.
			appName = getString(R.string.app_name);

			btnPlay = findViewById(R.id.btnPlay);
			btnRepeat = findViewById(R.id.btnRepeat);
			chantsLabel = findViewById(R.id.chantsLabel);
			subLabel = findViewById(R.id.subLabel);
			
			mantrasText = findViewById(R.id.mantrasText);
			mantrasText.setVisibility(View.VISIBLE);
			// setSelected(true) is what lets a TextView scroll as a marquee if the layout gives it
			// that ellipsize mode.
			mantrasText.setSelected(true);
			
			// bringToFront draws the chant text above its siblings in the same parent, and
			// invalidate asks for a redraw.
			mantrasText.bringToFront();
			mantrasText.invalidate();

			try {
				allFilesInAssets = this.getResources().getAssets().list("music"); //Specify sub-directory under Assets
			} catch (IOException e){
				e.printStackTrace();
			}
			
			// Entries from "music" are appended after the "tracks" entries added in initialize(),
			// so music indices start at the tracks count. Titles are stored without ".ogg", which
			// playSong adds back (an upper-case ".OGG" stays in the title and playSong adds
			// nothing), and songPath records which folder each entry came from.
			if (allFilesInAssets != null) {
				for(int i=0; i<allFilesInAssets.length; i++) {
					if (allFilesInAssets[i].endsWith(".ogg") || allFilesInAssets[i].endsWith(".OGG")) {
						allFilesInAssets[i] = allFilesInAssets[i].replace(".ogg" , "");  
						HashMap<String, String> song = new HashMap<String, String>();
						song.put("songTitle", allFilesInAssets[i]);
						song.put("songPath", "music");
						songsList.add(song);						
					}
				}
			}
				
			//initialize media player, releasing the one that initialize() made
			mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			
			// The completion listener belongs to the player object, so it has to be set again on
			// the new player; the seek-bar listener set in initialize() is on the bar and stays.
			mMediaPlayer.setOnCompletionListener(this);
			// The playlist opens at once. onActivityResult ignores this request code and checks
			// the result code 100 instead.
			openPlayListActivity(100);
	}

	/**
	 * Builds an ad request that marks one device as a test device, sizes the banner for the
	 * current width, then starts the load.
	 */
	private void loadBanner() {
        //Create AdRequest and load the ad
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        //Calculate the size of the ad based on device orientation and screen width
        AdSize adSize = getAdSize();
        //Set the adSize for the AdView
        adView.setAdSize(adSize);
        //Start loading the ad in the background
        adView.loadAd(adRequest);
    }

    //Determine the screen width to use for the ad width.
    //This method is used by loadBanner()
    private AdSize getAdSize() {
        //Determine the screen width (less decorations) to use for the ad width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density give dp, truncated: 1080 px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    	Log.d(TAG, "onStart");
    }
    
    @Override
    public void onStop() {
        super.onStop();
    	Log.d(TAG, "onStop");
    	// Removing the progress task while the screen is hidden stops the 100 ms chain; onResume
    	// posts it again once a song has been loaded.
    	mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    protected void onResume(){
    	super.onResume();
    	Log.d(TAG, "onResume");
    	
		// Restarts playback that pauseApp stopped, for example when the playlist or options menu
		// was opened.
		if (bPaused) {
			resumeApp();
		}	
	
		
    	if (bSongInited)
    		updateProgressBar();
    	
    }
    
    private void updateProgressBar() {
    	// Only the first update is posted here; mUpdateTimeTask posts each later one itself.
    	if(bShowProgressBar)
    		mHandler.postDelayed(mUpdateTimeTask, 100);        
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	Log.d(TAG, "onPause");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    		
    	// PlayListActivity is expected to finish with result code 100 and an int extra
    	// "songIndex". If it closes with any other code, nothing is chosen here and onResume
    	// restarts whatever pauseApp stopped.
    	if (resultCode==100) {
    		currentSongIndex = data.getExtras().getInt("songIndex");
    		playSong(currentSongIndex);
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
    
    	
    public void openPlayListActivity(int requestCode) {
    	// Pausing first keeps the track from playing under the list, and pauseApp records in
    	// bPaused whether it was playing so onResume can restart it.
    	pauseApp();
    	Intent intent = new Intent(getApplicationContext(),PlayListActivity.class);
		startActivityForResult(intent,requestCode);
    }
    
	/**
	 * Loads and starts the track at songIndex, then updates the chant text, background image,
	 * title labels and play button for it.
	 */
	public void playSong(int songIndex){
		try {
			// reset returns the player to its idle state so setDataSource can be called again,
			// whatever state the last track left it in.
			mMediaPlayer.reset();
			if (!bSongInited) {
				bSongInited = true;	
			}
			int nMaxIndex = songsList.size();
			// With 8 entries, an index of 8 or -1 falls back to 0, and the shared currentSongIndex
			// is corrected with it.
			if (songIndex < 0 || songIndex > (nMaxIndex - 1)) {
				Log.d(TAG, "Value of currentSongIndex in playSong = " + currentSongIndex);
				songIndex = 0;
				currentSongIndex = 0;
			}
			// Chant text exists for indices 0 to 5 only; for a higher index the text from the
			// previous track stays.
			if (songIndex == 0){
				AssetManager am = getAssets();
				InputStream is = am.open("traditional/trad00");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String string = new String(buffer);
				mantrasText.setText(string);
			}
			else if (songIndex == 1){
				AssetManager am = getAssets();
				InputStream is = am.open("traditional/trad01");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String string = new String(buffer);
				mantrasText.setText(string);
			}
			else if (songIndex == 2){
				AssetManager am = getAssets();
				InputStream is = am.open("traditional/trad02");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String string = new String(buffer);
				mantrasText.setText(string);
			}
			else if (songIndex == 3){
				AssetManager am = getAssets();
				InputStream is = am.open("traditional/trad03");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String string = new String(buffer);
				mantrasText.setText(string);
			}
			else if (songIndex == 4){
				AssetManager am = getAssets();
				InputStream is = am.open("traditional/trad04");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String string = new String(buffer);
				mantrasText.setText(string);
			}
			else if (songIndex == 5){
				AssetManager am = getAssets();
				InputStream is = am.open("traditional/trad05");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String string = new String(buffer);
				mantrasText.setText(string);
			}
			
			// Rebuilds the asset path from the stored folder and title: songPath "tracks" and
			// title "chant" give "tracks/chant.ogg"; a title that ends in ".OGG" is used as it is.
			// openFd needs the asset stored uncompressed in the package, and the start offset and
			// length select that asset inside it.
			String title = songsList.get(songIndex).get("songTitle");
			AssetFileDescriptor afd = getAssets().openFd(songsList.get(songIndex).get("songPath")+"/"+title + (title.endsWith(".OGG") ? "" : ".ogg"));
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The player no longer needs the caller's descriptor once setDataSource returns, so it
			// is closed before prepare.
			afd.close();
			// prepare blocks on the calling thread until the track can play.
			mMediaPlayer.prepare();
			
			mMediaPlayer.setVolume(1.0f, 1.0f);    
			mMediaPlayer.start();
			 
			// With bUpdateIdol false, the background follows the track on every call.
			if (!bUpdateIdol)
	 			ChangeIdol(); 
			
			// Resource names are built from the index with two digits: index 3 reads the strings
			// "title_03" and "sub_03".
			chantsLabel.setText(getResources().getString(getResourceId("title_"+String.format(Locale.getDefault(), "%02d", songIndex), "string", getPackageName())));
			chantsLabel.setSelected(true);
			
			subLabel.setText(getResources().getString(getResourceId("sub_"+String.format(Locale.getDefault(), "%02d", songIndex), "string", getPackageName())));
			subLabel.setSelected(true);

			btnPlay.setBackgroundResource(R.drawable.btn_pause);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * getIdentifier returns 0 when no resource matches; -1 comes back only if the lookup itself
	 * throws.
	 */
	public int getResourceId(String pVariableName, String pResourcename, String pPackageName)
	{
	    try {
	        return this.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
	    } catch (Exception e) {
	    	e.printStackTrace();
	        return -1;
	    }
	}
	
	/**
	 * Looks the image up in two steps: the string "img_NN" for the current index holds a name, and
	 * the drawable "img_" plus that name becomes the background; if string img_02 holds abc,
	 * drawable img_abc is used.
	 */
	public void ChangeIdol() {
		
		// The full "package:drawable/name" form is passed with null type and package, which
		// getIdentifier accepts.
		int resID=getResources().getIdentifier(getPackageName()+":drawable/img_"+getResources().getString(getResourceId("img_"+String.format(Locale.getDefault(), "%02d", currentSongIndex), "string", getPackageName())), null, null);
		
		oSplashBG.setBackgroundResource(resID);		
		
	}
	
	
	@Override
    public void onCompletion(MediaPlayer arg0) {
		Log.d(TAG, "Value of currentSongIndex before onCompletion = " + currentSongIndex);
    	int nMaxIndex = songsList.size();

		if(bRepeat){
			if (ENABLE_LOG) Toast.makeText(this, "Select Mantra", Toast.LENGTH_SHORT).show();
			playSong(currentSongIndex);
		} else if (currentSongIndex < (nMaxIndex - 1)){
            currentSongIndex = currentSongIndex + 1;
            playSong(currentSongIndex);
		} else {
            currentSongIndex = 0;
            playSong(currentSongIndex);
		}
    }
	

	@Override
	public void onDestroy() {
		// The player is released here and cannot be used again by this instance.
		mMediaPlayer.release();
		super.onDestroy();
	}
	
	public void onPlayPressed(View view) {
		
		// Toggles between pause and play and swaps the button image to show the action the next
		// press will take.
		if (mMediaPlayer.isPlaying()) {
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
				btnPlay.setBackgroundResource(R.drawable.btn_play);
				mSplashHandler.removeCallbacks(mUpdateIdolTask);
			}
		} else {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
				btnPlay.setBackgroundResource(R.drawable.btn_pause);
				if (bUpdateIdol) {
					updateIdolBG();
				}
			}
			
		}
	}
	
	public void onNextPressed(View view){
		
		// Advances one track and wraps to the first after the last, so with 6 entries index 5 goes
		// to 0.
		if(currentSongIndex < (songsList.size() - 1)){						
            currentSongIndex = currentSongIndex + 1;
			playSong(currentSongIndex);

		}else{
			// play first song
			currentSongIndex = 0;	
			playSong(currentSongIndex);
		}
		
	}
	
	public void onPreviousPressed(View view){
		// Goes back one track and wraps to the last, so index 0, or -1 before any selection, goes
		// to size - 1.
		if(currentSongIndex > 0){
            currentSongIndex = currentSongIndex - 1;
			playSong(currentSongIndex);

		}else{
			// play last song
			currentSongIndex = songsList.size()-1;
			playSong(currentSongIndex);
		}
		
	}
	
	/**
	 * Asks before changing the wallpaper; Yes sets it and closes the options menu, which also
	 * resumes playback, while No only dismisses the dialog.
	 */
	public void askSetAsWallpaper() {
		String title = getString(R.string.ask_wallpaper_title);
		String desc = getString(R.string.ask_wallpaper_desc);
		String posButton = getString(R.string.options_yes);			

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(desc)
		.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					confirmSetAsWallpaper();
					CloseOptionsMenu();
				}
			})
		.setNegativeButton(getString(R.string.options_no), null)
		.show();
	}
	
	public void menuTrackSelection(View v) {
		if (ENABLE_LOG) {
			Log.d(TAG, "menuTrackSelection");
			Toast.makeText(this, "Select Track", Toast.LENGTH_SHORT).show();
		}
		// openPlayListActivity pauses through pauseApp, and resumeApp is called right after the
		// list is launched.
		openPlayListActivity(100);
		closeOptionsDialog();
		resumeApp();
	}
	
	/**
	 * Picks the same image the screen shows and sets it as the system wallpaper, scaled to the
	 * display size in pixels.
	 */
	public void confirmSetAsWallpaper() {
		String msg = getString(R.string.wallpaper_changed);		
		
		int resID = 0;
        if(bUpdateIdol) {            
            // With bUpdateIdol set, a splash image is used instead: nCurrentSplash 3 gives
            // img_splash03, and 0 gives img_splash05.
            resID = getResources().getIdentifier(
	            this.getPackageName()+
	      		      ":drawable/img_splash0" + 
	      		      ((nCurrentSplash == 0) ? 5 : nCurrentSplash), null, null);   
        } else {
	        // Same two-step lookup as ChangeIdol, through the string img_NN for the current index.
	        resID=getResources().getIdentifier(
	        		this.getPackageName()+":drawable/img_"+
	        getResources().getString(getResourceId(
	        		"img_"+String.format(Locale.getDefault(), "%02d", currentSongIndex), "string", this.getPackageName())), 
	        		null, null);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		Bitmap bitMap = BitmapFactory.decodeResource(getResources(), resID);		
		// The image is stretched to exactly the screen width and height, e.g. 1080 x 1920, without
		// keeping its aspect ratio; filtering smooths the result.
		Bitmap resized = Bitmap.createScaledBitmap(bitMap, width, height, true);

		WallpaperManager oWallPManager = WallpaperManager.getInstance(this);
		// A step of 1.0 on both axes describes a wallpaper of a single screen with no pages to
		// scroll through.
		oWallPManager.setWallpaperOffsetSteps(1.0f, 1.0f);
		oWallPManager.suggestDesiredDimensions(width, height);
		
		try {
			oWallPManager.setBitmap(resized);
			// The confirmation toast is shown only when setBitmap returns without an IOException.
			displayText(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public void menuRateMyAppPressed(View v) {
		if (ENABLE_LOG) {
			Log.d(TAG, "menuRateMyAppPressed");
			Toast.makeText(this, "Rate My App Pressed", Toast.LENGTH_SHORT).show();
		}
		// The market: URI asks the app store to open this package's listing.
		final Uri uri = Uri.parse("market://details?id=" + getPackageName());
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		closeOptionsDialog();
		
	}
	
	public void menuSetAsWallpaperPressed(View v) {
		if (ENABLE_LOG) {	
			Log.d(TAG, "menuSetAsWallpaperPressed nCurrentSplash = " + nCurrentSplash);
			Toast.makeText(this, "Set As Wallpaper Pressed", Toast.LENGTH_SHORT).show();
		}
		askSetAsWallpaper();		
	}
	
	public void menuMoreGamesPressed(View v) {
		if (ENABLE_LOG) {
			Log.d(TAG, "menuMoreGamesPressed");
			Toast.makeText(this, "More Games Pressed", Toast.LENGTH_SHORT).show();
		}
		
		// Opens a developer page in the store through whichever app handles the web link.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")));
		closeOptionsDialog();

	}
	
	public void menuResumePressed(View v) {	
		if (ENABLE_LOG) {
			Log.d(TAG, "menuResumePressed");
			Toast.makeText(this, "Resume Pressed", Toast.LENGTH_SHORT).show();
		}
		// Starts the player directly, then runs onResume's logic by hand, which resumes through
		// resumeApp if bPaused is set and posts the progress task.
		mMediaPlayer.start();
		onResume();
		CloseOptionsMenu();
	}
	
	public void menuExitPressed(View v) {	
		if (ENABLE_LOG) {
			Log.d(TAG, "menuExitPressed");
			Toast.makeText(this, "Exit Pressed", Toast.LENGTH_SHORT).show();
		}
		confirmQuitApplication();
	}
	
	/**
	 * The options dialog is held by OptionsMenu, so closing it goes through that class's static
	 * method.
	 */
	public void closeOptionsDialog() {
		OptionsMenu.closeDialog();
	}
	
	public void pauseApp() {
		// Skipped when bPaused is already set. bPaused records whether a track was playing, so
		// resumeApp restarts only what this paused.
		if(!bPaused){
			if (mMediaPlayer != null) {
				// isPlaying is read before pausing, so a track the user had already paused leaves
				// bPaused false and resumeApp will not start it.
				bPaused = mMediaPlayer.isPlaying();
				mMediaPlayer.pause();
				mSplashHandler.removeCallbacks(mUpdateIdolTask);
			}		
		}
	}
	
	public void resumeApp() {
		// Does nothing unless pauseApp stopped a playing track; clearing bPaused makes a second
		// call a no-op.
		if(bPaused) {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
				btnPlay.setBackgroundResource(R.drawable.btn_pause);
				bPaused = false;
				updateIdolBG();
			}
		}
	}

	/**
	 * Shows a long toast centred on screen.
	 */
	public void displayText(String pStr) {
		Toast toast = Toast.makeText(this, pStr, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public void confirmQuitApplication() {
		String title = getString(R.string.confirm_quit_title);
		// The confirm_quit_desc string takes the app name as its format argument.
		String desc = String.format(getString(R.string.confirm_quit_desc), appName);
		String posButton = getString(R.string.options_yes);	
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(title)
		.setMessage(desc)
		.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					// Yes moves the task to the back and then ends the process; No only closes the
					// dialog.
					moveTaskToBack(true);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);					
				}
			})
		.setNegativeButton(getString(R.string.options_no), null)
		.show();		
	}

	public void onOptionsPressed(View v) {
		DisplayOptionsMenu();
	}
	
	public void DisplayOptionsMenu() {
		// The menu opens first, then playback pauses; closing it through CloseOptionsMenu resumes
		// it.
		OptionsMenu.launchOptionsMenu(mContext);
		pauseApp();
	}
	
	public void CloseOptionsMenu() {
		closeOptionsDialog();
		resumeApp();
	}
	
	public void onPlaylistPressed(View v) {
		openPlayListActivity(100);
	}
	
    /**
     * Runs once from onCreate before the text controls are wired: it finds the player views, adds
     * the "tracks" entries to songsList, creates the player and Utilities, and registers the
     * listeners.
     */
    protected void initialize() {  
        if (bUpdateIdol) {
            updateIdolBG();
        }
    	
        ringtoneName = getString(R.string.rt_name);
        appName = getString(R.string.app_name);
		      
      	btnPlay = findViewById(R.id.btnPlay);
        btnRepeat = findViewById(R.id.btnRepeat);
        songProgressBar = findViewById(R.id.songProgressBar);
        songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
        
      	// bShowProgressBar is true, so this block is skipped and the progress views keep the
      	// visibility set in the layout.
      	if (!bShowProgressBar) {
      		songProgressBar.setVisibility(View.VISIBLE);
      		songCurrentDurationLabel.setVisibility(View.VISIBLE);
      		songTotalDurationLabel.setVisibility(View.VISIBLE);
      	}
              
	    try {
	    	allFilesInAssets = this.getResources().getAssets().list("tracks"); //Specify sub-directory under Assets
		} catch (IOException e){
			e.printStackTrace();
		}
		
		if (allFilesInAssets != null) {
			for(int i=0; i<allFilesInAssets.length; i++) {
				if (allFilesInAssets[i].endsWith(".ogg") || allFilesInAssets[i].endsWith(".OGG")) {
					// Only a lower-case ".ogg" is removed; a name ending in ".OGG" keeps it, and
					// playSong then adds no extension.
					allFilesInAssets[i] = allFilesInAssets[i].replace(".ogg" , "");  
					HashMap<String, String> song = new HashMap<String, String>();
					song.put("songTitle", allFilesInAssets[i]);
					song.put("songPath", "tracks");
					songsList.add(song);						
				}
			}
		}	
				
		//initialize media player
		mMediaPlayer = new MediaPlayer();
		// Utilities does the time and progress conversions for the timer task and for seeking.
		utils = new Utilities();
		
		if (bShowProgressBar)
			songProgressBar.setOnSeekBarChangeListener(this);
		mMediaPlayer.setOnCompletionListener(this);
    }

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	/**
	 * Nothing happens while the thumb moves; the new position is applied only when the touch ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the timer task while the user drags, so it does not move the thumb under the
		// finger.
		if (bShowProgressBar)
			mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts the bar position to a millisecond offset in the current track with Utilities,
		// seeks there, then restarts the 100 ms update chain.
		if (bShowProgressBar) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			int totalDuration = mMediaPlayer.getDuration();
			int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
			mMediaPlayer.seekTo(currentPosition);
			updateProgressBar();
		}
	}

	public void onRepeatPressed(View view) {
		// The toggle's checked state sets bRepeat, which onCompletion reads, and swaps the button
		// image to match.
		if (btnRepeat.isChecked()) {
			bRepeat = true;			
			btnRepeat.setBackgroundResource(R.drawable.img_btn_repeat);
		} else {
			bRepeat = false;			
			btnRepeat.setBackgroundResource(R.drawable.img_btn_norepeat);
		}
	}
	
	public void menuSetAsRingTonePressed(View view) {
		// Below API 23 (M), permissions are granted at install time, so no runtime check is made.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			askSetAsRingtone();
		} else { 
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {			
			    askExternalStoragePermission();
			} else {
				askSetAsRingtone();
			}
		}
	}

	protected void askExternalStoragePermission() {
	    Log.i(TAG,"WRITE_EXTERNAL_STORAGE denied");
	    // The explanation dialog appears only when the system reports that one should be shown;
	    // otherwise the permission is requested at once.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    	AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
	        alertBox.setMessage(getString(R.string.sdcard_permission_text))
	        	.setTitle(getString(R.string.permission_required));
	    
	        alertBox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
		    		Log.i(TAG,"Clicked");
		    		makeRequest();
	            }
	        });

	        AlertDialog dialog = alertBox.create();
	        dialog.show();
         }else{
        	 makeRequest();
	    } 
	}
		
	protected void makeRequest() {
	    // Request code 112 identifies this request in the permission result callback.
	    ActivityCompat.requestPermissions(this,
	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
	}

	/**
	 * Asks before changing the ringtone; Yes goes on to confirmSetAsRingtone, No only closes the
	 * dialog.
	 */
	public void askSetAsRingtone() {
		String title = getString(R.string.ask_ringtone_title);
		String desc = getString(R.string.ask_ringtone_desc);
		String posButton = getString(R.string.options_yes);	
		String negButton = getString(R.string.options_no);		
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(title)
		.setMessage(desc)
		.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					confirmSetAsRingtone();
		     	}
		    })
		    .setNegativeButton(negButton, null)
		    .show();	
	}

	/**
	 * Copies the current track's asset to external storage, registers the copy in MediaStore as a
	 * ringtone and makes it the default when this app may write system settings; each failure
	 * shows the ringtone_fail toast.
	 */
	public void confirmSetAsRingtone() {
		Uri newUri = null;		
		ContentResolver oResolver = null;
		InputStream inputStream = null;
		String msg = getString(R.string.ringtone_fail);

		try {
		    // The asset name comes from the index alone, not from songsList: index 4 opens
		    // music/medi_04.ogg, and the copy is named rt_track04.ogg.
		    inputStream = getAssets().open("music/medi_"+String.format("%02d", currentSongIndex)+".ogg");  
		    int size = inputStream.available();
		    byte[] buffer = new byte[size];
		    inputStream.read(buffer);
		    inputStream.close();
	
		    String path = Environment.getExternalStorageDirectory().getAbsolutePath()+
		    		"/"+ringtoneName+"/"+appName+"/";
		    String filename = "rt_track" + String.format("%02d", currentSongIndex) + ".ogg";
		    FileOutputStream stream;

		    if (!new File(path).exists()) {
		    	new File(path).mkdirs();
		    }
		    
		    try {
		        stream = new FileOutputStream(path + filename);
		        stream.write(buffer);
		        stream.flush();
		        stream.close();
	
		        File k = new File(path, filename);
		        String  newPath = k.getAbsolutePath();
	
		        ContentValues values = new ContentValues();
		        // DATA stores the file's path; the delete below matches on this same column.
		        values.put(MediaStore.MediaColumns.DATA,newPath );

		        values.put(MediaStore.MediaColumns.TITLE, k.getName());
		        values.put(MediaStore.MediaColumns.SIZE, k.length());
		        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		        values.put(MediaStore.Audio.Media.ARTIST, "artist");
		        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		        values.put(MediaStore.Audio.Media.IS_ALARM, false);
		        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		        //Insert it into the database
		        oResolver = this.getContentResolver();
		        // getContentUriForPath picks the internal or external audio table from the file's
		        // path.
		        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newPath);

		        // Any row already registered for this path is deleted before the insert, so
		        // choosing the same track twice leaves one row.
		        oResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{newPath});
		        newUri = oResolver.insert(uri, values);
		        // From API 23, changing the default ringtone needs the write-settings permission
		        // granted on a system screen; this branch only opens that screen for this package,
		        // and the ringtone is not set on this pass.
		        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.System.canWrite(this))) {
		        	AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		        	alertBox.setMessage(getString(R.string.write_settings_desc))
		        		.setTitle(getString(R.string.write_settings_title));
		            
		            alertBox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
				    		Log.i(TAG,"Clicked");
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
							closeOptionsDialog();
			            }
		            });
		            
		            AlertDialog dialog = alertBox.create();
		            dialog.show();
		        } else {
		        	try {
		        		// Any Throwable from setting the ringtone is caught and shown as the
		        		// failure toast, and the options menu is closed either way.
		        		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
		        		if (newUri != null) {
		        			Settings.System.putString(oResolver, Settings.System.RINGTONE, newUri.toString());
		        		} 
		        		
		        		displayText(getString(R.string.ringtone_changed));
		        		CloseOptionsMenu();
		        	} catch(Throwable e) {
		        		Log.d(TAG, "Error : " + e);
		        		displayText(msg);
		        		CloseOptionsMenu();
		        	}
		        }

		    } catch (FileNotFoundException e) {
		        Log.d(TAG, "FileNotFoundException : " + e);
		        displayText(msg);
		    } catch(IOException e) {
		    	Log.d(TAG, "IOException : " + e);
		        displayText(msg);
		    }

	    } catch (IOException e1) {
	        Log.d(TAG, "IOException : " + e1);
	        displayText(msg);
	    }		
	}

	public void updateIdolBG() {
		
	}
	
	private Runnable mUpdateIdolTask = new Runnable() {
        public void run() {
        	if (bUpdateIdol) {
        		ChangeIdol();
        	}
        }
	};
	
	/**
	 * Reads the player's duration and position, shows both as times, sets the bar from their ratio
	 * through Utilities, then posts itself again after 100 ms; the chain ends only when the task
	 * is removed from mHandler, as in onStop and while the thumb is dragged.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		   public void run() {
			  if(bShowProgressBar) {
				  long totalDuration = mMediaPlayer.getDuration();
				  long currentDuration = mMediaPlayer.getCurrentPosition();
	 
				  // Displaying Total Duration time
				  songTotalDurationLabel.setText(utils.milliSecondsToTimer(totalDuration));
				  // Displaying time completed playing
				  songCurrentDurationLabel.setText(utils.milliSecondsToTimer(currentDuration));
	 
				  // Updating progress bar
				  int progress = utils.getProgressPercentage(currentDuration, totalDuration);
				  songProgressBar.setProgress(progress);
	 
				  // Run again after 100 milliseconds
				  mHandler.postDelayed(this, 100);
			  }
		   }
	};	
}
