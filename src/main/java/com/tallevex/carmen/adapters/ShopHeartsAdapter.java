/*
 * Lists purchasable heart packs in a RecyclerView, one row per SkuDetails showing a trimmed title
 * and the price. Tapping a row hands its SkuDetails to the hosting activity through
 * OnShopHeartsAdapterInteraction. A shared flag then ignores further taps until the owner calls
 * setPurchaseFlowOngoing(false).
 */
package com.tallevex.carmen.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;

public class ShopHeartsAdapter extends RecyclerView.Adapter<ShopHeartsAdapter.ShopHeartsViewHolder> {

    private static final String TAG = ShopHeartsAdapter.class.getSimpleName();

    private ArrayList<SkuDetails> items;
    private OnShopHeartsAdapterInteraction mCallback;

    /**
     * Gate shared by every row: a tap sets it to true and only setPurchaseFlowOngoing resets it,
     * so a second tap during a purchase does nothing.
     */
    private boolean isPurchaseFlowOngoing;

    public interface OnShopHeartsAdapterInteraction {
        void onPurchaseHeartsTapped(SkuDetails skuDetails);
    }

    /**
     * The activity doubles as the callback, and an activity not implementing
     * OnShopHeartsAdapterInteraction makes construction throw a RuntimeException. A null items
     * list is allowed and yields zero rows.
     */
    public ShopHeartsAdapter(Activity activity, ArrayList<SkuDetails> items, boolean disable) {
        if (activity instanceof OnShopHeartsAdapterInteraction) {
            mCallback = (OnShopHeartsAdapterInteraction) activity;

            this.items = items;
            notifyDataSetChanged();

            isPurchaseFlowOngoing = false;
        } else {
            throw new RuntimeException("Activity " + activity + " must implement OnShopHeartsAdapterInteraction");
        }
    }

    /**
     * Passing false re-enables taps; until then every row click after the first is ignored.
     */
    public void setPurchaseFlowOngoing(boolean isPurchaseFlowOngoing) {
        this.isPurchaseFlowOngoing = isPurchaseFlowOngoing;
    }

    @NonNull
    @Override
    public ShopHeartsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return  new ShopHeartsViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.shop_hearts_item, parent, false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull ShopHeartsViewHolder holder, int position) {
        holder.render(items.get(position));
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    class ShopHeartsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout;
        private TextView itemTitleText;
        private TextView itemPriceText;

        public ShopHeartsViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            itemTitleText = itemView.findViewById(R.id.item_title_text);
            itemPriceText = itemView.findViewById(R.id.item_price_text);
        }

        /**
         * A null entry hides the whole row instead of filling it.
         */
        protected void render(SkuDetails skuDetails) {
            if (skuDetails != null) {
                // Strips each parenthesised part plus one following space, matching lazily up to
                // the first ')': "Pack (Extra) Name" becomes "Pack Name".
                String title = skuDetails.getTitle().replaceAll("\\(.*?\\) ?", "");
                itemTitleText.setText(title);
                itemPriceText.setText(skuDetails.getPrice());

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At click time the item is looked up again by the holder's current
                        // adapter position rather than taken from the bound skuDetails.
                        if (!isPurchaseFlowOngoing) {
                            Log.d(TAG, "onClick: buy id:" + items.get(getAdapterPosition()).getSku());

                            isPurchaseFlowOngoing = true;
                            mCallback.onPurchaseHeartsTapped(items.get(getAdapterPosition()));
                        }
                    }
                });
            } else {
                itemLayout.setVisibility(View.GONE);
            }
        }
    }
}
