/*
 * Lists spotlight questions as checkable rows and tracks which ones the user picked. Tapping a row
 * toggles its question in selectedQuestions and rebinds all rows, and render sets each checkbox
 * from that set, so the set is the only record of selection. getSelectedQuestions hands out a copy
 * of the set.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.GameSpotlightData;

import java.util.ArrayList;
import java.util.HashSet;

public class GameSpotlightQuestionsAdapter extends RecyclerView.Adapter<GameSpotlightQuestionsAdapter.GameSpotlightQuestionViewHolder>{

    private ArrayList<GameSpotlightData> questions;
    /**
     * Questions are matched by GameSpotlightData's equals and hashCode, and setData does not clear
     * the set, so a question equal to one picked earlier stays checked after new data arrives.
     */
    private HashSet<GameSpotlightData> selectedQuestions = new HashSet<>();

    public GameSpotlightQuestionsAdapter(Context context, ArrayList<GameSpotlightData> q) {
        setData(q);
    }

    public void setData(ArrayList<GameSpotlightData> q)
    {
        questions = q;
        notifyDataSetChanged();
    }

    public ArrayList<GameSpotlightData> getSelectedQuestions() {
        // Builds a fresh list on each call, in the HashSet's iteration order rather than the
        // display order.
        return new ArrayList<>(selectedQuestions);
    }

    @Override
    public GameSpotlightQuestionsAdapter.GameSpotlightQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_spotlight_question_item, parent, false);
        return new GameSpotlightQuestionsAdapter.GameSpotlightQuestionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GameSpotlightQuestionsAdapter.GameSpotlightQuestionViewHolder holder, int position) {
        holder.render(questions.get(position));
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    class GameSpotlightQuestionViewHolder extends RecyclerView.ViewHolder
    {
        private CheckBox questionCheckBox;
        private TextView questionText;

        GameSpotlightQuestionViewHolder(View itemView) {
            super(itemView);

            questionCheckBox = itemView.findViewById(R.id.question_selected_check_bx);
            questionText = itemView.findViewById(R.id.spotlight_question_tv);

            // The checkbox ignores taps itself; the row's click listener toggles the set, and the
            // checkbox follows it on rebind.
            questionCheckBox.setClickable(false);
        }

        protected void render(final GameSpotlightData gameSpotlightData)
        {
            questionText.setText(gameSpotlightData.getQuestion());
            // Even positions get a white background and odd ones whiteDark, so rows 0, 2 and 4 are
            // white; the colour is set on every bind because rows are recycled.
            if(getAdapterPosition()%2 == 0) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), android.R.color.white));
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.whiteDark));
            }
            if(selectedQuestions.contains(gameSpotlightData))
                questionCheckBox.setChecked(true);
            else
                questionCheckBox.setChecked(false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // add returns false when the question is already selected, which is the signal
                    // to remove it instead, so one tap selects and the next deselects.
                    if(!selectedQuestions.add(gameSpotlightData))
                        selectedQuestions.remove(gameSpotlightData);

                    // Rebinds every row so the tapped row's checkbox reflects the new set.
                    notifyDataSetChanged();
                }
            });

        }
    }
}
