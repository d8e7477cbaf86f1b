package com.tallevex.carmen.ui;

import androidx.fragment.app.Fragment;

/**
 * Adds no behaviour beyond the base Fragment.
 */
public class MomentDetailFragment extends Fragment {
}
