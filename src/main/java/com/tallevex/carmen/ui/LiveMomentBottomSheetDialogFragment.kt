/*
 * Shows a bottom sheet of live-session actions, and forwards each tap to the context the fragment
 * is attached to. The newInstance factory packs three flags into the arguments. onCreate reads the
 * host and live flags back. onCreateView uses them to choose which rows are visible, what the exit
 * row says, and which click listeners are set. The attaching context must implement
 * LiveMomentBottomSheetDialogFragmentInteraction, or onAttach throws.
 */
package com.tallevex.carmen.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tallevex.carmen.R

class LiveMomentBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set in onAttach. The click lambdas dereference it with !!, so a tap relies on the fragment
     * still being attached.
     */
    private var mCallback: LiveMomentBottomSheetDialogFragmentInteraction? = null

    /**
     * Both flags stay false unless arguments supply them in onCreate.
     */
    private var isHost: Boolean = false
    private var isLive: Boolean = false


    /**
     * Each method matches one row of the sheet. The host context receives these calls and decides
     * what each action does.
     */
    interface LiveMomentBottomSheetDialogFragmentInteraction {

        fun stopLiveTapped()
        fun quitLiveTapped()
        fun cancelTapped()
        fun playAnotherGameTapped()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here makes a context that lacks the interface fail at attach time rather than
        // at the first tap.
        mCallback = if (context is LiveMomentBottomSheetDialogFragmentInteraction) {
            context
        } else {
            throw ClassCastException("$context must implement LiveMomentBottomSheetDialogFragmentInteraction")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, both flags keep false, so onCreateView takes the non-host, not-live
        // branch.
        arguments?.let {
            isHost = it.getBoolean("host")
            it.getBoolean("finish_game")
            isLive = it.getBoolean("live")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.live_bottom_sheet, container, false)

        // Host: the game row shows exit_game text, the live row is gone, and the exit row reads
        // stop_live. Non-host: the exit row reads exit_live, and the live flag decides the rest.
        if (isHost) {
            view.findViewById<TextView>(R.id.game_tv).text = getString(R.string.exit_game)

            view.findViewById<TextView>(R.id.game_tv).setOnClickListener { mCallback!!.playAnotherGameTapped() }

            view.findViewById<TextView>(R.id.game_tv).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.live_tv).visibility = View.GONE
            view.findViewById<TextView>(R.id.exit_tv).text = getString(R.string.stop_live)
        } else {
            view.findViewById<TextView>(R.id.game_tv).setOnClickListener(null)
            if (isLive) {
                // INVISIBLE keeps the game row's space in the layout, while GONE in the not-live
                // branch removes it.
                view.findViewById<TextView>(R.id.game_tv).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.live_tv).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.live_tv).setOnClickListener { mCallback!!.stopLiveTapped() }
            } else {
                view.findViewById<TextView>(R.id.game_tv).visibility = View.GONE
                view.findViewById<TextView>(R.id.live_tv).visibility = View.GONE
                view.findViewById<TextView>(R.id.live_tv).setOnClickListener(null)
            }
            view.findViewById<TextView>(R.id.exit_tv).text = getString(R.string.exit_live)
        }
        // The exit and cancel rows are wired in every branch. Exit calls quitLiveTapped even when
        // it is labelled stop_live for the host.
        view.findViewById<TextView>(R.id.exit_tv).setOnClickListener { mCallback!!.quitLiveTapped() }
        view.findViewById<TextView>(R.id.cancel_tv).setOnClickListener { mCallback!!.cancelTapped() }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The keys written here must match the keys read in onCreate.
         */
        fun newInstance(host: Boolean, finishGame: Boolean, live: Boolean): LiveMomentBottomSheetDialogFragment {

            val fragment = LiveMomentBottomSheetDialogFragment()

            val extras = Bundle()
            extras.putBoolean("host", host)
            extras.putBoolean("finish_game", finishGame)
            extras.putBoolean("live", live)

            fragment.arguments = extras

            return fragment
        }
    }
}
