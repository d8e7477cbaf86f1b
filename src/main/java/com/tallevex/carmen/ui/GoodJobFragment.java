package com.tallevex.carmen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tallevex.carmen.R;

/**
 * Confirmation shown after the contacts for a school request are picked. The host moves on by
 * itself, so the screen has no controls.
 */
public class GoodJobFragment extends Fragment {

    public static GoodJobFragment newInstance() {
        return new GoodJobFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_good_job, container, false);
    }
}
