/*
 * Parses the Albums array of the bundled JSON asset into AlbumModel objects and publishes them as
 * Util.albumsList for the later screens. It then shows only the titles in a ListView built in
 * code, with no layout file. Both lists are filled in the same loop, so a row's position is also
 * that album's index in Util.albumsList.
 */
package org.lansara.kangwul;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The launcher: lists the albums of musicList.json and opens the song list of the one tapped.
 */
public class AlbumListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // albums and titles grow together, one entry each per JSON album, so index i names the
        // same album in both.
        ArrayList<AlbumModel> albums = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONObject(Util.LoadJSONFromAsset(this, "musicList.json"))
                    .getJSONArray("Albums");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objAlbum = jsonArray.getJSONObject(i);
                albums.add(new AlbumModel(objAlbum.getString("title"), objAlbum.getString("image")));
                titles.add(objAlbum.getString("title"));
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop there: albums read before it stay and the rest are
            // skipped, so the screen may show a short or empty list.
            e.printStackTrace();
        }
        // Assigned even after a parse failure, so readers of Util.albumsList always get a list,
        // though possibly an empty one.
        Util.albumsList = albums;

        ListView albumList = new ListView(this);
        albumList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the album's 0-based index, as SongListActivity reads it.
                Intent intent = new Intent(AlbumListActivity.this, SongListActivity.class);
                intent.putExtra("albumid", position);
                startActivity(intent);
            }
        });
        setContentView(albumList);
    }
}
