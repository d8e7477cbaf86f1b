/*
 * Builds the hearts shop screen and animates the user's available hearts count toward its current
 * value. The SKU details list goes in through `newInstance` as an argument, is read back in
 * `onCreate`, and is handed to the adapter in `onCreateView`. That method also starts loader 15 on
 * the user profile URI. Each cursor it delivers only triggers `onLoadFinished`, which reads the
 * count from `CarmenApp` rather than from the cursor. Between `onStart` and `onStop`, EventBus
 * delivers `ShopFragmentEvent`s so a finished purchase unlocks the adapter again.
 */
package com.tallevex.carmen.iap;

import android.animation.ValueAnimator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.events.ShopFragmentEvent;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ShopFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ShopFragment.class.getSimpleName();

    /**
     * Holds the displayed count, which doubles as the animation's start value, so each load
     * animates from whatever was last shown.
     */
    private TextView heartsAvailable;

    /**
     * Set in `onCreate` before `onCreateView` passes it to the adapter, so it must already be in
     * the arguments.
     */
    private ArrayList<SkuDetails> skuHeartsArrayList;
    private ShopHeartsAdapter shopHeartsAdapter;

    /**
     * The key "sku_hearts" must match the one read in `onCreate`. A fragment created without these
     * arguments has a null `getArguments()` there.
     */
    public static ShopFragment newInstance(ArrayList<SkuDetails> skuDetails) {
        ShopFragment myFragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("sku_hearts", skuDetails);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skuHeartsArrayList = getArguments().getParcelableArrayList("sku_hearts");
    }

    @Override
    public void onStart() {
        super.onStart();
        // `onStart` runs after `onCreateView`, so `shopHeartsAdapter` is already set when events
        // arrive. Registration is paired with unregister in `onStop`.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shop_new, container, false);
        final RecyclerView shopHeartsList = (RecyclerView) view.findViewById(R.id.shop_hearts_list);
        RecyclerView shopOtherItemsList = (RecyclerView) view.findViewById(R.id.shop_others_list);
        ImageView backFromShop = (ImageView) view.findViewById(R.id.back_from_shop);
        heartsAvailable = (TextView) view.findViewById(R.id.hearts_available);
        RelativeLayout shopContainer = (RelativeLayout) view.findViewById(R.id.shop_content);

        shopHeartsAdapter = new ShopHeartsAdapter(getActivity(), skuHeartsArrayList, true);
        shopHeartsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        shopHeartsList.setNestedScrollingEnabled(false);
        shopHeartsList.setAdapter(shopHeartsAdapter);

        backFromShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment is detached, when `getActivity()` would be
                // null.
                if (isAdded() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // Id 15 must match the cases in `onCreateLoader` and `onLoadFinished`. If a loader with
        // this id already exists, `initLoader` reuses it and redelivers its last cursor.
        getLoaderManager().initLoader(15, null, this);

        // Consume clicks on the fragment's root view
        view.setOnClickListener(null);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader loader;
        switch (i) {
            case 15:
                // Queries every column and row of the profile URI. The rows are never read,
                // because the delivery itself is the refresh signal.
                loader = new CursorLoader(getActivity(),
                        LRProvider.LRUserProfile.CONTENT_URI, null, null, null, null);
                break;
            default:
                // Any other id yields a null loader.
                Log.e(TAG, "onCreateLoader invalid id");
                loader = null;
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        switch (id) {
            case 15:
                if (heartsAvailable != null) {
                    // On the first load the view is empty, so it is seeded with a formatted 0 to
                    // give `parseInt` digits to read.
                    if (heartsAvailable.getText().toString().isEmpty()) {
                        heartsAvailable.setText(NumberFormat.getNumberInstance().format(0));
                    }
                    // Strips every non-digit run so locale grouping is undone: "15,000" becomes
                    // "15000", giving 15000. The animation then runs from that value to the app's
                    // current hearts count cast to int.
                    ValueAnimator animator = ValueAnimator.ofInt(Integer.parseInt
                            (heartsAvailable.getText().toString().replaceAll("\\D+","")),
                            (int) CarmenApp.getUserAvailableHearts());
                    animator.setDuration(500);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Each frame is shown with locale grouping. The next load strips it
                            // again before parsing.
                            heartsAvailable.setText(NumberFormat.getNumberInstance
                                    ().format((int) animation.getAnimatedValue()));
                        }
                    });
                    animator.start();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * EventBus calls this on the main thread because of the method name. Only `PURCHASE_END` acts,
     * letting the adapter start another purchase, and other event types are ignored.
     */
    public void onEventMainThread(ShopFragmentEvent event) {
        switch (event.eventType) {
            case PURCHASE_END:
                shopHeartsAdapter.setPurchaseFlowOngoing(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        // Unregistered before the superclass stops, so no event reaches the fragment after this
        // point.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
