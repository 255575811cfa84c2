/*
 * Shows the now-playing screen. It starts and binds the playback service in onStart, lets go of it
 * in onStop, and on connecting attaches the service's player to a PlayerControlView and shows the
 * current song and album titles from Util's lists. On connecting it also brings the service in
 * line with the album and song stored in Util: a different album rebuilds the playlist and a
 * different song is sought to, unless the screen was opened from the notification, in which case
 * the playing song is kept. Album art and a banner ad are set once in onCreate.
 */
package org.lansara.kangwul;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.vincan.rotatecircleimageview.RotateCircleImageView;

public class PlayerActivity extends AppCompatActivity implements ServiceConnection, MusicPlayerService.PlayerCallBack {

    private String LOG_TAG = PlayerActivity.class.getSimpleName();
    private PlayerControlView controls;
    private MusicPlayerService musicPlayerService;
    private boolean bound;
    private RotateCircleImageView albumart;
    private TextView title, album;
    private AdView mAdview;
    private Player.EventListener playerListener;
    /**
     * True when the launching intent carries fromNotification set to true, as the notification's
     * tap intent does; cleared after the first connection, so later reconnects line the service up
     * again.
     */
    boolean cameFromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_player);
        if (getIntent().getExtras() != null) {
            cameFromNotification = getIntent().getExtras().getBoolean("fromNotification");
        } else {
            cameFromNotification = false;
        }
        controls = findViewById(R.id.controls);
        albumart = findViewById(R.id.albumart);
        title = findViewById(R.id.songtitle);
        album = findViewById(R.id.albumtitle);
        // The album's image name is looked up as a drawable at run time; getIdentifier returns 0
        // for a name with no such resource.
        int albumImage = getResources().getIdentifier(
                Util.albumsList.get(
                        Util.getAlbumID(PlayerActivity.this)
                ).getImage(),
                "drawable",
                getPackageName());
        albumart.setImageResource(albumImage);
        albumart.setBorderColors(new int[]{getResources().getColor(R.color.controlcolor)});
        mAdview = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdview.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart");
        Intent serviceIntent = new Intent(this, MusicPlayerService.class);
        // Binding ties the service to this visible screen, and starting it as well keeps it
        // running after unbind until the session's stop callback ends it with no client bound.
        bound = bindService(serviceIntent, this, BIND_AUTO_CREATE);
        startService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop");
        // bound is true from the bind on, so a bind whose connection has not arrived yet is undone
        // too. The player is let go of, so it holds no stopped screen; onStart connects again.
        if (bound) {
            if (controls.getPlayer() != null) {
                controls.getPlayer().removeListener(playerListener);
                controls.setPlayer(null);
            }
            unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(LOG_TAG, "onServiceConnected");
        musicPlayerService = ((MusicPlayerService.MyBinder) service).getService();
        controls.setPlayer(musicPlayerService.getExoPlayer());
        playerListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Guards the list lookup, so an index past the last song leaves the titles
                // unchanged.
                if (controls.getPlayer().getCurrentWindowIndex() <= Util.songsList.size() - 1) {
                    title.setText(Util.songsList.get(controls.getPlayer().getCurrentWindowIndex()).getTitle());
                    album.setText(Util.albumsList.get(Util.getAlbumID(PlayerActivity.this)).getTitle());
                }
            }
        };
        controls.getPlayer().addListener(playerListener);

        if (!cameFromNotification) {
            // Example: with the service on album 2 and Util now holding album 3, the playlist is
            // rebuilt; on the same album, with song 5 saved while 2 plays, the player seeks to
            // song 5 at position 0.
            if (musicPlayerService.getAlbumId() != Util.getAlbumID(PlayerActivity.this)) {
                musicPlayerService.ReInitializePlayer();
            } else if (musicPlayerService.getExoPlayer().getCurrentWindowIndex() != Util.GetMusicIndex(PlayerActivity.this)) {
                musicPlayerService.getExoPlayer().seekTo(Util.GetMusicIndex(PlayerActivity.this), 0);
            }
        }
        cameFromNotification = false;
        title.setText(Util.songsList.get(musicPlayerService.getExoPlayer().getCurrentWindowIndex()).getTitle());
        album.setText(Util.albumsList.get(Util.getAlbumID(PlayerActivity.this)).getTitle());
        // Set again here because onServiceDisconnected clears it and a reconnection arrives
        // through this method.
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(LOG_TAG, "onServiceDisconnected");
        bound = false;
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity left in its task, back opens the song list instead of
        // leaving the app.
        if (isTaskRoot()) {
            Log.i(LOG_TAG, "isTaskRoot");
            startActivity(new Intent(this, SongListActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onChangeTrack(int nextPosition) {
    }
}
