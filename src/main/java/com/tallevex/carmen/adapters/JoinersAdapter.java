/*
 * Keeps an ordered list of joiner id strings and shows each one as a circle-cropped avatar. Glide
 * loads each avatar from the URL CarmenApp.getProfilePicUrl returns for that id, showing a default
 * icon on error. addJoiner appends an id and removeJoiner deletes the first matching id. Each
 * notifies only the affected position, so the RecyclerView can animate the change.
 */
package com.tallevex.carmen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.GlideApp;

import java.util.ArrayList;

public class JoinersAdapter extends RecyclerView.Adapter<JoinersAdapter.JoinerVH> {

    private ArrayList<String> joinersList = new ArrayList<>();

    @Override
    public JoinerVH onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.joiner_item, viewGroup, false);

        return new JoinerVH(v);
    }

    @Override
    public void onBindViewHolder(JoinerVH joinerVH, int i) {
        String id = joinersList.get(i);
        joinerVH.render(id);
    }

    @Override
    public int getItemCount() {
        return joinersList.size();
    }

    class JoinerVH extends RecyclerView.ViewHolder {

        private ImageView avatarIv;

        public JoinerVH(View itemView) {
            super(itemView);
            avatarIv = itemView.findViewById(R.id.avatar_iv);
        }

        protected void render(String id){

            GlideApp
                    .with(itemView.getContext())
                    .load(CarmenApp.getProfilePicUrl(id))
                    .apply(RequestOptions.circleCropTransform())
                    .error(R.drawable.icon_profile_default)
                    .into(avatarIv);
        }
    }

    /**
     * Removes only the first occurrence: with ["a","b","a"], removeJoiner("a") drops index 0 and
     * notifies position 0, leaving ["b","a"]; an unknown id changes nothing.
     */
    public void removeJoiner(String id){
        int index = joinersList.indexOf(id);
        if (index < 0) return;
        joinersList.remove(id);
        notifyItemRemoved(index);

    }

    public void addJoiner(String id){
        joinersList.add(id);
        // Duplicates are allowed and the new item is always at the last index; for example, a size
        // of 3 after the add notifies position 2.
        notifyItemInserted(joinersList.size() - 1);
    }
}
