/*
 * Shows a school ranking screen made of two parts. The header shows the user's own school, parsed
 * from a JSON string in the default shared preferences. Below it is a list of schools loaded
 * through a CursorLoader from LRProvider's channels URI. onCreate starts loader 4 and parses the
 * stored school, and onCreateView builds the header and an empty adapter. onLoadFinished then
 * splits the cursor rows into the first three, shown in fixed top-3 slots, and the rest, handed to
 * the adapter. Taps on the own-school header and the top-3 block go to the host through
 * OnFragmentInteractionListener, which onAttach requires.
 */
package com.tallevex.carmen.ui

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.tallevex.carmen.CarmenApp
import com.tallevex.carmen.R
import com.tallevex.carmen.adapters.SchoolsAdapter
import com.tallevex.carmen.data.LRChannelData
import com.tallevex.carmen.data.SchoolData
import com.tallevex.carmen.provider.LRProvider
import com.tallevex.carmen.utils.GlideApp
import com.tallevex.carmen.utils.StringUtils

import kotlinx.android.synthetic.main.fragment_schools.view.*

import java.text.NumberFormat

import kotlin.math.min

/**
 * A simple [Fragment] subclass.
 * Use the [SchoolsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SchoolsFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Parsed once in onCreate, so later preference changes are not seen until the fragment is
     * recreated. When null, the header shows no_school_tv instead of school details.
     */
    private var ownSchool: SchoolData? = null

    /**
     * Set in onAttach. Read with ?. for the own-school tap and with !! for the top-3 tap.
     */
    var mListener: OnFragmentInteractionListener? = null
    /**
     * Created in onCreateView. onLoadFinished dereferences it with !!, while onLoaderReset
     * tolerates null.
     */
    private var schoolsAdapter: SchoolsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 4 is the id of the schools loader
        loaderManager.initLoader(4, null, this)

        val gson = Gson()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val ownSchoolStr = sp.getString("ownSchool", "")
        // If the stored string gives no school, this leaves null, which selects the no-school
        // branch in onCreateView.
        ownSchool = gson.fromJson(ownSchoolStr, SchoolData::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_schools, container, false)

        rootView.schools_recycler.layoutManager = LinearLayoutManager(context)
        // Starts empty; rows arrive later through updateData in onLoadFinished.
        schoolsAdapter = SchoolsAdapter(ArrayList())
        rootView.schools_recycler.adapter = schoolsAdapter

        if (ownSchool != null) {
            rootView.school_name_tv.text = ownSchool!!.schoolName
            // Uses the default locale's number format, so 12345 becomes "12,345" in an English
            // (US) locale.
            rootView.hearts_count_tv.text = NumberFormat.getNumberInstance().format(ownSchool!!.heartsSchoolCount)
            rootView.student_count_tv.text = ownSchool!!.schoolStudentsCount.toString()
            rootView.emoji_country_tv.text = StringUtils.getEmojiForCountry(ownSchool!!.owner)

            GlideApp
                    .with(this)
                    .load(CarmenApp.getChannelPicUrl(ownSchool!!.schoolName))
                    .into(rootView.school_avatar_iv)


            // The lambda reads ownSchool!! when tapped; it is only installed in this branch, where
            // ownSchool was non-null.
            rootView.own_school_view.setOnClickListener {
                mListener?.onOwnSchoolTapped(ownSchool!!.schoolId)
            }
            rootView.no_school_tv.visibility = View.GONE
        } else {
            // Clearing the listener makes the no-school label inert.
            rootView.no_school_tv.visibility = View.VISIBLE
            rootView.no_school_tv.setOnClickListener(null)
        }

        rootView.back_iv.setOnClickListener {
            activity?.onBackPressed()
        }

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onOwnSchoolTapped(schoolId: String)
        fun onTopRankingTapped(ids: ArrayList<String>)
    }

    companion object {
        fun newInstance(): SchoolsFragment {
            return SchoolsFragment()
        }
    }

    /**
     * Loader 4 selects channels whose schoolType is "1", sorted by heartsCount descending with
     * channelName as tiebreak. The first rows are therefore the highest-ranked schools.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> = when (id) {
            4 -> CursorLoader(
                    context!!,
                    LRProvider.LRChannelsContract.CONTENT_URI,
                    null,
                    "schoolType == ?",
                    Array(1) { (1).toString() },
                    "heartsCount desc, channelName asc"
            )
            else -> null
        } as Loader<Cursor>

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (loader.id == 4) {
            val listData = ArrayList<LRChannelData>()
            val top3Data = ArrayList<LRChannelData>()
            val top3IdList = ArrayList<String>()

            // moveToFirst returns false on an empty cursor, so the do-while is skipped and every
            // list stays empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listData.add(LRChannelData.fromCursor(cursor))
                } while (cursor.moveToNext())
            }

            val size = listData.size
            // min caps the top slice at three. For example, with 2 rows, i runs 0..1, top3Data
            // holds both, and the adapter list ends up empty.
            for (i in 0 until min(size, 3)) {
                top3Data.add(listData[i])
                top3IdList.add(listData[i].id)
            }
            // Removes entries equal to the top ones, so those schools appear only in the top-3
            // slots and not again in the list.
            listData.removeAll(top3Data)

            schoolsAdapter!!.updateData(listData)

            // Run after each load. If the view is gone, the ?. calls in renderTop3 do nothing.
            renderTop3(top3Data)
            // The listener is replaced on every load, so a tap passes the current ids in rank
            // order.
            view?.findViewById<View>(R.id.top_3_layout)?.setOnClickListener {
                mListener!!.onTopRankingTapped(top3IdList)
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == 4) {
            // Clears only the list; the top-3 slots keep their last texts.
            schoolsAdapter?.updateData(ArrayList())
        }
    }

    /**
     * Fills up to three fixed slots, each guarded by the list size. With one school, slots 2 and 3
     * keep whatever text they already had.
     */
    private fun renderTop3(top3Data: ArrayList<LRChannelData>) {
        if (top3Data.size > 0) {
            view?.findViewById<TextView>(R.id.school_name_1_tv)?.text = top3Data[0].name
            view?.findViewById<TextView>(R.id.flag_1_tv)?.text = StringUtils.getEmojiForCountry(top3Data[0].ownerUsername)
            view?.findViewById<TextView>(R.id.student_count_1_tv)?.text = NumberFormat.getNumberInstance().format(top3Data[0].followerCountInt)
            view?.findViewById<TextView>(R.id.school_hearts_1_tv)?.text = NumberFormat.getNumberInstance().format(top3Data[0].heartCount)
        }
        if (top3Data.size > 1) {
            view?.findViewById<TextView>(R.id.school_name_2_tv)?.text = top3Data[1].name
            view?.findViewById<TextView>(R.id.flag_2_tv)?.text = StringUtils.getEmojiForCountry(top3Data[1].ownerUsername)
            view?.findViewById<TextView>(R.id.student_count_2_tv)?.text = NumberFormat.getNumberInstance().format(top3Data[1].followerCountInt)
            view?.findViewById<TextView>(R.id.school_hearts_2_tv)?.text = NumberFormat.getNumberInstance().format(top3Data[1].heartCount)
        }
        if (top3Data.size > 2) {
            view?.findViewById<TextView>(R.id.school_name_3_tv)?.text = top3Data[2].name
            view?.findViewById<TextView>(R.id.flag_3_tv)?.text = StringUtils.getEmojiForCountry(top3Data[2].ownerUsername)
            view?.findViewById<TextView>(R.id.student_count_3_tv)?.text = NumberFormat.getNumberInstance().format(top3Data[2].followerCountInt)
            view?.findViewById<TextView>(R.id.school_hearts_3_tv)?.text = NumberFormat.getNumberInstance().format(top3Data[2].heartCount)
        }
    }
}
