/*
 * Shows the songs of one album and marks the one the music service is playing. onCreate picks the
 * album index, sets up the list and the ads, and starts a background task that filters the bundled
 * musicList.json down to that album; onPostExecute then builds the adapter. onStart binds to
 * MusicPlayerService only if it is already running, and the service reports track changes through
 * onChangeTrack until onStop clears the callback and unbinds. Tapping a row saves the index and
 * album id to preferences, replaces the shared Util.songsList and opens PlayerActivity.
 */
package org.lansara.kangwul;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ServiceConnection, so the same object is passed to both bindService and
 * unbindService, and as the service's ListCallBack for track changes.
 */
public class SongListActivity extends AppCompatActivity implements  ServiceConnection , MusicPlayerService.ListCallBack {

    RecyclerView songRecyclerView;
    SongListAdapter adapter;
    Dialog dialog;
    Dialog appVersionDialog;
    /**
     * Zero-based album index, used both as an index into Util.albumsList and, plus one, to match
     * the album numbers in the JSON file.
     */
    private int albumid;
    private MusicPlayerService musicPlayerService;
    /**
     * True only while a bind made in onStart has not yet been undone.
     */
    private boolean bound;
    private AdView mAdview;
    private InterstitialAd interstitialAd;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // The custom layout replaces the standard title, which is why the title display is
        // switched off below.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);

        setContentView(R.layout.activity_songlist);

