/*
 * Queues GetPreferredLanguageListJob once, when the fragment is created, and queues
 * UserLanguagesUpdateJob once, when it is destroyed. In between, a CursorLoader reads LRProvider's
 * preferred-languages table and hands each cursor to PreferredLanguagesAdapter, which fills the
 * RecyclerView. The views are bound with ButterKnife in onCreateView and unbound in onDestroyView.
 */
package com.tallevex.carmen.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.rey.material.widget.ImageButton;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.PreferredLanguagesAdapter;
import com.tallevex.carmen.jobs.GetPreferredLanguageListJob;
import com.tallevex.carmen.jobs.UserLanguagesUpdateJob;
import com.tallevex.carmen.provider.LRProvider;

/**
 * Lets the user pick the languages of the moments they see. The list is fetched when the screen
 * opens, and the choice is sent to the server when it closes.
 */
public class PreferredLanguagesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    @BindView(R.id.backButton)
    ImageButton backButton;
    @BindView(R.id.preferredLanguagesRecyclerView)
    RecyclerView preferredLanguagesRecyclerView;

    private Unbinder unbinder;
    private PreferredLanguagesAdapter preferredLanguagesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs in onCreate rather than onCreateView, so recreating only the view, as on
        // returning from the back stack, does not fetch the list again.
        CarmenApp.getInstance().getJobManager().addJobInBackground(new GetPreferredLanguageListJob());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preferred_languages, container, false);
        // The Unbinder is kept so that onDestroyView can release the bound views once the view is
        // gone.
        unbinder = ButterKnife.bind(this, rootView);

        preferredLanguagesAdapter = new PreferredLanguagesAdapter(getContext());
        preferredLanguagesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        preferredLanguagesRecyclerView.setAdapter(preferredLanguagesAdapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Loader id 16 must stay unique among this fragment's loaders. If the loader already
        // exists, for example after the view is recreated from the back stack, initLoader
        // redelivers its last cursor to the new adapter.
        LoaderManager.getInstance(this).initLoader(16, null, this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs in onDestroy, not onDestroyView, so the update is queued once, when the
        // fragment itself ends, after all picks are made.
        CarmenApp.getInstance().getJobManager().addJobInBackground(new UserLanguagesUpdateJob());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection or selection is given, so the query returns every column and row, ordered
        // by language name ascending.
        return new CursorLoader(getContext(), LRProvider.LRPreferredLanguages.CONTENT_URI, null, null, null,
                LRProvider.LRPreferredLanguages.COLUMN_LANGUAGE_NAME + " asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        preferredLanguagesAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the loader's cursor is about to be closed, so the adapter must drop it here.
        preferredLanguagesAdapter.changeCursor(null);
    }
}
