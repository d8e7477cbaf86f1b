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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTriviaTest {

	private static final int[] ANSWERS = { R.id.answer1Center, R.id.answer2Center, R.id.answer3Center, R.id.answer4Center };
	private static final int[] SLOTS = { R.id.item1, R.id.item2, R.id.item3, R.id.item4 };

	private LiveGame live;
	private MomentActivity moment;
	private Phone ion;

	@Before
	public void setUp() throws Exception {
		live = new LiveGame();
		live.harness.replies.put("/games/trivia/token", "{\"response_code\":0,\"token\":\"t0k\"}");
	}

	@After
	public void tearDown() {
		live.close();
	}

	/** The trivia service's questions Q1 to Qn (HTML-encoded), whose right answer is "Right n". */
	private static String questions(int count) {
		StringBuilder list = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			list.append(i > 1 ? "," : "").append("{\"category\":\"Science\",\"type\":\"multiple\",\"difficulty\":\"easy\",\"question\":\"Q")
					.append(i).append(" &amp; more?\",\"correct_answer\":\"Right ").append(i)
					.append("\",\"incorrect_answers\":[\"Wrong a\",\"Wrong b\",\"Wrong c\"]}");
		}
		return "{\"response_code\":0,\"results\":[" + list + "]}";
	}

	/** maria and ion in her moment, and the trivia game she picked (after its intro). */
	private void startTrivia(String questions) throws Exception {
		live.harness.replies.put("/games/trivia", questions);
		moment = live.goLive("ion");
		ion = live.phones.get("ion");
		live.pickGame(3);
		live.tap(R.id.game_continue_tv);
		AppHarness.runMainUntil(() -> last(ion, "game_trivial_turn_data") != null);
	}

	/** maria taps the answer that starts so, ion sends his; the host tallies them when the 10 s are up. */
	private void answer(String maria, String ionAnswer) {
		int turns = all(ion, "game_trivial_turn_data").size();
		for (int slot = 0; slot < 4; slot++) {
			if (((TextView) moment.findViewById(ANSWERS[slot])).getText().toString().startsWith(maria)) {
				live.tap(SLOTS[slot]);
			}
		}
		send(ion, "game_trivial_answer_to_host", ionAnswer, true);
		until(() -> all(ion, "game_trivial_turn_data").size() > turns || last(ion, "game_ended_result") != null);
	}

	/** Where the view's top stands on the moment screen, laid out. */
	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	@Test
	public void everyoneAnswersEachQuestionAndScoresAPointForEachRightAnswer() throws Exception {
		startTrivia(questions(10));
		// the token the app got opens the question list
		assertTrue(live.harness.requests.contains("GET /secure/rest/v2/games/trivia?amount=10&token=t0k&difficulty=easy "));
		assertTrue(last(ion, "game_trivial_turn_data").endsWith("\u03b3Q1 & more?\u03b3Right 1\u03b3Wrong a\u03b3Wrong b\u03b3Wrong c"));
		assertEquals("Q1 & more?", ((TextView) moment.findViewById(R.id.questionText)).getText().toString());
		// below the moment's header: the back button, and the game's clock over it
		for (int header : new int[] {R.id.quit_btn, R.id.game_timer_background}) {
			View above = moment.findViewById(header);
			assertTrue(top(moment.findViewById(R.id.questionText)) >= top(above) + above.getHeight());
		}
		// and with its answers below the round label, above the bottom bar
		live.assertBelowRoundAboveBar(R.id.questionText, R.id.item4);

		answer("Right", "Wrong a");
		// who answered what, as everyone is shown it
		assertEquals("maria\u03b3\u03b30\u03b3\u03b3\u03b3ion\u03b3\u03b30\u03b3\u03b3\u03b3 \u03b3\u03b30\u03b3\u03b3\u03b3 \u03b3\u03b30",
				last(ion, "game_trivial_answer_encoded_to_all"));
		answer("Right", "Right 2");
		answer("Wrong", "Wrong b");
		answer("Right", "Right 4");

		// two rounds of both players' turns
		assertEquals(4, all(ion, "game_trivial_turn_data").size());
		assertEquals("maria:3\u03b3ion:2", last(ion, "game_ended_result"));
		// the results' title and buttons too
		live.assertBelowRoundAboveBar(R.id.game_results_title_tv, R.id.btn_play_another_round, R.id.btn_play_another_game, R.id.btn_end_game);
		// both players' rows whole in the list
		RecyclerView results = moment.findViewById(R.id.game_results_recycler);
		assertTrue(results.getChildAt(1).getBottom() <= results.getHeight());
		live.tap(R.id.btn_end_game);
		assertEquals("POST /secure/rest/v1/game/results/add {\"playerHearts\":[{\"username\":\"maria\",\"hearts\":300},"
				+ "{\"username\":\"ion\",\"hearts\":200}]}", live.harness.awaitRequest("POST /secure/rest/v1/game/results/add"));
	}

	@Test
	public void withFewerThanFiveQuestionsLeftTheHostAsksForFiveMore() throws Exception {
		startTrivia(questions(5));
		assertEquals(1, live.harness.requests.stream().filter(request -> request.startsWith("GET /secure/rest/v2/games/trivia?")).count());

		answer("Right", "Right 1");

		assertTrue(live.harness.requests.contains("GET /secure/rest/v2/games/trivia?amount=5&token=t0k&difficulty=easy "));
	}

	@Test
	public void aTokenWithoutQuestionsEndsTheGameForEveryone() throws Exception {
		live.harness.replies.put("/games/trivia", "{\"response_code\":4}");
		moment = live.goLive("ion");
		ion = live.phones.get("ion");
		live.pickGame(3);
		AppHarness.runMainUntil(() -> last(ion, "game_end") != null);

		assertEquals(MomentActivity.TypeOfMoment.NORMAL, moment.getTypeOfMoment());
	}
}
