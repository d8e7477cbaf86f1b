/*
 * Shows a fixed list of four game tiles in a RecyclerView and reports which one the user taps. The
 * constructor fills a list of display names in a set order, and onBindViewHolder passes the name
 * at each position to the row's holder. The holder maps that name to a game type and icon, loads
 * the icon with Glide, and attaches a click listener that hands the type to the listener given at
 * construction.
 */
package com.tallevex.carmen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.utils.GlideApp;

import java.util.ArrayList;

public class GamesAdapter extends RecyclerView.Adapter<GamesAdapter.GameViewHolder> {

    public interface GamesAdapterInteraction {
        void onGameSelected(Game.GameType type);
    }

    /**
     * Display names in row order; each must match a case label in render, otherwise it lands in
     * the trivia branch.
     */
    private ArrayList<String> gameList = new ArrayList<>();
    /**
     * Receives the game type from every row's click handler.
     */
    private GamesAdapterInteraction listener;

    public GamesAdapter(GamesAdapterInteraction listener) {
        gameList.add("Emoji");
        gameList.add("Challenge");
        gameList.add("Spotlight Q&A");
        gameList.add("Trivia");

        this.listener = listener;
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new GameViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        holder.render(gameList.get(position));
    }

    @Override
    public int getItemCount() {
        return gameList.size();
    }

    class GameViewHolder extends RecyclerView.ViewHolder {

        private ImageView gameIv;

        GameViewHolder(@NonNull View itemView) {
            super(itemView);

            gameIv = itemView.findViewById(R.id.game_iv);
        }

        void render(String name) {
            // Final so the anonymous click listener below can capture the value chosen by the
            // switch.
            final Game.GameType type;
            switch (name) {
                case "Emoji":
                    type = Game.GameType.EMOJI;
                    GlideApp.with(itemView.getContext())
                            .load(R.drawable.icon_emoji)
                            .into(gameIv);
                    break;
                case "Challenge":
                    type = Game.GameType.CHALLENGE;
                    GlideApp.with(itemView.getContext())
                            .load(R.drawable.icon_challenge)
                            .into(gameIv);
                    break;
                case "Spotlight Q&A":
                    type = Game.GameType.QA;
                    GlideApp.with(itemView.getContext())
                            .load(R.drawable.icon_spotlight)
                            .into(gameIv);
                    break;
                // "Trivia" and any unmatched name share this branch, so a name such as "Quiz"
                // would show the trivia icon and report TRIVIAL.
                case "Trivia":
                default:
                    type = Game.GameType.TRIVIAL;
                    GlideApp.with(itemView.getContext())
                            .load(R.drawable.icon_trivia)
                            .into(gameIv);
                    break;
            }

            // The listener is replaced on every bind, so a recycled row reports the game it now
            // shows rather than an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGameSelected(type);
                }
            });
        }
    }
}