        // An album id passed in the intent wins; without extras the album saved by the last row
        // tap is reused, or 0 if none was ever saved.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            albumid = getIntent().getExtras().getInt("albumid");
        } else {
            albumid = Util.getAlbumID(this);
        }
        // The title is set only when the album list has been filled, and albumid must then be a
        // valid index into it.
        if (Util.albumsList.size() != 0) {

            getSupportActionBar().setTitle(Util.albumsList.get(albumid).getTitle());
        }
        songRecyclerView = findViewById(R.id.albumList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        songRecyclerView.setLayoutManager(layoutManager);

        // The adapter stays null until this task finishes, so the service callbacks check it
        // before marking a row.
        new LoadSongAsync().execute();

        // The interstitial is requested now so it may have loaded by the time a row is tapped; the
        // click handler shows it only if it has.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.Interstitial_ADS_ADMOB));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        mAdview = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdview.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("track" , "onStart");
        // BIND_AUTO_CREATE would start the service if it were not running, so this check means the
        // list screen never starts playback by itself.
        if (isMyServiceRunning(MusicPlayerService.class)) {
            Intent intent = new Intent(this, MusicPlayerService.class);
            bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("track" , "onStop");
        // bound is true from the bind until onStop or onServiceDisconnected, so a bind whose
        // connection has not arrived yet is undone too, and unbindService runs at most once per bind.
        if (bound) {
            if (musicPlayerService != null) {
                // Clears the callback so the service stops sending track changes to an activity
                // that is no longer visible.
                musicPlayerService.setListCallBack(null);
            }
            unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i("track" , "onServiceConnected");
        // The cast holds only for the local binder the service returns in this process.
        MusicPlayerService.MyBinder myBinder = (MusicPlayerService.MyBinder) service;
        musicPlayerService = myBinder.getService();
        musicPlayerService.setListCallBack(this);

        // A row is marked only when the service is playing this album; the player's current window
        // index is read as an index into Util.songsList, the list stored by the last row tap.
        if(albumid == musicPlayerService.getAlbumId()) {
            if(adapter != null) {
                adapter.inPlaying(Util.songsList.get(musicPlayerService.getExoPlayer().getCurrentWindowIndex()).getTitle());
            }
        }

        // Set again, as onServiceDisconnected clears it.
        bound = true;

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i("track" , "onServiceDisconnected");
        bound = false;
    }

    @Override
    public void onChangeTrack(int track) {
        Log.i("track" , Util.songsList.get(track).getTitle());
        if(albumid == musicPlayerService.getAlbumId()) {
            if(adapter != null) {
                adapter.inPlaying(Util.songsList.get(track).getTitle());
            }
        }
    }

    /**
     * Compares the class name of each service the activity manager reports as running with the
     * given class and stops at the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, going back would leave the app, so the
        // album list is opened and this screen finished instead.
        if(isTaskRoot()) {
            Intent intent = new Intent(this ,AlbumListActivity.class );
            startActivity(intent);
            finish();
        }else {
            super.onBackPressed();
        }

    }

    private class LoadSongAsync extends AsyncTask<Void, Integer, ArrayList<SongModel>> {

        private LoadSongAsync() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected ArrayList<SongModel> doInBackground(Void... params) {
            JSONObject obj;
            SongModel songModel;
            ArrayList<SongModel> songsList = new ArrayList<>();
            try {
                obj = new JSONObject(Util.LoadJSONFromAsset(context, "musicList.json"));
                JSONArray jsonArray = obj.getJSONArray("Music");
                // album numbers in the JSON file are 1-based
                int albumNumber = albumid + 1;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objSong = jsonArray.getJSONObject(i);
                    if (albumNumber == Integer.parseInt(objSong.getString("album"))) {
                        songModel = new SongModel();
                        songModel.setTitle(objSong.getString("SongName"));
                        songModel.setPath(objSong.getString("SongLink"));
                        // Stored back as a zero-based index: for albumid 2 the file entries with
                        // album "3" are kept and each gets album 2.
                        songModel.setAlbum(Integer.parseInt(objSong.getString("album")) - 1);
                        songsList.add(songModel);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return songsList;
        }

        @Override
        protected void onPostExecute(final ArrayList<SongModel> songsList) {
            super.onPostExecute(songsList);
            // Runs on the main thread, so the adapter is created and attached there before any
            // later service callback uses it.
            adapter = new SongListAdapter(context, songsList);
            adapter.setCallBack(new SongListAdapter.CallBack() {
                @Override
                public void onClick(int position) {
                    // position is the row index into songsList. Index, album id and list are all
                    // stored before PlayerActivity is started.
                    Util.SetMusicIndex(context, position);
                    Util.SetAlbumID(context, albumid);
                    // Replacing the shared list makes the player and onChangeTrack read indices
                    // against this album's songs.
                    Util.songsList = songsList;
                    Intent intent = new Intent(context, PlayerActivity.class);
                    context.startActivity(intent);
                    // The ad is shown after PlayerActivity has been started, and is skipped
                    // entirely if it has not finished loading.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            });
            songRecyclerView.setAdapter(adapter);
            // The service may have connected before the songs were read: mark the playing one now.
            if (bound && musicPlayerService != null && albumid == musicPlayerService.getAlbumId()) {
                adapter.inPlaying(Util.songsList.get(musicPlayerService.getExoPlayer().getCurrentWindowIndex()).getTitle());
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The share item shares directly; every other item opens the custom menu dialog with
        // version, share and privacy policy entries.
        if(item.getItemId() == R.id.mShare){
            shareAPP();
        }else {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.menu_layout);

            LinearLayout app_version = dialog.findViewById(R.id.app_version);
            LinearLayout share = dialog.findViewById(R.id.share);
            LinearLayout privacy_policy = dialog.findViewById(R.id.privacy_policy);
            dialog.show();
            app_version.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appVersionDialog = new Dialog(SongListActivity.this);
                    appVersionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    appVersionDialog.setContentView(R.layout.version_dialog);
                    TextView version = appVersionDialog.findViewById(R.id.version_name);
                    appVersionDialog.show();
                    version.setText("Version 2 ( 3.4 )");

                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareAPP();
                }
            });
            privacy_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the privacy policy address kept in the string resources with whatever
                    // app handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy)));
                    startActivity(intent);
                }
            });
        }

        // Every selection falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the store page address built from this app's package name as plain text through the
     * system chooser.
     */
    public void shareAPP() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent,  "Share Via"));
    }




}
