/*
 * Shows schools as rows with a group icon, a circular channel picture, the name and a member
 * count, and hands a tapped school to the listener. The list starts empty and changeData replaces
 * it wholesale. Binding first sets a placeholder background chosen from the adapter-wide school
 * group. It then starts a Glide load that clears that background once the picture arrives, so the
 * icon stays visible only while loading or after a failure.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.ui.ChooseSchoolFragment;
import com.tallevex.carmen.utils.GlideApp;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseSchoolAdapter extends RecyclerView.Adapter<ChooseSchoolAdapter.SchoolViewHolder> {

    private SchoolAdapterInteraction mListener;
    private ArrayList<SchoolData> schools;
    private Context mContext;
    /**
     * One group serves the whole adapter, so every row gets the same placeholder icon.
     */
    private SchoolData.SchoolGroup schoolGroup;

    public ChooseSchoolAdapter(Context mContext, ChooseSchoolFragment fragment, SchoolData.SchoolGroup schoolGroup){
        this.mContext = mContext;
        // The fragment is kept as the tap listener, so ChooseSchoolFragment must implement
        // SchoolAdapterInteraction for this assignment to compile.
        mListener = fragment;
        this.schoolGroup = schoolGroup;
        schools = new ArrayList<>();
    }

    /**
     * Keeps a reference to the given list. notifyDataSetChanged then rebinds all rows, because no
     * per-item diff is computed.
     */
    public void changeData(ArrayList<SchoolData> schools){
        this.schools = schools;
        notifyDataSetChanged();
    }

    @Override
    public SchoolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SchoolViewHolder(LayoutInflater.from(mContext).inflate(R.layout.school_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final SchoolViewHolder holder, int position) {

        final SchoolData data = schools.get(position);
        Drawable drawable = null;

        // Groups that share an icon fall through to one case. A group not listed leaves drawable
        // null, so the background the recycled view already had is left in place.
        switch (schoolGroup){

            case ELEMENTARY:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_school_elementary);
                break;

            case MIDDLE:
            case ELEMENTARY_AND_MIDDLE:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_school_middle);
                break;

            case HIGH:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_school_high);
                break;

            case COLLEGE:
            case UNIVERSITY:
            case COLLEGE_AND_UNIVERSITY:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_school_university);
                break;

            case ALL_SCHOOLS_CHANNEL:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.img_all_schools_channel);
        }

        if (drawable != null) {
            holder.image.setBackground(drawable);
        }

        GlideApp.with(mContext)
                .load(CarmenApp.getChannelPicUrl(data.getSchoolName()))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        holder.image.setBackground(null);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(RequestOptions.circleCropTransform())
                .into(holder.image);

        holder.name.setText(data.getSchoolName());

        // A count of zero or less hides both the number and its label instead of showing 0.
        if (data.getSchoolStudentsCount() > 0){
            holder.membersCount.setText(String.format(Locale.getDefault(), "%1$d", data.getSchoolStudentsCount()));
            holder.membersCount.setVisibility(View.VISIBLE);
            holder.membersText.setVisibility(View.VISIBLE);
        } else {
            holder.membersCount.setVisibility(View.GONE);
            holder.membersText.setVisibility(View.GONE);
        }

        StringBuilder descriptionText = new StringBuilder();

        if (!data.getCity().isEmpty()) {

            if (!data.getCity().equalsIgnoreCase("null")) {
                descriptionText.append(data.getCity());

                if (!data.getState().equalsIgnoreCase("null")) {
                    descriptionText.append(", ");
                    descriptionText.append(data.getState());
                }
            } else if (!data.getState().equalsIgnoreCase("null")) {
                descriptionText.append(data.getState());
            }
        }

        holder.schoolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the school by the holder's position when tapped, so it resolves to
                // whatever school that row holds in the current list.
                mListener.onSchoolTapped(schools.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return schools.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain positions, so after changeData the same id can refer to a different
        // school.
        return position;
    }

    public class SchoolViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout schoolLayout;

        private ImageView image;

        private TextView name;
        private TextView membersCount;
        private TextView membersText;

        public SchoolViewHolder(View itemView) {
            super(itemView);

            schoolLayout = (ConstraintLayout) itemView.findViewById(R.id.sexPartnerItem);

            image = (ImageView) itemView.findViewById(R.id.masterImage);

            name = (TextView) itemView.findViewById(R.id.schoolName);
            membersCount = (TextView) itemView.findViewById(R.id.usersCountTextView);
            membersText = (TextView) itemView.findViewById(R.id.usersText);
        }
    }

    public interface SchoolAdapterInteraction {
        void onSchoolTapped(SchoolData data);
    }
}
