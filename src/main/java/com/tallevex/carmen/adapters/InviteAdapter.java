/*
 * Shows phone contacts read from a Cursor, one row per cursor position, each with the contact's
 * name, photo and an invite control. onBindViewHolder moves the cursor to the row's position,
 * reads the display name, thumbnail URI and phone number, and passes them to the holder's render.
 * render decodes the thumbnail through the content resolver and shows it circle-cropped with
 * Glide, or falls back to a default icon. It then sets the invite control to post an SMS-invite
 * event on the default EventBus. The adapter only reads the cursor it was given; it never closes
 * or replaces it.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.tallevex.carmen.R;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.PhonebookAddUserTabFragmentEvent;
import com.tallevex.carmen.utils.GlideApp;

import de.greenrobot.event.EventBus;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class InviteAdapter extends RecyclerView.Adapter<InviteAdapter.ViewHolder>{

    /**
     * A null cursor makes the list empty and skips every bind.
     */
    Cursor cursor;

    public InviteAdapter(Cursor cursor){
        this.cursor = cursor;
    }

    @Override
    public InviteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_friend_item, parent, false);
        return new InviteAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InviteAdapter.ViewHolder holder, int position) {
        // moveToPosition returns false when position lies outside the cursor's rows; the holder
        // then keeps whatever it showed before.
        if (cursor != null && cursor.moveToPosition(position)) {
            // The cursor must include these three columns, since each value is read through the
            // index getColumnIndex returns.
            String name = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            String thumbUri = cursor.getString(cursor.getColumnIndex(ContactsContract
                            .Contacts.PHOTO_THUMBNAIL_URI));

            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract
                            .CommonDataKinds.Phone.NUMBER));

            holder.render(name, thumbUri, phoneNumber);
        }
    }


    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTv, inviteTv;
        private ImageView picIv;

        public ViewHolder(final View itemView) {
            super(itemView);

            nameTv = itemView.findViewById(R.id.tv_name);
            inviteTv = itemView.findViewById(R.id.btn_recommend);
            picIv = itemView.findViewById(R.id.iv_profile_picture);
        }

        public void render(String name, String photoUrl, String phoneNumber){
            nameTv.setText(name);
            // The thumbnail is decoded on the calling thread before Glide is involved; a null
            // result means there was no URI or the file could not be opened or decoded.
            Bitmap bitmap = loadContactPhotoThumbnail(itemView.getContext(), photoUrl);

            if (bitmap != null) {

                GlideApp
                        .with(itemView.getContext())
                        .load(bitmap)
                        .apply(RequestOptions.circleCropTransform())
                        .into(picIv);

            } else {
                picIv.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.icon_profile_default));
            }

            // A new listener is set on each bind, so a recycled row invites the number it
            // currently shows, captured from this call.
            inviteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // request an SMS invite for this number
                    if(phoneNumber == null || phoneNumber.isEmpty()) return;

                    // Any subscriber on the default EventBus for PhonebookAddUserTabFragmentEvent
                    // receives the START_SMS_INVITE type with this non-empty number.
                    EventBus.getDefault().post(new PhonebookAddUserTabFragmentEvent
                                (LREventType.START_SMS_INVITE, phoneNumber));
                }
            });
        }
    }

    /**
     * Returns the decoded thumbnail, or null when the context or data is null, the URI cannot be
     * opened, no file descriptor is available, or BitmapFactory cannot decode the file.
     */
    private Bitmap loadContactPhotoThumbnail(Context context, String photoData) {
        if (context == null || photoData == null) return null;

        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor afd = null;
        // decodes the thumbnail file to a Bitmap.
        try {
            // Creates a holder for the URI.
            Uri thumbUri;
            // Prepares to open the thumbnail file for reading
            thumbUri = Uri.parse(photoData);

            afd = context.getContentResolver().
                    openAssetFileDescriptor(thumbUri, "r");
            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                // Decodes the bitmap
                return BitmapFactory.decodeFileDescriptor(
                        fileDescriptor, null, null);
            }
        } catch (FileNotFoundException e) {
        } finally {
            // The descriptor is closed on every path, including after a successful return, because
            // the bitmap has already been decoded from it; close failures are ignored.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }

}
