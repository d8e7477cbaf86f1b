/*
 * Shows one trivia question with up to four answer slots, lets the user pick one, and later
 * reveals the outcome. The answer list is shuffled once in onCreate. From then on, index i of that
 * list maps to slot i in every per-slot view list, so selection, rendering and results all reach a
 * slot by the same index. onCreateView collects the slot views, wires the click handlers and
 * renders the question; a click stores the chosen answer and restyles the slots. The host reads
 * getSelectedAnswer, can disable input with setUserCanNotAnswer, and calls showResult to mark
 * correct and wrong slots, list who answered each, and badge participants' views through the
 * activity's session.
 */
package com.tallevex.carmen.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.session.OpenTokSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class GameTriviaFragment extends Fragment {

    private TextView questionText;
    /**
     * Seven parallel lists, each filled in onCreateView with exactly four views in slot order 1 to
     * 4; index i in any of them belongs to the answer at index i of triviaData's answer list.
     */
    private ArrayList<ConstraintLayout> itemViewList = new ArrayList<>();
    private ArrayList<TextView> answerCenterList = new ArrayList<>();
    private ArrayList<TextView> answerRightList = new ArrayList<>();
    private ArrayList<TextView> answerLeftList = new ArrayList<>();
    private ArrayList<View> resultCorrectIvList = new ArrayList<>();
    private ArrayList<View> resultWrongIvList = new ArrayList<>();
    private ArrayList<TextView> userAnswerIndicatorList = new ArrayList<>();
    private GameTriviaData triviaData;
    /**
     * Null until the user taps a slot. updateLayout matches it against list entries with ==, so it
     * must be one of the objects in triviaData's own answer list, not an equal copy.
     */
    private GameTriviaData.GameTriviaAnswer selectedAnswer;

    /**
     * The data goes into the arguments Bundle under the "trivia-data" key, so the framework can
     * recreate the fragment with the same data; onCreate reads it back from there.
     */
    public static GameTriviaFragment newInstance(GameTriviaData triviaData) {
        GameTriviaFragment fragment = new GameTriviaFragment();

        Bundle args = new Bundle();
        args.putParcelable("trivia-data", triviaData);
        fragment.setArguments(args);

        return fragment;
    }

    public GameTriviaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing parcelable under the key is rejected with IllegalArgumentException, while no
        // arguments at all leaves triviaData unset. Shuffling happens before any view exists, so
        // slots show the shuffled order and click indexes refer to that same order.
        if (getArguments() != null) {
            triviaData = getArguments().getParcelable("trivia-data");
            if (triviaData == null) {
                throw new IllegalArgumentException();
            }

            // randomize the order of the answers
            Collections.shuffle(triviaData.getPossibleAnswers());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_trivia_layout, container, false);

        questionText = (TextView) view.findViewById(R.id.questionText);

        // The fragment instance can outlive its view. Without clearing, a second onCreateView
        // would append the new views at indexes 4 to 7 while all other code keeps reading the
        // stale ones at 0 to 3.
        itemViewList.clear();
        answerCenterList.clear();
        answerRightList.clear();
        answerLeftList.clear();
        resultCorrectIvList.clear();
        resultWrongIvList.clear();
        userAnswerIndicatorList.clear();

        itemViewList.add((ConstraintLayout) view.findViewById(R.id.item1));
        itemViewList.add((ConstraintLayout) view.findViewById(R.id.item2));
        itemViewList.add((ConstraintLayout) view.findViewById(R.id.item3));
        itemViewList.add((ConstraintLayout) view.findViewById(R.id.item4));

        answerCenterList.add((TextView) view.findViewById(R.id.answer1Center));
        answerCenterList.add((TextView) view.findViewById(R.id.answer2Center));
        answerCenterList.add((TextView) view.findViewById(R.id.answer3Center));
        answerCenterList.add((TextView) view.findViewById(R.id.answer4Center));

        answerRightList.add((TextView) view.findViewById(R.id.answer1Right));
        answerRightList.add((TextView) view.findViewById(R.id.answer2Right));
        answerRightList.add((TextView) view.findViewById(R.id.answer3Right));
        answerRightList.add((TextView) view.findViewById(R.id.answer4Right));

        answerLeftList.add((TextView) view.findViewById(R.id.answer1Left));
        answerLeftList.add((TextView) view.findViewById(R.id.answer2Left));
        answerLeftList.add((TextView) view.findViewById(R.id.answer3Left));
        answerLeftList.add((TextView) view.findViewById(R.id.answer4Left));

        resultCorrectIvList.add(view.findViewById(R.id.answer1CorrectIv));
        resultCorrectIvList.add(view.findViewById(R.id.answer2CorrectIv));
        resultCorrectIvList.add(view.findViewById(R.id.answer3CorrectIv));
        resultCorrectIvList.add(view.findViewById(R.id.answer4CorrectIv));

        resultWrongIvList.add(view.findViewById(R.id.answer1WrongIv));
        resultWrongIvList.add(view.findViewById(R.id.answer2WrongIv));
        resultWrongIvList.add(view.findViewById(R.id.answer3WrongIv));
        resultWrongIvList.add(view.findViewById(R.id.answer4WrongIv));

        userAnswerIndicatorList.add(view.findViewById(R.id.answer1Indicator));
        userAnswerIndicatorList.add(view.findViewById(R.id.answer2Indicator));
        userAnswerIndicatorList.add(view.findViewById(R.id.answer3Indicator));
        userAnswerIndicatorList.add(view.findViewById(R.id.answer4Indicator));

        // Result icons start hidden; only showResult makes them visible.
        for (View itemView : resultCorrectIvList) {
            itemView.setVisibility(View.GONE);
        }

        for (View itemView : resultWrongIvList) {
            itemView.setVisibility(View.GONE);
        }

        for (int i = 0; i < itemViewList.size(); i++) {
            // Copied to a final local so each anonymous listener captures its own slot index.
            final int finalI = i;
            itemViewList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedAnswer(finalI);
                    // Rerendering after a tap resets the answer texts and side labels and hides
                    // any user indicators.
                    renderTriviaData();
                }
            });
        }

        renderTriviaData();

        return view;
    }

    /**
     * Removes the tap handlers from all four slots so the selection can no longer change; nothing
     * in this class puts them back.
     */
    public void setUserCanNotAnswer() {
        for (ConstraintLayout itemView : itemViewList) {
            itemView.setOnClickListener(null);
        }
    }

    public GameTriviaData.GameTriviaAnswer getSelectedAnswer() {
        return selectedAnswer;
    }

    private void removeAllUserAnswerIndicator() {
        for (TextView indicatorView : userAnswerIndicatorList) {
            indicatorView.setVisibility(View.GONE);
        }
    }

    private void showUserAnswerIndicator(int index) {
        // Indexes past the last indicator are ignored instead of throwing.
        if (index < userAnswerIndicatorList.size()) {
            userAnswerIndicatorList.get(index).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The index is a slot position, valid because slot i shows answer i of the shuffled list.
     */
    private void setSelectedAnswer(int index) {
        selectedAnswer = triviaData.getPossibleAnswers().get(index);
        updateLayout();
    }

    private void updateLayout() {
        if (getContext() != null) {
            // The loop runs over answers, not slots, so with two or three answers the unused slots
            // are never restyled.
            for (int i = 0; i < triviaData.getPossibleAnswers().size(); i++) {
                GameTriviaData.GameTriviaAnswer answer = triviaData.getPossibleAnswers().get(i);
                // The transition starts before the background and text color change so that the
                // change is animated.
                TransitionManager.beginDelayedTransition(itemViewList.get(i));
                if (answer == getSelectedAnswer()) {
                    itemViewList.get(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.game_trivia_answer_selected_bg));
                    answerCenterList.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    itemViewList.get(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.game_trivia_answer_bg));
                    answerCenterList.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.darkBlueGreen));
                }
            }
        }
    }

    /**
     * Can be called repeatedly: it resets the question, the answer texts and the side labels, but
     * leaves backgrounds and result icons as they are.
     */
    public void renderTriviaData() {
        removeAllUserAnswerIndicator();

        questionText.setText(triviaData.getQuestion());
        for (int i = 0; i < triviaData.getPossibleAnswers().size(); i++) {
            GameTriviaData.GameTriviaAnswer answer = triviaData.getPossibleAnswers().get(i);
            answerCenterList.get(i).setText(answer.getAnswer());
            answerRightList.get(i).setVisibility(View.GONE);
            answerLeftList.get(i).setVisibility(View.GONE);
        }

        // Case 2 has no break and falls through, so two answers hide slots 3 and 4 (indexes 2 and
        // 3) and three answers hide only slot 4. Four answers keep every slot, and any other count
        // takes the default branch.
        switch (triviaData.getPossibleAnswers().size()) {
            case 2:
                itemViewList.get(2).setOnClickListener(null);
                itemViewList.get(2).setVisibility(View.GONE);
            case 3:
                itemViewList.get(3).setOnClickListener(null);
                itemViewList.get(3).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while the fragment has no Context, since the drawables, colors and string
     * resources all need one.
     */
    public void showResult() {
        if (getContext() != null) {
            for (int i = 0; i < triviaData.getPossibleAnswers().size(); i++) {
                GameTriviaData.GameTriviaAnswer answer = triviaData.getPossibleAnswers().get(i);
                // For the correct slot, the list of who answered goes to the center label and the
                // answer text goes to the left label.
                if (answer.isCorrect()) {
                    TransitionManager.beginDelayedTransition(itemViewList.get(i));
                    itemViewList.get(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.game_trivia_answer_correct_bg));
                    answerCenterList.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    answerLeftList.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    resultCorrectIvList.get(i).setVisibility(View.VISIBLE);
                    resultWrongIvList.get(i).setVisibility(View.GONE);
                } else {
                    // For a wrong slot, the slot's current constraints are cloned and its left
                    // label is re-centered vertically against the parent (id 0 is the parent in
                    // ConstraintSet). This leaves room for the right label that lists who picked
                    // this answer.
                    ConstraintSet set = new ConstraintSet();
                    set.clone(itemViewList.get(i));
                    switch (i) {
                        case 0:
                            set.centerVertically(R.id.answer1Left, 0);
                            break;
                        case 1:
                            set.centerVertically(R.id.answer2Left, 0);
                            break;
                        case 2:
                            set.centerVertically(R.id.answer3Left, 0);
                            break;
                        case 3:
                            set.centerVertically(R.id.answer4Left, 0);
                            break;
                        default:
                            break;
                    }
                    // The transition must begin before applyTo, or the constraint change would
                    // jump instead of animating.
                    TransitionManager.beginDelayedTransition(itemViewList.get(i));
                    set.applyTo(itemViewList.get(i));
                    itemViewList.get(i).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.game_trivia_answer_bg));
                    answerRightList.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    answerLeftList.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.darkBlueGreen));
                    resultCorrectIvList.get(i).setVisibility(View.GONE);
                    resultWrongIvList.get(i).setVisibility(View.VISIBLE);
                }

                // Builds one line per live user. For example, live users u1 and u2 plus three
                // other viewers give "@u1\n@u2\n" followed by the viewer-count text formatted with
                // 3.
                StringBuilder stringBuilder = new StringBuilder();
                for (String s : answer.getLiveUsersAnswer()) {
                    stringBuilder.append(String.format("@%s", s));
                    stringBuilder.append("\n");
                    // A match with the locally stored username marks the slot the current user
                    // chose; the username is loaded again on each iteration.
                    if (s.equals(CarmenApp.loadUsername())) {
                        showUserAnswerIndicator(i);
                    }
                }

                // The viewer-count line is added only when the count is above zero.
                if (answer.getNotLiveUserAnswerCount() > 0) {
                    stringBuilder.append(String.format(Locale.getDefault(), getContext().getString(R.string.trivia_answer_viewers_number), answer.getNotLiveUserAnswerCount()));
                }

                // The same built text goes to different labels: the center label for the correct
                // slot, the right label for wrong ones, with the answer itself always on the left.
                if (answer.isCorrect()) {
                    answerCenterList.get(i).setText(stringBuilder.toString());
                    answerLeftList.get(i).setText(answer.getAnswer());
                    answerRightList.get(i).setVisibility(View.GONE);

                    answerCenterList.get(i).setVisibility(View.VISIBLE);
                    answerLeftList.get(i).setVisibility(View.VISIBLE);

                    // Participants' views are badged only when the host is a MomentActivity; a
                    // username for which the session returns no view is skipped.
                    if (getActivity() instanceof MomentActivity) {

                        OpenTokSession openTokSession = ((MomentActivity) getActivity()).getOpenTokSession();
                        for (String s : answer.getLiveUsersAnswer()) {
                            ImageView actualImageView = openTokSession.getAnswerViewForUsername(s);
                            if (actualImageView != null) {
                                actualImageView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.trivia_user_answer_correct));
                                actualImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                } else {
                    answerLeftList.get(i).setText(answer.getAnswer());
                    answerRightList.get(i).setText(stringBuilder.toString());

                    answerCenterList.get(i).setVisibility(View.GONE);
                    answerLeftList.get(i).setVisibility(View.VISIBLE);
                    answerRightList.get(i).setVisibility(View.VISIBLE);

                    if (getActivity() instanceof MomentActivity) {

                        OpenTokSession openTokSession = ((MomentActivity) getActivity()).getOpenTokSession();

                        for (String s : answer.getLiveUsersAnswer()) {
                            ImageView actualImageView = openTokSession.getAnswerViewForUsername(s);
                            if (actualImageView != null) {
                                actualImageView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.trivia_answer_wrong));
                                actualImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }
}
