/*
 * Offers the school levels for the user's country as tappable entries, plus an entry for not going
 * to school, and reports the choice to the host activity. Unless it was opened to change the
 * school, it first runs a CursorLoader over channels marked as followed. If any exist, the host is
 * told to end school selection, and only if none exist are the entries built. A loading overlay
 * covers the screen from view creation until one of these outcomes, and a country code missing
 * from the supported list ends selection at once. The host must implement
 * OnChooseSchoolTypeListener, which onAttach enforces.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.provider.LRProvider;

import java.util.ArrayList;
import java.util.Arrays;

public class ChooseSchoolTypeFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ChooseSchoolTypeFragment.class.getSimpleName();

    /**
     * Argument key for the flag that skips the followed-channels check and shows the entries at
     * once.
     */
    private static final String CHANGE_SCHOOL = "change_school";

    private OnChooseSchoolTypeListener mListener;

    /**
     * Country codes from resources, loaded in onCreate because onCreateView needs them to decide
     * whether to end selection right away.
     */
    private ArrayList<String> supportedCountryCodes;

    /**
     * Container the generated entries are appended to, in the order given to setAndAddViews.
     */
    private LinearLayout schoolTypeLayout;
    /**
     * Overlay shown while the followed-channels query runs or after the user has declined school.
     * It is hidden once entries are on screen.
     */
    private RelativeLayout loadingOverlay;

    /**
     * Pass true when the user is changing an existing school. The entries are then built in
     * onCreateView without querying channels.
     */
    public static ChooseSchoolTypeFragment newInstance(boolean changeSchool) {
        Bundle args = new Bundle();
        args.putBoolean(CHANGE_SCHOOL, changeSchool);
        ChooseSchoolTypeFragment fragment = new ChooseSchoolTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ChooseSchoolTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] codes = getResources().getStringArray(R.array.supported_country_codes);
        supportedCountryCodes = new ArrayList<>(Arrays.asList(codes));

        if (getArguments() != null) {
            boolean changingSchool = getArguments().getBoolean(CHANGE_SCHOOL);

            // Loader 10 is the only id that onCreateLoader and onLoadFinished handle. Its result
            // decides between showing the entries and ending selection.
            if (!changingSchool) {
                getLoaderManager().initLoader(10, null, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_choose_school_type, container, false);

        loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay);
        schoolTypeLayout = (LinearLayout) view.findViewById(R.id.school_type_layout);

        // Visible by default. Only the change-school branch below or an empty query result in
        // onLoadFinished hides it.
        loadingOverlay.setVisibility(View.VISIBLE);

        // Runs before the change-school branch and does not return, so that branch still runs
        // afterwards. For a code with no case in setSchoolTypeSelection, no entries are added.
        if (!supportedCountryCodes.contains(CarmenApp.loadCountryCode())) {
            mListener.onEndSchoolSelection();
        }

        if (getArguments() != null) {
            boolean changingSchool = getArguments().getBoolean(CHANGE_SCHOOL);

            if (changingSchool) {
                // The change-school path never starts the loader, so the entries must be built and
                // the overlay hidden right here.
                setSchoolTypeSelection();
                loadingOverlay.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Appends the not-going-to-school entry to the end of the given list, styles every entry
     * alike, and adds them to schoolTypeLayout in list order. Calling it again would append a
     * second set. It does not touch the click listeners set on the country entries afterwards.
     */
    private void setAndAddViews(ArrayList<TextView> views) {
        TextView dontGoToSchool = new TextView(getContext());
        dontGoToSchool.setText(getString(R.string.dont_go_to_school));
        dontGoToSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A confirmation dialog guards this entry. Yes reports notGoingToSchool to the
                // host and covers the screen with the overlay, while cancel only closes the
                // dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setMessage(getString(R.string.dont_go_to_school_alert_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                mListener.notGoingToSchool();

                                loadingOverlay.setVisibility(View.VISIBLE);

                                alertDialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
        views.add(dontGoToSchool);

        // One LayoutParams instance is shared by every entry, so all get full width, wrapped
        // height and the same bottom margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // convert the 15dp to its corresponding pixel equivalent for runtime adjusting of view
        float dpValue = 15.0f; // margin in dips
        // applyDimension multiplies the dip value by the screen density, so at density 2.0 the
        // 15dp margin becomes 30 pixels after rounding.
        float paddingPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                getResources().getDisplayMetrics());

        lp.setMargins(0, 0, 0, Math.round(paddingPixel));

        for (TextView tv :
                views) {
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.darkBlueGreen));
            // Every entry, including the not-going-to-school one, gets the same gravity, color,
            // 16sp text size and background.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.permissions_bg));
            tv.setLayoutParams(lp);

            schoolTypeLayout.addView(tv);
        }
    }

    /**
     * Builds the entries for the country returned by CarmenApp.loadCountryCode. Each tap sends the
     * int value of a SchoolData.SchoolGroup to the host through onSchoolTypeSelected.
     */
    private void setSchoolTypeSelection() {
        switch (CarmenApp.loadCountryCode()) {
            // FI: three entries, sending ELEMENTARY_AND_MIDDLE, HIGH and COLLEGE_AND_UNIVERSITY.
            case "FI":
                TextView elementaryMiddleSchoolTextView = new TextView(getContext());
                TextView highSchoolTextView = new TextView(getContext());
                TextView collegeTextView = new TextView(getContext());

                elementaryMiddleSchoolTextView.setText(getString(R.string.elementary_middle));
                highSchoolTextView.setText(getString(R.string.high_school));
                collegeTextView.setText(getString(R.string.college));

                ArrayList<TextView> textViews = new ArrayList<>();
                textViews.add(elementaryMiddleSchoolTextView);
                textViews.add(highSchoolTextView);
                textViews.add(collegeTextView);

                setAndAddViews(textViews);

                elementaryMiddleSchoolTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.ELEMENTARY_AND_MIDDLE.getValue());
                    }
                });

                highSchoolTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.HIGH.getValue());
                    }
                });

                collegeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.COLLEGE_AND_UNIVERSITY.getValue());
                    }
                });
                break;

            // US: four entries, with elementary and middle school split into ELEMENTARY and
            // MIDDLE.
            case "US":
                TextView elementarySchoolTextView = new TextView(getContext());
                TextView middleSchoolTextView = new TextView(getContext());
                TextView highSchoolTextView2 = new TextView(getContext());
                TextView collegeTextView2 = new TextView(getContext());

                elementarySchoolTextView.setText(getString(R.string.elementary));
                middleSchoolTextView.setText(getString(R.string.middle));
                highSchoolTextView2.setText(getString(R.string.high_school));
                collegeTextView2.setText(getString(R.string.college));

                ArrayList<TextView> textViews2 = new ArrayList<>();
                textViews2.add(elementarySchoolTextView);
                textViews2.add(middleSchoolTextView);
                textViews2.add(highSchoolTextView2);
                textViews2.add(collegeTextView2);

                setAndAddViews(textViews2);

                elementarySchoolTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.ELEMENTARY.getValue());
                    }
                });

                middleSchoolTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.MIDDLE.getValue());
                    }
                });

                highSchoolTextView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.HIGH.getValue());
                    }
                });

                collegeTextView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.COLLEGE_AND_UNIVERSITY.getValue());
                    }
                });
                break;
            // PH: the same three entries and values as FI.
            case "PH":
                TextView elementaryMiddleSchoolTextView3 = new TextView(getContext());
                TextView highSchoolTextView4 = new TextView(getContext());
                TextView collegeTextView4 = new TextView(getContext());

                elementaryMiddleSchoolTextView3.setText(getString(R.string.elementary_middle));
                highSchoolTextView4.setText(getString(R.string.high_school));
                collegeTextView4.setText(getString(R.string.college));

                ArrayList<TextView> textViews4 = new ArrayList<>();
                textViews4.add(elementaryMiddleSchoolTextView3);
                textViews4.add(highSchoolTextView4);
                textViews4.add(collegeTextView4);

                setAndAddViews(textViews4);

                elementaryMiddleSchoolTextView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.ELEMENTARY_AND_MIDDLE.getValue());
                    }
                });

                highSchoolTextView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.HIGH.getValue());
                    }
                });

                collegeTextView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.COLLEGE_AND_UNIVERSITY.getValue());
                    }
                });
                break;
            // RO: three entries whose taps send ELEMENTARY, MIDDLE and COLLEGE_AND_UNIVERSITY.
            case "RO":

                TextView elementarySchoolTextView2 = new TextView(getContext());
                TextView middleSchoolTextView2 = new TextView(getContext());
                TextView collegeTextView5 = new TextView(getContext());

                elementarySchoolTextView2.setText(getString(R.string.elementary_middle));
                middleSchoolTextView2.setText(getString(R.string.high_school));
                collegeTextView5.setText(getString(R.string.college));

                ArrayList<TextView> textViews5 = new ArrayList<>();
                textViews5.add(elementarySchoolTextView2);
                textViews5.add(middleSchoolTextView2);
                textViews5.add(collegeTextView5);

                setAndAddViews(textViews5);

                elementarySchoolTextView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.ELEMENTARY.getValue());
                    }
                });

                middleSchoolTextView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.MIDDLE.getValue());
                    }
                });

                collegeTextView5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onSchoolTypeSelected(SchoolData.SchoolGroup.COLLEGE_AND_UNIVERSITY.getValue());
                    }
                });

                break;
            // Any other code adds nothing, not even the not-going-to-school entry, because
            // setAndAddViews is called only inside the cases.
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws for a host without the interface, so every later mListener call can rely on it
        // between attach and detach.
        if (context instanceof OnChooseSchoolTypeListener) {
            mListener = (OnChooseSchoolTypeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        mListener = null;
    }

    /**
     * Forwards a school type value straight to the host, bypassing the entries.
     */
    public void onTypeTapped(int type) {
        mListener.onSchoolTypeSelected(type);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // Only id 10 gets a loader. Any other id is logged and null is returned.
        switch (id) {
            case 10:
                String selection = "followingStatus = ? ";
                // The column is matched against the ordinal of FOLLOWING as text, so reordering
                // LRChannelData.FollowingStatus would change which rows match. The null projection
                // reads all columns, and the null sort order leaves row order to the provider.
                String[] selectionArgs = {Integer.toString(LRChannelData.FollowingStatus.FOLLOWING.ordinal())};
                loader = new CursorLoader(getContext(),
                        LRProvider.LRChannelsContract.CONTENT_URI,
                        null,
                        selection,
                        selectionArgs,
                        null);
                break;
            default:
                Log.e(TAG, "Invalid cursor loader id: " + id);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 10:
                // A null or empty cursor means no followed channels, so the user picks a school
                // type and the overlay is removed.
                if (data == null || !data.moveToFirst()) {
                    setSchoolTypeSelection();

                    loadingOverlay.setVisibility(View.GONE);

                } else {
                    // Otherwise the overlay stays up, and the cursor is closed and the loader
                    // destroyed before the host is told to end selection, so no later reload of
                    // loader 10 reaches this method.
                    loadingOverlay.setVisibility(View.VISIBLE);

                    data.close();

                    getLoaderManager().destroyLoader(10);

                    mListener.onEndSchoolSelection();
                }
                break;
        }
    }

    /**
     * The fragment keeps nothing from the cursor, so there is nothing to release when the loader
     * resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Callbacks the host activity implements. onSchoolTypeSelected receives a
     * SchoolData.SchoolGroup value.
     */
    public interface OnChooseSchoolTypeListener {
        void onSchoolTypeSelected(int type);
        void notGoingToSchool();
        void onEndSchoolSelection();
    }
}
