/*
 * Callback a host implements to react when a sound it does not own is tapped.
 */
package com.tallevex.carmen.adapters;

import com.tallevex.carmen.data.SoundAndAnimationData;

public interface SoundsAdapter$OnSoundsAdapterInteractionListener {
    void onPurchaseSoundTapped(SoundAndAnimationData soundData);
}
