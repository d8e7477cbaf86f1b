/*
 * Shows a list of BenefitData as rows of the benefit_item layout, each displaying only the benefit
 * name. The list starts empty; setData replaces it with the given list and redraws every row.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.BenefitData;

import java.util.ArrayList;

public class BenefitsAdapter extends RecyclerView.Adapter<BenefitsAdapter.BenefitViewHolder> {

    private Context context;
    private ArrayList<BenefitData> benefitsData;

    public BenefitsAdapter(Context context){
        this.context = context;
        this.benefitsData = new ArrayList<>();
    }
    /**
     * The list is stored as given, so changes made to it later appear only after another notify.
     */
    public void setData(ArrayList<BenefitData> data){
        this.benefitsData = data;
        notifyDataSetChanged();
    }
    @Override
    public BenefitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.benefit_item, parent, false);
        return new BenefitViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BenefitViewHolder holder, int position) {
        BenefitData data = benefitsData.get(position);
        holder.render(data);
    }

    @Override
    public int getItemCount() {
        return benefitsData.size();
    }
    /**
     * Caches the name TextView so that binding only has to set its text.
     */
    public class BenefitViewHolder extends RecyclerView.ViewHolder{
        private TextView nameText;
        public BenefitViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
        }

        public void render(BenefitData data){
            nameText.setText(data.getName());
        }
    }
}
