/*
 * Lists school grades in a RecyclerView and reports a tapped row to the hosting fragment as a
 * grade index and a letter index. For college or university data, a row shows one grade and its
 * tap reports letter index 0. Otherwise rows flatten every grade-letter pair so that position =
 * gradeIndex * letters.size() + letterIndex.
 */
package com.tallevex.carmen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.SchoolData;

import java.util.ArrayList;

public class ChooseGradeAdapter extends RecyclerView.Adapter<ChooseGradeAdapter.GradeViewHolder> {

    private GradeAdapterInteraction adapterInteraction;

    private ArrayList<String> grades;
    private ArrayList<String> letters;
    private SchoolData schoolData;

    public ChooseGradeAdapter(ArrayList<String> grades, ArrayList<String> letters, SchoolData schoolData, Fragment fragment){

        // Checks the callback once here so later taps can call adapterInteraction without a check;
        // a fragment that does not implement it throws RuntimeException.
        if (fragment instanceof GradeAdapterInteraction) {
            adapterInteraction = (GradeAdapterInteraction) fragment;
        } else {
            throw new RuntimeException(fragment.toString()
                    + " must implement GradeAdapterInteraction");
        }

        this.grades = grades;
        this.letters = letters;
        this.schoolData = schoolData;

        notifyDataSetChanged();
    }

    @Override
    public GradeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GradeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.school_grade_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final GradeViewHolder holder, int position) {

        if (schoolData.isCollegeOrUniversity()){

            holder.gradeTextView.setText(grades.get(position));

            holder.gradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapterInteraction.onGradeTapped(holder.getAdapterPosition(), 0);
                }
            });

        } else {

            // Integer division gives the grade and the remainder gives the letter; with 3 letters,
            // position 7 gives grade 7 / 3 = 2 and letter 7 - 2 * 3 = 1.
            int finalIndex = position / letters.size();

            holder.gradeTextView.setText(grades.get(finalIndex));
            holder.gradeTextView.append(" ");
            holder.gradeTextView.append(letters.get(position - (finalIndex * letters.size())));

            holder.gradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recomputes both indexes from the holder's position at tap time, so the
                    // reported pair follows the row if it has moved since binding.
                    int getFinalIndex = holder.getAdapterPosition() / letters.size();
                    int getLetterIndex = holder.getAdapterPosition() - (getFinalIndex * letters.size());
                    adapterInteraction.onGradeTapped(getFinalIndex, getLetterIndex);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return grades.size() * letters.size();
    }

    class GradeViewHolder extends RecyclerView.ViewHolder {

        private TextView gradeTextView;
        private LinearLayout gradeView;

        GradeViewHolder(View itemView) {
            super(itemView);

            gradeTextView = (TextView) itemView.findViewById(R.id.gradeTextView);
            gradeView = (LinearLayout) itemView.findViewById(R.id.gradeView);
        }
    }

    public interface GradeAdapterInteraction {
        /**
         * Implemented by the hosting fragment; indexLetter is 0 for college or university data.
         */
        void onGradeTapped(int indexGrade, int indexLetter);
    }
}
