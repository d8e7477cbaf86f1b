/*
 * Shows one button per SoundAndAnimationData, with an icon loaded from the app's files directory
 * and a lock badge on sounds that are not owned. Tapping an owned sound posts an EventBus event
 * whose type depends on whether the MomentActivity is host. Tapping a locked sound passes it to
 * the listener that the context implements.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class SoundsRecyclerAdapter extends RecyclerView.Adapter<SoundsRecyclerAdapter.ViewHolder> {

    private static final String TAG = SoundsRecyclerAdapter.class.getSimpleName();

    private ArrayList<SoundAndAnimationData> soundNamesList;
    private Context mContext;

    private SoundsAdapter$OnSoundsAdapterInteractionListener mCallback;

    /**
     * The context must be both the purchase listener and, for clicks, a MomentActivity. The first
     * is checked here and rethrown with a clearer message; the second fails only at tap time.
     */
    public SoundsRecyclerAdapter(Context context, ArrayList<SoundAndAnimationData> data) {
        mContext = context;
        soundNamesList = data;

        try {
            mCallback = (SoundsAdapter$OnSoundsAdapterInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SoundsAdapter.OnSoundsAdapterInteractionListener");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sound_item_layout, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.render(soundNamesList.get(position));
    }

    /**
     * The data list must be non-null, since its size is read without a check.
     */
    @Override
    public int getItemCount() {
        return soundNamesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.sound_item_button)
        ImageButton soundItemButton;

        @BindView(R.id.sound_locked)
        ImageView soundLocked;

        public ViewHolder(View itemView) {
            super(itemView);

            // Fills soundItemButton and soundLocked through the generated
            // SoundsRecyclerAdapter$ViewHolder_ViewBinding, so both ids must exist in
            // sound_item_layout.
            ButterKnife.bind(this, itemView);
        }

        public void render(final SoundAndAnimationData data) {
            Log.d(TAG, "Sound Name = " + data.getName());

            // The icon is read from the app files dir as "<name>.png", so "drum" maps to
            // "drum.png". If that file is missing, the button shows the layout's default play icon.
            File file = new File(mContext.getFilesDir(), data.getName() + ".png");

            if (file.exists()) {
                Log.d(TAG, "Image file exists" + file.getPath());

                // The first decode, with inJustDecodeBounds set, only reads the image size into
                // options and returns null. With inSampleSize 1, the second decode loads the file
                // at full resolution.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);

                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);

                soundItemButton.setImageBitmap(bitmap);
            } else {
                soundItemButton.setImageResource(R.drawable.icon_soundeffects_white_play);
            }


            // Lock visibility is set in both branches, so a recycled holder never keeps a previous
            // row's state.
            if (data.isOwned()) {
                soundLocked.setVisibility(View.GONE);
            } else {
                soundLocked.setVisibility(View.VISIBLE);
            }

            soundItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "soundItemButton Clicked for sound " + data.getName());

                    // Ownership is read when the tap happens, from the same data object bound at
                    // render time.
                    if (data.isOwned()) {
                        // A host broadcasts the play signal itself, while any other participant
                        // asks the host to play; both events carry only the sound name.
                        if (((MomentActivity) mContext).isHost()) {
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SEND_PLAY_SOUND_SIGNAL, data.getName()));
                        } else {
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SEND_REQUEST_PLAY_SOUND_SIGNAL_TO_HOST, data.getName()));
                        }
                    } else {
                        mCallback.onPurchaseSoundTapped(data);
                    }
                }
            });
        }
    }
}
