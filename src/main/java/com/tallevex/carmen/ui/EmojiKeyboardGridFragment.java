/*
 * Builds one grid of emoji by joining the library's People, Nature, Objects, Places and Symbols
 * lists in that order, and shows them through EmojiKeyboardAdapter with the flag from newInstance.
 * Taps arrive at onItemClick, which looks the emoji up by position and hands it to the listener
 * taken from the host context in onAttach.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.EmojiKeyboardAdapter;

import io.github.rockerhieu.emojicon.emoji.Emojicon;
import io.github.rockerhieu.emojicon.emoji.Nature;
import io.github.rockerhieu.emojicon.emoji.Objects;
import io.github.rockerhieu.emojicon.emoji.People;
import io.github.rockerhieu.emojicon.emoji.Places;
import io.github.rockerhieu.emojicon.emoji.Symbols;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Grid of every emoji, people first. A tapped cell goes to the host activity's
 * OnEmojiconClickedListener.
 */
public class EmojiKeyboardGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    private OnEmojiconClickedListener mListener;

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public static EmojiKeyboardGridFragment newInstance(boolean useSystemDefault) {
        EmojiKeyboardGridFragment fragment = new EmojiKeyboardGridFragment();
        Bundle args = new Bundle();
        args.putBoolean("useSystemDefault", useSystemDefault);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // As a child fragment its context is the host activity, so the activity itself must
        // implement the interface, otherwise attaching throws.
        if (context instanceof OnEmojiconClickedListener) {
            mListener = (OnEmojiconClickedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEmojiconClickedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emojicon_grid, container, false);
        // A fresh list starts with People and the other categories are appended, so each grid
        // position maps into that concatenated order.
        ArrayList<Emojicon> emojicons = new ArrayList<>(Arrays.asList(People.DATA));
        emojicons.addAll(Arrays.asList(Nature.DATA));
        emojicons.addAll(Arrays.asList(Objects.DATA));
        emojicons.addAll(Arrays.asList(Places.DATA));
        emojicons.addAll(Arrays.asList(Symbols.DATA));
        GridView gridView = view.findViewById(R.id.Emoji_GridView);
        gridView.setAdapter(new EmojiKeyboardAdapter(getContext(), emojicons,
                getArguments() != null && getArguments().getBoolean("useSystemDefault")));
        gridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click that arrives after onDetach finds no listener and is dropped.
        if (mListener != null) {
            // The adapter's item at this position is the Emojicon from the list built in
            // onCreateView.
            mListener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
        }
    }
}
