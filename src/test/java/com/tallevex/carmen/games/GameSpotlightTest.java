/*
 * Tests the spotlight game, in which one player at a time is interviewed with questions the others
 * pick from a stubbed list of nine. Helpers act as maria on her own screen and as the other
 * players by sending their phones' signals, and read what was asked from the signals ion's phone
 * heard. One test runs two full turns and checks the final scores and the hearts posted; the other
 * checks that a question several players picked comes first.
 */
package com.tallevex.carmen.games;

import static com.tallevex.carmen.games.LiveGame.all;
import static com.tallevex.carmen.games.LiveGame.last;
import static com.tallevex.carmen.games.LiveGame.send;
import static com.tallevex.carmen.games.LiveGame.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameSpotlightTest {

	private LiveGame live;
	private MomentActivity moment;
	private Phone ion;

	@Before
	public void setUp() throws Exception {
		live = new LiveGame();
		// pick walks exactly nine rows, so it relies on this list holding nine questions.
		live.harness.replies.put("/game/qa/questions", "{\"questions\":[{\"name\":\"Q1?\"},{\"name\":\"Q2?\"},{\"name\":\"Q3?\"},"
				+ "{\"name\":\"Q4?\"},{\"name\":\"Q5?\"},{\"name\":\"Q6?\"},{\"name\":\"Q7?\"},{\"name\":\"Q8?\"},{\"name\":\"Q9?\"}]}");
	}

	@After
	public void tearDown() {
		live.close();
	}

	/** The players in maria's moment, and the spotlight game she picked (after its intro). */
	private String startSpotlight(String... others) throws Exception {
		moment = live.goLive(others);
		ion = live.phones.get("ion");
		live.pickGame(2);
		live.tap(R.id.game_continue_tv);
		// The host announces each interviewee with this signal; until ion has heard one, no turn
		// has begun.
		AppHarness.runMainUntil(() -> last(ion, "game_qa_select_questions_for") != null);
		return interviewee();
	}

	private String interviewee() {
		String interviewee = last(ion, "game_qa_select_questions_for");
		if (!interviewee.equals("maria")) {
			// the interviewee's device starts the turn by itself
			send(live.phones.get(interviewee), "game_turn_started", null, false);
		}
		return interviewee;
	}

	/** A player picks questions: maria on her list, the others as their devices send them to her. */
	private void pick(String player, String... questions) {
		if (player.equals("maria")) {
			for (int row = 0; row < 9; row++) {
				RecyclerView list = moment.findViewById(R.id.choose_questions_recycler);
				// The list binds only rows on screen, so each row is scrolled in and laid out
				// before its view holder is fetched; otherwise findViewHolderForAdapterPosition
				// gives null.
				list.scrollToPosition(row);
				LiveGame.settle();
				View item = list.findViewHolderForAdapterPosition(row).itemView;
				if (Arrays.asList(questions).contains(((TextView) item.findViewById(R.id.spotlight_question_tv)).getText().toString())) {
					AppHarness.touch(item);
				}
			}
			live.tap(R.id.spotlight_send_questions_button);
		} else {
			// Other players send their picks to the host as one γ-joined text.
			send(live.phones.get(player), "game_qa_send_questions_to_host", String.join("\u03b3", questions), true);
		}
	}

	/** The interviewee asks for the next question. */
	private void next(String interviewee) {
		if (interviewee.equals("maria")) {
			live.tap(R.id.spotlight_next_question_button);
		} else {
			send(live.phones.get(interviewee), "game_qa_send_next_question", null, true);
		}
	}

	/** The questions asked to the interviewee so far, in order. */
	private List<String> asked(String interviewee) {
		List<String> asked = new ArrayList<>();
		for (String question : all(ion, "game_qa_send_questions_to_interviewee")) {
			if (question.startsWith(interviewee + "\u03b3")) {
				// Drops the name and its γ: for ion, "ionγQ2?" becomes "Q2?".
				asked.add(question.substring(interviewee.length() + 1));
			}
		}
		return asked;
	}

	@Test
	public void eachPlayerIsAskedSevenQuestionsTheOthersPickedAndAllGetFullHearts() throws Exception {
		String interviewee = startSpotlight("ion");
		HashSet<String> interviewed = new HashSet<>();
		for (int turn = 0; turn < 2; turn++) {
			interviewed.add(interviewee);
			// With two players, whoever is not being interviewed does the picking and the rating.
			String picker = interviewee.equals("ion") ? "maria" : "ion";
			pick(picker, "Q2?", "Q5?");
			live.assertBelowRoundAboveBar(R.id.spotlight_question_text);
			for (int question = 0; question < 7; question++) {
				next(interviewee);
			}
			List<String> asked = asked(interviewee);
			// Seven next requests per turn; the seven questions asked must all differ and include
			// both picks.
			assertEquals(7, new HashSet<>(asked).size());
			assertTrue(asked.containsAll(Arrays.asList("Q2?", "Q5?")));
			assertEquals(turn + 1, all(ion, "game_turn_end").size());
			// the other one rates the answers
			if (picker.equals("maria")) {
				live.rate(3);
			} else {
				send(ion, "game_vote", "ion\u03b33.0", true);
			}
			// Copied into a final local so the lambda below can read it.
			int turns = turn + 1;
			// Waits for the next interviewee to be announced, or, after the last turn, for the
			// results.
			until(() -> all(ion, "game_qa_select_questions_for").size() > turns || last(ion, "game_ended_result") != null);
			if (turn == 0) {
				// Only the first turn moves on to a new interviewee; after the second the game has
				// ended.
				interviewee = interviewee();
			}
		}

		assertEquals(new HashSet<>(Arrays.asList("ion", "maria")), interviewed);
		// whatever the ratings, everyone answered: full marks
		assertEquals(new HashSet<>(Arrays.asList("ion:10.00", "maria:10.00")),
				new HashSet<>(Arrays.asList(last(ion, "game_ended_result").split("\u03b3"))));
		live.tap(R.id.btn_end_game);
		// At full marks each player gets 1000 hearts, whatever the ratings were.
		String hearts = live.harness.awaitRequest("POST /secure/rest/v1/game/results/add");
		assertTrue(hearts, hearts.contains("{\"username\":\"ion\",\"hearts\":1000}") && hearts.contains("{\"username\":\"maria\",\"hearts\":1000}"));
	}

	@Test
	public void theQuestionMostPlayersPickedIsAskedFirstAndThePicksAreFilledUpToSeven() throws Exception {
		String interviewee = startSpotlight("ion", "ana");
		List<String> pickers = new ArrayList<>(Arrays.asList("maria", "ion", "ana"));
		// Removes by value, leaving the two players who pick for the interviewee.
		pickers.remove(interviewee);

		pick(pickers.get(0), "Q1?", "Q9?");
		pick(pickers.get(1), "Q9?", "Q2?");
		// Both pickers chose Q9?, and it is asked as soon as the picks are in, before any next
		// request.
		assertEquals(Arrays.asList("Q9?"), asked(interviewee));

		// Six more requests bring the total to seven; the other picks are asked and the rest are
		// filled from unpicked questions.
		for (int question = 1; question < 7; question++) {
			next(interviewee);
		}
		List<String> asked = asked(interviewee);
		assertEquals(7, new HashSet<>(asked).size());
		assertTrue(asked.containsAll(Arrays.asList("Q1?", "Q2?")));
	}
}
