/*
 * Binds a list of SongModel rows to a RecyclerView, showing a play marker on the row whose title
 * matches the one last passed to inPlaying and forwarding row taps to a CallBack with that row's
 * position.
 */
package org.lansara.kangwul;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.MyViewHolder> {
    ArrayList<SongModel> songs = new ArrayList<>();
    private CallBack mCallBack;
    Context context;
    String songname = "";

    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Stores the playing title and rebinds every row, because the old marked row must be cleared
     * as well as the new one set.
     */
    public void inPlaying(String title){
        this.songname = title;
        notifyDataSetChanged();
    }

    public interface CallBack {
        void onClick(int position);
    }

    /**
     * Keeps the given list itself, not a copy, so getItemCount and binding follow that list.
     */
    public SongListAdapter(Context context, ArrayList<SongModel> songs){
        this.context = context;
        this.songs = songs;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        LinearLayout linearLayout;
        ImageButton play_circle;


        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            linearLayout = view.findViewById(R.id.rela);
            play_circle = view.findViewById(R.id.play_circle);
        }
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position){
        // Matching is by title, so two songs with the same title would both show the marker.
        if (songname.equals(songs.get(position).getTitle())){
            holder.play_circle.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the marker
            // shows.
            holder.play_circle.setVisibility(View.INVISIBLE);
        }
        holder.name.setText(songs.get(position).getTitle());
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before setCallBack is called are ignored.
                if (mCallBack!=null)
                    mCallBack.onClick(position);

            }
        });

    }

    @Override
    public int getItemCount() {
        return songs.size();
    }
}
