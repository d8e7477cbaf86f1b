/*
 * Lets the user search schools of one type by typing at least three characters, shows the paged
 * results in a list, and hands the tapped school to the host activity. Each qualifying edit queues
 * a SchoolSearchJob for the first page, and scrolling to the last row of a list of 18 or more
 * queues the next page. Results and errors come back on the main thread as
 * ChooseSchoolFragmentEvent through EventBus, which is registered only between onStart and onStop.
 * Responses either replace or extend currentDisplayedSchools. The text listener, the scroll
 * listener and the event handler share currentResultPage and isLoadingMoreSchools, and these two
 * fields decide the offset of the next request.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.ChooseSchoolAdapter;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChooseSchoolFragmentEvent;
import com.tallevex.carmen.jobs.SchoolSearchJob;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChooseSchoolFragment extends Fragment implements ChooseSchoolAdapter.SchoolAdapterInteraction,
        TextWatcher, TextView.OnEditorActionListener {

    private static final String TAG = ChooseSchoolFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the school type, which onCreate reads back.
     */
    private static final String SCHOOL_TYPE = "school_type";

    private EditText searchSchoolEditText;
    private TextView emptySchoolsTextView;
    private RecyclerView schoolsRecyclerView;
    private TextView clearEditTextButton;
    private TextView cantFindSchoolButton;
    private ImageView backImage;

    private ChooseSchoolAdapter mAdapter;

    /**
     * School type taken from the arguments, or 0 if the fragment was created without them. It
     * picks the adapter's school group and the group sent with every search.
     */
    private int schoolType;

    /**
     * Host activity, set in onAttach. onAttach throws if the host does not implement the
     * interface, so later calls use it without a check.
     */
    private OnChooseSchoolFragmentInteraction mCallback;

    // callbacks from this fragment to the hosting activity
    public interface OnChooseSchoolFragmentInteraction {
        void showChooseGrade(SchoolData school);
        void cantFindMySchoolTapped();
        void backButtonTapped();
    }

    @Override
    public void onAttach(Context context) {
        // this checks the current context against the Interface to make sure
        // it has been implemented correctly
        super.onAttach(context);

        if (context instanceof OnChooseSchoolFragmentInteraction) {
            mCallback = (OnChooseSchoolFragmentInteraction) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnDialogDismiss");
        }
    }

    /**
     * Zero-based page of the current search. Each request asks for offset currentResultPage * 18,
     * so page 2 starts at item 36.
     */
    private int currentResultPage;
    /**
     * Set when a next-page request goes out and cleared by SCHOOL_MORE_RESULTS_RESPONSE,
     * SCHOOL_SEARCH_RESULT_ERROR or a fresh search. It
     * keeps repeated scroll callbacks from queuing the same page twice.
     */
    private boolean isLoadingMoreSchools;

    /**
     * Items shown in the list. A first-page response replaces it and each next-page response
     * extends it, and its size drives the paging check in the scroll listener.
     */
    private ArrayList<SchoolData> currentDisplayedSchools = new ArrayList<>();

    /**
     * Query of the latest search of three or more characters. loadMoreSchools reuses it so later
     * pages match the first one.
     */
    private String searchKeywords;

    public ChooseSchoolFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChooseSchoolFragment.
     */
    public static ChooseSchoolFragment newInstance(int type) {
        // The type goes into the arguments rather than a field, so the framework restores it when
        // it recreates the fragment.
        ChooseSchoolFragment fragment = new ChooseSchoolFragment();
        Bundle args = new Bundle();
        args.putInt(SCHOOL_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means events posted while the fragment is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            schoolType = getArguments().getInt(SCHOOL_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_choose_school, container, false);

        searchSchoolEditText = (EditText) view.findViewById(R.id.search_school);
        emptySchoolsTextView =  (TextView) view.findViewById(R.id.empty_schools);
        schoolsRecyclerView = (RecyclerView) view.findViewById(R.id.schools_rv);
        clearEditTextButton = (TextView) view.findViewById(R.id.clear_edittext_button);
        cantFindSchoolButton = (TextView) view.findViewById(R.id.cant_find_school_text);

        backImage = (ImageView) view.findViewById(R.id.back_image);

        // The adapter gets this fragment as its tap listener, which makes onSchoolTapped the path
        // from a row to the host.
        mAdapter = new ChooseSchoolAdapter(getActivity(), this, SchoolData.SchoolGroup.valueOf(schoolType));
        mAdapter.setHasStableIds(true);

        schoolsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        schoolsRecyclerView.setAdapter(mAdapter);

        // Resets the paging guard each time the view is rebuilt, so a request left pending by an
        // earlier view cannot block paging.
        isLoadingMoreSchools = false;

        schoolsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // results come in pages of 18; load the next page when the last item is visible
                if (currentDisplayedSchools.size() >= 18) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    // Example: with 18 schools, a last visible position of 17 equals size - 1 and
                    // calls loadMoreSchools. Its guard then ignores further scroll callbacks at
                    // that position.
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    int size = currentDisplayedSchools.size();

                    if (lastVisible == size - 1) {
                        loadMoreSchools();
                    }
                }
            }
        });

        clearEditTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSchoolEditText.setText("");
            }
        });

        // The list starts hidden behind the empty text until a response brings at least one
        // school.
        emptySchoolsTextView.setVisibility(View.VISIBLE);
        schoolsRecyclerView.setVisibility(View.GONE);

        searchSchoolEditText.addTextChangedListener(this);
        searchSchoolEditText.setOnEditorActionListener(this);

        cantFindSchoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.cantFindMySchoolTapped();
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.backButtonTapped();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested before showSoftInput so the keyboard opens for the search field. The
        // manager may be null, hence the check.
        searchSchoolEditText.requestFocus();
        if(imm!=null) {
            imm.showSoftInput(searchSchoolEditText, 1);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button shows for any text. Clearing the field comes back here with empty text
        // and empties the list.
        if (s.toString().length() > 0) {
            clearEditTextButton.setVisibility(View.VISIBLE);
        } else {
            clearEditTextButton.setVisibility(View.GONE);
        }

        // Searches start at three characters. Each further edit starts a new first-page search at
        // offset 0, and the final argument is false here and true for next-page requests.
        if (s.toString().length() > 2) {
            searchKeywords = s.toString();
            currentResultPage = 0;
            // A fresh search drops any next-page request it supersedes, so its guard is released.
            isLoadingMoreSchools = false;

            CarmenApp.getInstance().getJobManager().addJobInBackground(new SchoolSearchJob(
                    SchoolData.getSchoolGroupForServer(schoolType),
                    searchKeywords,
                    currentResultPage * 18,
                    CarmenApp.loadCountryCode(),
                    false));

            cantFindSchoolButton.setVisibility(View.VISIBLE);

        } else {
            // Below three characters the adapter gets an empty list and the empty-state hint
            // returns.
            mAdapter.changeData(new ArrayList<SchoolData>());
            shouldShowHint(0);

            cantFindSchoolButton.setVisibility(View.GONE);
        }
    }

    /**
     * Queues the page after currentResultPage with the last search's keywords. The guard makes
     * this a no-op while a next-page request is outstanding, and the error handler rolls the page
     * back if that request fails.
     */
    public void loadMoreSchools() {
        if (!isLoadingMoreSchools) {

            isLoadingMoreSchools = true;

            currentResultPage++;

            CarmenApp.getInstance().getJobManager().addJobInBackground(new SchoolSearchJob(
                    SchoolData.getSchoolGroupForServer(schoolType),
                    searchKeywords,
                    currentResultPage * 18,
                    CarmenApp.loadCountryCode(),
                    true));
        }
    }

    /**
     * Only the search action is consumed. Any other action returns false and gets the default
     * editor handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                // With fewer than 3 characters the search key only shows a hint toast. Otherwise
                // it just hides the keyboard, because afterTextChanged has already started the
                // search.
                if (searchSchoolEditText.getText().toString().length() < 3) {
                    Toast.makeText(getActivity(), R.string.type_three_characters_hint, Toast.LENGTH_LONG).show();

                } else {
                    dismissKeyboard();
                }
                handled = true;
                break;
        }
        return handled;
    }

    private void dismissKeyboard() {
        searchSchoolEditText.clearFocus();

        // Without an attached activity there is no input manager to ask, so only the focus is
        // cleared.
        if (isAdded() && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm!=null) {
                imm.hideSoftInputFromWindow(searchSchoolEditText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onSchoolTapped(SchoolData school) {
        // Hides the keyboard before handing the chosen school to the host.
        dismissKeyboard();

        mCallback.showChooseGrade(school);
    }

    /**
     * Shows the list when dataSize is above zero and the empty text otherwise, never both at once.
     */
    private void shouldShowHint(int dataSize) {
        if (dataSize > 0) {
            emptySchoolsTextView.setVisibility(View.GONE);
            schoolsRecyclerView.setVisibility(View.VISIBLE);

        } else {
            emptySchoolsTextView.setVisibility(View.VISIBLE);
            schoolsRecyclerView.setVisibility(View.GONE);
        }
    }

    // This method will be called when a ChooseSchoolFragmentEvent is posted
    @SuppressWarnings("unchecked")
    public void onEventMainThread(ChooseSchoolFragmentEvent event) {
        // A response either replaces or extends the list, and any other event type is ignored.
        if (event != null) {
            switch (event.eventType) {
                // pick up the response for requesting schools for search results
                case SCHOOL_SEARCH_RESULT_RESPONSE:

                    // The cast assumes event.data holds an ArrayList of SchoolData for this event
                    // type.
                    ArrayList<SchoolData> itemsToDisplay = (ArrayList<SchoolData>) event.data;

                    // The old list is emptied, and the response list becomes the one the adapter
                    // shows and later pages are appended to.
                    currentDisplayedSchools.clear();
                    currentDisplayedSchools = itemsToDisplay;

                    mAdapter.changeData(currentDisplayedSchools);
                    shouldShowHint(currentDisplayedSchools.size());

                    break;

                case SCHOOL_MORE_RESULTS_RESPONSE:
                    ArrayList<SchoolData> moreItems = (ArrayList<SchoolData>) event.data;

                    // Releasing the guard lets the next scroll to the end request the following
                    // page.
                    isLoadingMoreSchools = false;

                    // Example: 18 shown plus 18 more gives 36, so the next request fires at last
                    // visible position 35 with page 2, offset 36.
                    currentDisplayedSchools.addAll(moreItems);

                    mAdapter.changeData(currentDisplayedSchools);
                    shouldShowHint(currentDisplayedSchools.size());

                    break;

                // pick up a server response error for searching for schools
                case SCHOOL_SEARCH_RESULT_ERROR:

                    // A failed next page is asked for again on the next scroll.
                    if (isLoadingMoreSchools) {
                        isLoadingMoreSchools = false;
                        // Example: if page 1 fails, the page drops back to 0 and the next scroll
                        // to the end asks again for offset 18. A failed first-page search leaves
                        // both the page and the list as they were.
                        currentResultPage--;
                    }

                    // The same short toast is shown for first-page and next-page failures.
                    Toast.makeText(getActivity(),
                            getString(R.string.username_submit_error),
                            Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    }
}
