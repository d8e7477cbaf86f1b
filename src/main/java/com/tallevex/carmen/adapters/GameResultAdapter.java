/*
 * Shows a game's per-user results as a ranked list. Each row has the username, the score as a
 * whole number, and either a trophy image for the first three rows or the numeric rank. The rank
 * comes from the row's position, so the order of the list passed in is the order shown.
 */
package com.tallevex.carmen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.utils.GlideApp;

import java.util.ArrayList;
import java.util.Locale;

public class GameResultAdapter extends RecyclerView.Adapter<GameResultAdapter.GamePerformanceResultViewHolder> {

    /**
     * Held by reference and never changed by the adapter.
     */
    private ArrayList<GameUserPerformanceData> gameResults;

    public GameResultAdapter(ArrayList<GameUserPerformanceData> results)
    {
        gameResults = results;
    }

    @Override
    public GameResultAdapter.GamePerformanceResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_result_item, parent, false);
        return new GamePerformanceResultViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GameResultAdapter.GamePerformanceResultViewHolder holder, int position) {
        holder.render(gameResults.get(position));
    }

    @Override
    public int getItemCount() {
        return gameResults.size();
    }

    class GamePerformanceResultViewHolder extends RecyclerView.ViewHolder
    {
        private TextView usernameText;
        private TextView heartsText;
        private TextView resultPosition;
        private ImageView imagePosition;

        public GamePerformanceResultViewHolder (View itemView)
        {
            super(itemView);
            imagePosition = itemView.findViewById(R.id.iv_trophy);
            resultPosition = itemView.findViewById(R.id.result_position_tv);
            heartsText = itemView.findViewById(R.id.hearts_text_tv);
            usernameText = itemView.findViewById(R.id.result_user_name_tv);
        }

        protected void render(GameUserPerformanceData gameUserPerformanceData)
        {
            usernameText.setText(gameUserPerformanceData.getUsername());
            // The total score is multiplied by 100 and rounded; e.g. 0.456 becomes 45.6, which
            // shows as "46".
            heartsText.setText(String.format(Locale.getDefault(), "%d", Math.round(gameUserPerformanceData.getTotalScore() * 100)));

            // set the trophy icon for top three
            if(getAdapterPosition() == 0) {
                resultPosition.setVisibility(View.INVISIBLE);
                GlideApp.with(itemView.getContext()).load(R.drawable.icon_result_1).into(imagePosition);
                imagePosition.setVisibility(View.VISIBLE);
            } else if(getAdapterPosition() == 1) {
                resultPosition.setVisibility(View.INVISIBLE);
                GlideApp.with(itemView.getContext()).load(R.drawable.icon_result_2).into(imagePosition);
                imagePosition.setVisibility(View.VISIBLE);
            } else if(getAdapterPosition() == 2) {
                resultPosition.setVisibility(View.INVISIBLE);
                GlideApp.with(itemView.getContext()).load(R.drawable.icon_result_3).into(imagePosition);
                imagePosition.setVisibility(View.VISIBLE);
            } else {
                // set the rank instead
                resultPosition.setText(String.format(Locale.getDefault(), "%d",getAdapterPosition() + 1));
                resultPosition.setVisibility(View.VISIBLE);
                imagePosition.setVisibility(View.INVISIBLE);
            }

        }
    }

}
