/*
 * Shows a ranked list of school channels; each row has a name, hearts, follower count, flag text,
 * picture and rank number. The adapter keeps the caller's list, and updateData replaces that list
 * and redraws every row. render fills a row from one LRChannelData and uses the row's adapter
 * position for both the rank and the separator.
 */
package com.tallevex.carmen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class SchoolsAdapter extends RecyclerView.Adapter<SchoolsAdapter.SchoolViewHolder> {

    private ArrayList<LRChannelData> schoolsList;

    public SchoolsAdapter(ArrayList<LRChannelData> schoolsList) {
        this.schoolsList = schoolsList;
    }

    public void updateData(ArrayList<LRChannelData> items) {
        this.schoolsList = items;
        notifyDataSetChanged();
    }

    @Override
    public SchoolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SchoolViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.school_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SchoolViewHolder holder, int position) {
        holder.render(schoolsList.get(position));
    }

    @Override
    public int getItemCount() {
        return schoolsList.size();
    }


    class SchoolViewHolder extends RecyclerView.ViewHolder{

        private TextView nameTv;
        private TextView heartsTv;
        private TextView studentCountTv;
        private TextView flagTv;
        private ImageView avatarIv;
        private TextView positionTv;
        private View separator;

        public SchoolViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.tv_school_name);
            heartsTv = itemView.findViewById(2131297037);
            studentCountTv = itemView.findViewById(R.id.tv_student_counts);
            flagTv = itemView.findViewById(R.id.tv_flag);
            avatarIv = itemView.findViewById(2131297544);
            positionTv = itemView.findViewById(R.id.tv_position);
            separator = itemView.findViewById(R.id.separator_view);
        }

        protected void render(LRChannelData channel){
            nameTv.setText(channel.getName());
            // Hearts and follower counts both use the default locale's number grouping.
            heartsTv.setText(NumberFormat.getNumberInstance().format(channel.getHeartCount()));
            studentCountTv.setText(NumberFormat.getNumberInstance().format(channel.getFollowerCountInt()));
            // The flag text comes from StringUtils.getEmojiForCountry applied to the owner
            // username.
            flagTv.setText(StringUtils.getEmojiForCountry(channel.getOwnerUsername()));
            // The picture url is built from the channel name, with no placeholder.
            GlideApp.with(itemView.getContext()).load(CarmenApp.getChannelPicUrl(channel.getName())).into(avatarIv);
            // The rank shown is the position plus 4: the first row reads 4 and the second reads 5.
            positionTv.setText(String.valueOf(getAdapterPosition()+4));
            // The last row's separator is INVISIBLE rather than GONE, so it still takes up its
            // space.
            if(getAdapterPosition() == getItemCount() - 1){
                separator.setVisibility(View.INVISIBLE);
            }else{
                separator.setVisibility(View.VISIBLE);
            }
        }
    }
}
