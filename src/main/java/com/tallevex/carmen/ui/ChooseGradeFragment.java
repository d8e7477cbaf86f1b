/*
 * Lets the user pick and confirm a grade, or a year for a college or university, in the school
 * passed to newInstance. onCreate restores the school from the arguments, and onCreateView fills a
 * RecyclerView from the school's grades and letters. The adapter calls onGradeTapped, which opens
 * a confirmation popup. Confirming shows a loading overlay and passes the indices to the host
 * activity, which must implement OnGradeFragmentInteractionListener. Error events received over
 * EventBus while started hide the overlay and show a toast.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.ChooseGradeAdapter;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChooseGradeFragmentEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseGradeFragment extends Fragment implements ChooseGradeAdapter.GradeAdapterInteraction
{
	/**
	 * Replaced from selectedSchool in onCreateView. onGradeTapped indexes both lists with the
	 * indices the adapter reports.
	 */
	private ArrayList<String> grades;
	private ArrayList<String> letters;

	private RelativeLayout parent;
	private RelativeLayout loadingOverlay;

	private SchoolData selectedSchool;

	private ChooseGradeFragment.OnGradeFragmentInteractionListener mListener;

	/**
	 * Starts with empty lists so the fields are not null before onCreateView replaces them.
	 */
	public ChooseGradeFragment()
	{
		grades = new ArrayList<>();
		letters = new ArrayList<>();
	}

	/**
	 * The school travels as a Parcelable argument under selected_school, so it is available again
	 * when the fragment is recreated from its arguments.
	 */
	public static ChooseGradeFragment newInstance(final SchoolData selectedSchool)
	{
		final ChooseGradeFragment fragment = new ChooseGradeFragment();
		final Bundle args = new Bundle();
		args.putParcelable("selected_school", selectedSchool);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onStart()
	{
		EventBus.getDefault().register(this);
		super.onStart();
	}


	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// selectedSchool stays null without arguments, yet onCreateView dereferences it, so the
		// fragment has to be built through newInstance with a school.
		if (getArguments() != null)
		{
			selectedSchool = getArguments().getParcelable("selected_school");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{

		final View view = inflater.inflate(R.layout.fragment_choose_grade, container, false);
		final RecyclerView list = (RecyclerView) view.findViewById(R.id.choose_grade_recycler_view);
		final TextView header = (TextView) view.findViewById(R.id.text_view_choose_grade_header);
		loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay);
		parent = (RelativeLayout) view.findViewById(R.id.activity_select_grade);

		// Colleges and universities label the list as years and other schools as grades. The same
		// test picks the popup text in onGradeTapped.
		if(selectedSchool.isCollegeOrUniversity())
		{
			header.setText(getString(R.string.choose_your_year));
		}
		else
		{
			header.setText(getString(R.string.choose_your_grade));
		}

		grades = selectedSchool.getGrades(getContext());
		letters = selectedSchool.getLetters(getContext());

		final ChooseGradeAdapter adapter = new ChooseGradeAdapter(grades, letters, selectedSchool, this);


		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setAdapter(adapter);

		view.findViewById(R.id.button_choose_grade_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.onBackTapped();
			}
		});

		return view;
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
		// A host without the listener fails at attach time rather than at the first tap.
		if (context instanceof ChooseGradeFragment.OnGradeFragmentInteractionListener)
		{
			mListener = (ChooseGradeFragment.OnGradeFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement OnGradeFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropped on detach so the fragment stops referring to the host activity.
		mListener = null;
	}

	@Override
	public void onGradeTapped(final int gradeIndex, final int letterIndex)
	{
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View popupLayout = inflater.inflate(R.layout.school_confirmation_dialog, null);
		final PopupWindow popupWindow = new PopupWindow(popupLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		final TextView schoolName = (TextView) popupLayout.findViewById(R.id.school_name_text_view);
		final TextView textGradeView = (TextView) popupLayout.findViewById(R.id.text_view_grade_letter);
		schoolName.setText(selectedSchool.getSchoolName());

		if(selectedSchool.isCollegeOrUniversity())
		{
			// A college entry shows the grade alone, though letterIndex is still passed on when
			// confirmed. Other schools show grade then letter: grades[2] = 3 and letters[0] = A
			// give 3 A.
			textGradeView.setText(String.format(Locale.getDefault(), "%1$s", grades.get(gradeIndex)));
		}
		else
		{
			textGradeView.setText(String.format(Locale.getDefault(), "%1$s %2$s", grades.get(gradeIndex), letters.get(letterIndex)));
		}

		popupLayout.findViewById(R.id.confirm_school_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();

				// The overlay stays up after confirming. In this class only the error events below
				// hide it again.
				loadingOverlay.setVisibility(View.VISIBLE);
				mListener.onGradeSelected(gradeIndex, letterIndex);
			}
		});

		popupLayout.findViewById(R.id.cancel_school_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				popupWindow.dismiss();
			}
		});

		// The background drawable, together with the outside-touchable and focusable flags, lets a
		// tap outside or the back key dismiss the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.transparent)));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.AnimationPopup);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public void onEventMainThread(ChooseGradeFragmentEvent chooseGradeFragmentEvent)
	{
		switch (chooseGradeFragmentEvent.eventType)
		{
			// Both failures share one message and clear the overlay so the user can choose again.
			case FOLLOW_SCHOOL_FAILED:
			case CHANGE_SCHOOL_REQUEST_ERROR:
				Toast.makeText(getActivity(), getString(R.string.username_submit_error), Toast.LENGTH_SHORT).show();
				loadingOverlay.setVisibility(View.GONE);
				break;

			default:
				break;
		}
	}

	/**
	 * Implemented by the host activity: onGradeSelected receives the confirmed indices and
	 * onBackTapped is called by the back button.
	 */
	public interface OnGradeFragmentInteractionListener
	{
		void onGradeSelected(int gradeIndex, int letterIndex);

		void onBackTapped();
	}
}
