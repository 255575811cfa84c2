/*
 * Static helpers and shared state: the album and song lists other classes read and replace, a
 * milliseconds-to-clock-text formatter, getters and setters for album id, song index and playback
 * position kept in the private "pref" preferences file, and an asset reader that returns a whole
 * file as a UTF-8 string.
 */
package org.lansara.kangwul;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class Util {
    static ArrayList<AlbumModel> albumsList = new ArrayList<>();
    /**
     * Holds the song list of the album last tapped in the song list screen, which replaces it on
     * every tap.
     */
    static ArrayList<SongModel> songsList = new ArrayList<>();
    private static SharedPreferences mySharedPreferences ;
    private static String PREF ="pref";
    private static String MUSIC_INDEX = "Current Music Index";
    private static String MUSIC_POSITION = "Current Music Position";
    private static String PREFALBUMID ="AlbumID";
    static final String CHANNEL_ID = "ServiceChannel";

    /**
     * Parses a millisecond count and formats it as MM:SS, with a two-digit hour prefix only when
     * there is at least one hour: "3725000" gives 3725 s, 62 min and 1 h, then 05 s and 02 min, so
     * "01:02:05", while "65000" gives "01:05".
     */
    static String musicDuration(String duration) {
        String elapsedTime = "";
        long minutes;
        long seconds;
        long millis = Long.parseLong(duration);
        seconds = millis / 1000;
        minutes = seconds / 60;
        long hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;
        if (hours == 0) {
            elapsedTime = "";
        } else if (hours < 10) {
            elapsedTime = "0" + hours + ":";
        } else {
            elapsedTime = hours + ":";
        }
        if (minutes < 10) {
            elapsedTime = elapsedTime + "0" + minutes + ":";
        } else {
            elapsedTime = elapsedTime + minutes + ":";
        }
        if (seconds < 10) {
            elapsedTime = elapsedTime + "0" + seconds;
        } else {
            elapsedTime = elapsedTime + seconds;
        }

        return elapsedTime;
    }
    public static int getAlbumID(Context context){
        mySharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Returns 0 when no album id has been saved yet, which the song list treats as the first
        // album.
        return mySharedPreferences.getInt(PREFALBUMID, 0);
    }
    public static void SetAlbumID(Context context , int id){
        mySharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putInt(PREFALBUMID, id);
        // commit writes synchronously, so the id is stored before the caller goes on to start the
        // player.
        myEditor.commit();
    }

    public static void SetMusicIndex(Context context , Integer ind) {
        SharedPreferences musicPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor musicEditor = musicPref.edit();
        musicEditor.putInt(MUSIC_INDEX, ind);
        musicEditor.commit();
    }

    public static int GetMusicIndex(Context context) {
        SharedPreferences musicPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Returns 0 when no index has been saved.
        return musicPref.getInt(MUSIC_INDEX, 0);
    }

    public static void SetMusicPosition(Context context, Long position) {
        SharedPreferences musicPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor musicEditor = musicPref.edit();
        musicEditor.putLong(MUSIC_POSITION, position);
        // apply writes in the background, unlike the commit used for album id and index.
        musicEditor.apply();
    }


    public static String LoadJSONFromAsset(Context context, String fileName ) {
        String json;
        try {
            InputStream in = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled with a single read before decoding
            // as UTF-8.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e){
            e.printStackTrace();
            // Any IOException on open or read makes the method return null rather than throw.
            return null;
        }
        return json;
    }
}
