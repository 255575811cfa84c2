/*
 * Runs music playback as an Android service. It owns an ExoPlayer that plays the current song list
 * as one concatenated, disk-cached source. It also owns a media session whose callback turns media
 * buttons, and the widget's and notification's intents, into play, pause, stop and skip on that
 * player. Player events flow back out: each state change publishes a session state, stores the
 * current index through Util and rebuilds the foreground notification, and each track change
 * updates the notification and both callbacks. The session is set up before the player because the
 * player's listener uses it; repeat and shuffle modes are saved on destroy and restored after
 * prepare.
 */
package org.lansara.kangwul;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayerService extends Service implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {


    private static final String LOG_TAG = MusicPlayerService.class.getSimpleName();
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    /**
     * Keys in this service's SharedPreferences file, written by savePlayingState and read back by
     * loadPlayingState.
     */
    private static final String REPEAT_MODE = "Repeat Mode";
    private static final String SHUFFLE_MODE = "Shuffle Mode";
    /**
     * Static, so the album id read in onCreate or ReInitializePlayer is shared; PlayerActivity
     * compares it, through getAlbumId, with Util's stored id to decide whether the playlist must
     * be rebuilt.
     */
    public static int AlbumId;

    /**
     * Both are set by clients and may be null; onTracksChanged checks each before calling it.
     */
    private PlayerCallBack mPlayerCallBack;
    private ListCallBack mListCallBack;
    private SimpleExoPlayer exoPlayer;
    private MediaSessionCompat session;
    private AudioAttributes audioAttributes;
    /**
     * Returned from every onBind; a client in this process casts it to MyBinder to reach this
     * service object directly.
     */
    private final IBinder binder = new MyBinder();
    private boolean isBound;
    private BroadcastReceiver noisyReceiver;
    /**
     * Kept and reused so each state change only replaces the state and keeps the allowed actions
     * set in initializeMediaSession.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    private PlayerNotificationManager notificationManager;
    /**
     * Scratch Window that next() fills to ask whether the current window is dynamic.
     */
    private Timeline.Window currentWindow;


    public void setPlayerCallBack(PlayerCallBack callBack) {
        this.mPlayerCallBack = callBack;
    }

    public void setListCallBack(ListCallBack callBack) {
        this.mListCallBack = callBack;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AlbumId = Util.getAlbumID(this);
        currentWindow = new Timeline.Window();
        notificationManager = new PlayerNotificationManager(this);

        audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();

        // Pauses, without stopping, when the system reports audio becoming noisy, the broadcast
        // registered in initNoisyReceiver; a null player or one already paused is left alone.
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                    exoPlayer.setPlayWhenReady(false);
                }
            }
        };

        // The session must exist before the player, because the player's listener calls
        // session.setPlaybackState and the notification builder reads the session token.
        initializeMediaSession();
        initializePlayer();
        initNoisyReceiver();
    }


    public int getAlbumId() {
        return AlbumId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
        savePlayingState();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Undoes the focus use and the receiver registration made at creation, so the service
        // leaves no receiver registered after it is gone.
        audioManager.abandonAudioFocus(this);
        unregisterReceiver(noisyReceiver);

        releasePlayer();

        // The session is released only after releasePlayer, whose exoPlayer.stop() can report a
        // state change that still calls session.setPlaybackState.
        session.setActive(false);
        session.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");
        // Media-button intents sent to this service are passed to the session, which dispatches
        // them to MySessionCallback; START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        MediaButtonReceiver.handleIntent(session, intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind");
        // isBound decides whether a session stop ends the service.
        isBound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i(LOG_TAG, "onRebind");
        isBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(LOG_TAG, "onUnbind");
        // The superclass returns false, so the next bind calls onBind again rather than onRebind;
        // both set isBound back to true.
        isBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.e("ExoPlayer", "onTracksChanged: " + trackGroups.length + " " + trackGroups);
        Log.e("ExoPlayer", "onTracksChanged: " + trackSelections.length + " " + trackSelections);
        // Stores the index so that a rebuilt player, or PlayerActivity, can resume on this song.
        Util.SetMusicIndex(this, exoPlayer.getCurrentWindowIndex());

        // updateNotification reuses the builder that startNotify creates, so a state change must
        // have reached startNotify at least once before this line runs.
        notificationManager.updateNotification(exoPlayer.getCurrentWindowIndex());

        if (mPlayerCallBack != null)
            mPlayerCallBack.onChangeTrack(exoPlayer.getCurrentWindowIndex());
        if (mListCallBack != null)
            mListCallBack.onChangeTrack(exoPlayer.getCurrentWindowIndex());
    }

    /**
     * Called from onTracksChanged with the player's new window index; the list interface below has
     * the same shape but its own field, so two listeners can be registered at once.
     */
    public interface PlayerCallBack {
        void onChangeTrack(int index);
    }

    public interface ListCallBack {
        void onChangeTrack(int index);
    }

    /**
     * Maps session transport controls onto exoPlayer without null checks, so it relies on the
     * player existing, which holds from onCreate until releasePlayer.
     */
    private class MySessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            Log.i(LOG_TAG, "MySessionCallback Play");
            // A finished playlist restarts at the first window, position 0, since setting
            // playWhenReady alone does not leave STATE_ENDED.
            if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                exoPlayer.seekTo(0);
            }
            exoPlayer.setPlayWhenReady(true);
            session.setActive(true);
        }

        @Override
        public void onPause() {
            Log.i(LOG_TAG, "MySessionCallback Pause");
            exoPlayer.setPlayWhenReady(false);
        }

        @Override
        public void onStop() {
            super.onStop();
            // A bound client still uses the player, so a stop from the session ends the service
            // only when no client is bound.
            if (!isBound) {
                stopSelf();
            }
            Log.i(LOG_TAG, "MySessionCallback stop");
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            next();
            Log.i(LOG_TAG, "MySessionCallback skip to next");

        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            previous();
            Log.i(LOG_TAG, "MySessionCallback skip to next");
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Volume keys change the player's own gain, a tenth of its 0 to 1 range a press, and are
            // consumed here.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                exoPlayer.setVolume(exoPlayer.getVolume() + 0.1f);
                return true;
            }
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                exoPlayer.setVolume(exoPlayer.getVolume() - 0.1f);
                return true;
            }
            // Every other key falls to the default handling, which turns play, pause, next and
            // previous keys into the callbacks above.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    }


    /**
     * Local binder: PlayerActivity casts the IBinder it receives to this class and calls
     * getService to get the running instance.
     */
    class MyBinder extends Binder {
        MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    /**
     * Adds one progressive source per URI, in list order, so player window i plays uris.get(i),
     * which through generatePlayListUri is Util.songsList.get(i). All items share one cache
     * factory built with 104,857,600 (100 * 1024 * 1024) and 5,242,880 (5 * 1024 * 1024); an empty
     * list gives an empty concatenation.
     */
    public MediaSource buildMediaSource(List<Uri> uris) {
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(
                this, 100 * 1024 * 1024, 5 * 1024 * 1024);
        for (int i = 0; i < uris.size(); i++) {
            concatenatingMediaSource.addMediaSource(
                    createMediaSource(cacheDataSourceFactory, uris.get(i)));
        }
        return concatenatingMediaSource;
    }

    private ProgressiveMediaSource createMediaSource(CacheDataSourceFactory cacheDataSourceFactory, Uri uri) {
        return new ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(uri);
    }

    private void initializeMediaSession() {
        // Media-button broadcasts are routed through androidx's MediaButtonReceiver, which hands
        // them to this service's onStartCommand.
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        session = new MediaSessionCompat(this, getClass().getSimpleName(), mediaButtonReceiver, null);

        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent pendingMediaButtonIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        session.setMediaButtonReceiver(pendingMediaButtonIntent);
        // Only these actions are advertised to controllers; the state itself is set later by
        // onPlayerStateChanged through this same builder.
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_STOP);
        session.setPlaybackState(stateBuilder.build());
        session.setCallback(new MySessionCallback());
        session.setActive(true);
    }

    private void initializePlayer() {
        // A second call while a player exists does nothing, so the player and its listener are
        // added only once.
        if (exoPlayer == null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector();
            exoPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                    .setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
            // Passing true lets ExoPlayer request and give up audio focus itself, pausing on focus
            // loss.
            exoPlayer.setAudioAttributes(audioAttributes, true);
            exoPlayer.addListener(this);

            // Read before prepare, whose state change stores the player's own index over it.
            int musicIndex = Util.GetMusicIndex(this);
            MediaSource mediaSource = buildMediaSource(generatePlayListUri());
            // resetPosition true and resetState false; the seek below then picks the saved song at
            // position 0.
            exoPlayer.prepare(mediaSource, true, false);
            exoPlayer.seekTo(musicIndex, 0);
            exoPlayer.setPlayWhenReady(true);

            // Restores the modes saved on the last destroy; with nothing saved the player repeats
            // the whole list and does not shuffle.
            loadPlayingState();
        }
    }

    public void ReInitializePlayer() {
        // The player is stopped first, then the album id is re-read and the playlist is rebuilt
        // with resetState true. The index is read before stop and prepare store the player's own.
        int musicIndex = Util.GetMusicIndex(this);
        exoPlayer.stop();
        AlbumId = Util.getAlbumID(this);
        MediaSource mediaSource = buildMediaSource(generatePlayListUri());
        // resetState true clears the old playlist and position, so the seek below lands in the new
        // album's list.
        exoPlayer.prepare(mediaSource, true, true);
        exoPlayer.seekTo(musicIndex, 0);
        exoPlayer.setPlayWhenReady(true);
    }

    private void initNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    public void releasePlayer() {
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
        // Passing true also removes the notification that startNotify posted.
        stopForeground(true);
    }

    public MediaSessionCompat getSession() {
        return session;
    }

    /**
     * One URI per song, parsed from each song's path in Util.songsList order; this order fixes the
     * window indexes that the notification, PlayerActivity and Util's stored index all use.
     */
    public List<Uri> generatePlayListUri() {
        List<Uri> urls = new ArrayList<>();
        for (int i = 0; i < Util.songsList.size(); i++)
            urls.add(Uri.parse(Util.songsList.get(i).path));
        return urls;
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Ready with playWhenReady becomes playing, ready without it becomes paused, and ended
        // becomes stopped. Idle and buffering leave the builder's previous state, which is still
        // published below.
        if (playbackState == Player.STATE_READY && playWhenReady) {
            Log.i(LOG_TAG, "onPlayerStateChanged palying");
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.getCurrentPosition(), 1f);
        } else if (playbackState == Player.STATE_READY) {
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, exoPlayer.getCurrentPosition(), 1f);
            Log.i(LOG_TAG, "onPlayerStateChanged pause");
        } else if (playbackState == Player.STATE_ENDED) {
            stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, exoPlayer.getCurrentPosition(), 1f);
        }
        session.setPlaybackState(stateBuilder.build());

        Log.e("ExoPlayer", "onPlayerStateChanged: current period index " + exoPlayer.getCurrentPeriodIndex());
        Log.e("ExoPlayer", "onPlayerStateChanged: current window index " + exoPlayer.getCurrentWindowIndex());
        // The index is stored here as well as in onTracksChanged, so it follows every state change
        // too.
        Util.SetMusicIndex(this, exoPlayer.getCurrentWindowIndex());


        // Rebuilds the whole notification from the state just set, keeping its play/pause icon and
        // foreground status in step with playback.
        notificationManager.startNotify(stateBuilder.build());
    }


    @Override
    public void onPlayerError(ExoPlaybackException error) {
        error.printStackTrace();
        // stop leaves the player idle, and it plays again only after a new prepare such as the one
        // in ReInitializePlayer.
        exoPlayer.stop();
    }


    private void savePlayingState() {

        // Both this and loadPlayingState use a preferences file named after this class; apply
        // writes in the background, so onDestroy does not wait for the disk.
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences(MusicPlayerService.class.getSimpleName(), MODE_PRIVATE).edit();
        editor.putInt(REPEAT_MODE, exoPlayer.getRepeatMode());
        editor.putBoolean(SHUFFLE_MODE, exoPlayer.getShuffleModeEnabled());
        editor.apply();
    }

    private void loadPlayingState() {
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences(MusicPlayerService.class.getSimpleName(), MODE_PRIVATE);
        exoPlayer.setRepeatMode(sharedPreferences.getInt(REPEAT_MODE, Player.REPEAT_MODE_ALL));
        exoPlayer.setShuffleModeEnabled(sharedPreferences.getBoolean(SHUFFLE_MODE, false));
    }

    /**
     * Moves back in the current play order. REPEAT_MODE_ONE only restarts the current song. With
     * repeat off, the first song restarts instead of moving, and any other song goes to the
     * previous one at its default position (C.TIME_UNSET).
     */
    private void previous() {

        Timeline timeline = exoPlayer.getCurrentTimeline();
        int windowIndex = exoPlayer.getCurrentWindowIndex();
        // The play order is the shuffled one when shuffle is on, else the list order.
        boolean shuffle = exoPlayer.getShuffleModeEnabled();

        if (exoPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE) {
            exoPlayer.seekTo(0);
        } else if (exoPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL) {

            if (windowIndex == timeline.getFirstWindowIndex(shuffle)) {
                // This wraps backwards from the first item of the play order to the last; with 5
                // songs in list order, index 0 seeks to 4.
                exoPlayer.seekTo(timeline.getLastWindowIndex(shuffle), C.TIME_UNSET);
            } else {
                // REPEAT_MODE_OFF is passed because the wrap at the first item is already handled
                // by the branch above.
                exoPlayer.seekTo(timeline.getPreviousWindowIndex(windowIndex, Player.REPEAT_MODE_OFF, shuffle), C.TIME_UNSET);
            }
        } else {
            if (windowIndex != timeline.getFirstWindowIndex(shuffle)) {
                exoPlayer.seekTo(timeline.getPreviousWindowIndex(windowIndex, Player.REPEAT_MODE_OFF, shuffle), C.TIME_UNSET);
            } else {
                exoPlayer.seekTo(0);
            }
        }
    }

    /**
     * Moves forward in the play order. REPEAT_MODE_ONE restarts the current song. With repeat off,
     * every song but the last goes to the next one at its default position.
     */
    private void next() {

        Timeline timeline = exoPlayer.getCurrentTimeline();
        int windowIndex = exoPlayer.getCurrentWindowIndex();
        boolean shuffle = exoPlayer.getShuffleModeEnabled();
        if (exoPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE) {
            exoPlayer.seekTo(0);
        } else if (exoPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL) {
            // In REPEAT_MODE_ALL the index wraps around the play order, so with 5 songs in list
            // order, index 4 goes to 0.
            exoPlayer.seekTo(timeline.getNextWindowIndex(windowIndex, Player.REPEAT_MODE_ALL, shuffle), C.TIME_UNSET);
        } else {
            if (windowIndex != timeline.getLastWindowIndex(shuffle)) {
                exoPlayer.seekTo(timeline.getNextWindowIndex(windowIndex, Player.REPEAT_MODE_OFF, shuffle), C.TIME_UNSET);
            } else if (timeline.getWindow(windowIndex, currentWindow, false).isDynamic) {
                exoPlayer.seekTo(windowIndex, C.TIME_UNSET);
            }
        }
    }
}
