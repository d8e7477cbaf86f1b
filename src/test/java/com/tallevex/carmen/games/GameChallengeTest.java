package com.tallevex.carmen.games;

import static com.tallevex.carmen.games.LiveGame.all;
import static com.tallevex.carmen.games.LiveGame.idle;
import static com.tallevex.carmen.games.LiveGame.last;
import static com.tallevex.carmen.games.LiveGame.send;
import static com.tallevex.carmen.games.LiveGame.settle;
import static com.tallevex.carmen.games.LiveGame.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.tallevex.carmen.AppHarness;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameChallengeTest {

	private LiveGame live;
	private MomentActivity moment;
	private Phone ion;

	@After
	public void tearDown() {
		live.close();
	}

	/** The server's challenge list, c1 to cN, 20 s each. */
	private static String challenges(int count) {
		// For a count of 2 this gives c1 and c2, named "Challenge 1" and "Challenge 2", each
		// lasting 20 seconds.
		StringBuilder list = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			list.append(i > 1 ? "," : "").append("{\"_id\":\"c").append(i).append("\",\"name\":\"Challenge ").append(i)
					.append("\",\"description\":\"Do thing ").append(i).append("\",\"duration\":20,\"gifName\":\"game_gif_roar\"}");
		}
		return "{\"challenges\":[" + list + "]}";
	}

	/** maria and ion in her moment, and the challenge game she picked (after its intro). */
	private void startChallenge(String challenges) throws Exception {
		live = new LiveGame();
		live.harness.replies.put("/game/challenges", challenges);
		moment = live.goLive("ion");
		ion = live.phones.get("ion");
		// The first game in the list is the challenge game; the continue tap passes its intro.
		live.pickGame(1);
		live.tap(R.id.game_continue_tv);
		AppHarness.runMainUntil(() -> last(ion, "game_challenge_turn_data") != null);
	}

	/**
	 * The performer of the turn given out last does the challenge, and the other one rates it.
	 * maria stops early with Skip, or lets her clock run out.
	 */
	private void playTurn(int ionRating, int mariaRating, boolean mariaSkips) {
		// Turns given so far, so the closing wait can tell that a new one arrived.
		int given = all(ion, "game_challenge_turn_data").size();
		// Turn data starts with the performer's name.
		if (last(ion, "game_challenge_turn_data").startsWith("ion")) {
			// ion performs: his phone starts the turn, ends it 7 s later, and maria rates him with
			// ionRating.
			send(ion, "game_turn_started", null, false);
			idle(Duration.ofSeconds(7));
			send(ion, "game_turn_end", null, false);
			live.rate(ionRating);
		} else {
			// maria performs: she starts her challenge with the next button once it is shown.
			until(() -> moment.findViewById(R.id.next_challenge_next_btn) != null && moment.findViewById(R.id.next_challenge_next_btn).isShown());
			live.tap(R.id.next_challenge_next_btn);
			if (mariaSkips) {
				idle(Duration.ofSeconds(7));
				live.tap(R.id.skip_challenge);
			} else {
				// 27 s passes the 20 s duration, so her clock ends the turn.
				idle(Duration.ofSeconds(27));
			}
			// ion's vote for maria: voter name, then the rating as a decimal.
			send(ion, "game_vote", "ion\u03b3" + mariaRating + ".0", true);
		}
		// the next turn, or the results
		until(() -> all(ion, "game_challenge_turn_data").size() > given || last(ion, "game_ended_result") != null);
	}

	@Test
	public void eachPlayerDoesAChallengeEachRoundAndGetsHeartsForTheRatings() throws Exception {
		// Five challenges for four turns: ion is rated 9 then 5 and maria 4 then 6, averaging 7.00
		// and 5.00.
		startChallenge(challenges(5));
		playTurn(9, 4, true);
		playTurn(9, 4, true);
		playTurn(5, 6, false);
		playTurn(5, 6, false);

		// two rounds in the same order of players, each turn with a challenge of its own
		List<String> turns = all(ion, "game_challenge_turn_data");
		assertEquals(4, turns.size());
		assertNotEquals(turns.get(0).split("\u03b3")[0], turns.get(1).split("\u03b3")[0]);
		assertEquals(turns.get(0).split("\u03b3")[0], turns.get(2).split("\u03b3")[0]);
		assertEquals(turns.get(1).split("\u03b3")[0], turns.get(3).split("\u03b3")[0]);
		HashSet<String> played = new HashSet<>();
		for (String turn : turns) {
			played.add(turn.split("\u03b3")[1]);
		}
		// Four distinct challenge ids: no challenge is repeated.
		assertEquals(4, played.size());
		assertEquals(4, all(ion, "game_turn_end").size());
		// the ratings averaged over the rounds
		assertEquals("ion:7.00\u03b3maria:5.00", last(ion, "game_ended_result"));

		live.tap(R.id.btn_play_another_game);
		// Playing another game publishes game_end with an empty payload and shows the game list
		// again.
		assertEquals("", last(ion, "game_end"));
		assertTrue(moment.findViewById(R.id.game_list).isShown());
		// Hearts are the averages times 100: 7.00 gives 700 and 5.00 gives 500.
		assertEquals("POST /secure/rest/v1/game/results/add {\"playerHearts\":[{\"username\":\"ion\",\"hearts\":700},"
				+ "{\"username\":\"maria\",\"hearts\":500}]}", live.harness.awaitRequest("POST /secure/rest/v1/game/results/add"));
	}

	@Test
	public void whenTheChallengesRunOutTheGameEndsWithTheResultsSoFar() throws Exception {
		// One challenge allows a single turn, after which the game ends.
		startChallenge(challenges(1));
		String performer = last(ion, "game_challenge_turn_data").split("\u03b3")[0];
		playTurn(8, 8, true);

		assertEquals(performer + ":8.00", last(ion, "game_ended_result"));
		// The moment is back to NORMAL once the game ends.
		assertEquals(MomentActivity.TypeOfMoment.NORMAL, moment.getTypeOfMoment());
		// no other round to offer
		assertEquals(moment.getString(R.string.ok), ((TextView) moment.findViewById(R.id.btn_play_another_round)).getText().toString());
		live.tap(R.id.btn_play_another_round);
		assertNull(moment.findViewById(R.id.btn_play_another_round));
	}

	@Test
	public void challengesThatRunOutWithTheLastTurnStillAverageTheRatingsOverTheRoundsPlayed() throws Exception {
		// Four challenges for four turns, all rated 7, so each average is 7.00.
		startChallenge(challenges(4));
		for (int turn = 0; turn < 4; turn++) {
			playTurn(7, 7, true);
		}

		assertEquals("ion:7.00\u03b3maria:7.00", last(ion, "game_ended_result"));
	}

	@Test
	public void aChallengeListTheServerFailsToGiveEndsTheGameForEveryone() throws Exception {
		live = new LiveGame();
		moment = live.goLive("ion");
		ion = live.phones.get("ion");
		// Set after going live, so the failure hits the challenge list request the game pick
		// makes.
		live.harness.status = 500;
		live.pickGame(1);
		AppHarness.runMainUntil(() -> last(ion, "game_end") != null);

		// The moment returns to NORMAL, an error toast shows and no turn was ever given out.
		assertEquals(MomentActivity.TypeOfMoment.NORMAL, moment.getTypeOfMoment());
		assertEquals(moment.getString(R.string.username_submit_error), ShadowToast.getTextOfLatestToast());
		assertTrue(all(ion, "game_challenge_turn_data").isEmpty());
	}

	@Test
	public void aGuestWaitsWhileTheHostDoesHisChallengeThenRatesItAndSeesTheResults() throws Exception {
		// juan hosts and this app joins his moment as the guest.
		live = new LiveGame("juan");
		live.harness.replies.put("/game/challenges", challenges(2));
		moment = live.join();
		Phone juan = live.phones.get("juan");
		send(juan, "game_start", "challenge\u03b3false", false);
		// The guest fetches the challenge list too, after the host's game_start.
		live.harness.awaitRequest("POST /secure/rest/v1/game/challenges");
		settle();
		live.tap(R.id.game_continue_tv);
		// juan's turn with challenge c2; until it starts the guest sees the waiting message.
		send(juan, "game_challenge_turn_data", "juan\u03b3c2", false);
		TextView message = moment.findViewById(R.id.game_message_text);
		assertEquals(moment.getString(R.string.game_wait_for_turn_start), message.getText().toString());

		send(juan, "game_turn_started", null, false);
		idle(Duration.ofSeconds(7));
		// 7 s after the turn starts the guest sees c2's description, "Do thing 2".
		assertEquals("Do thing 2", message.getText().toString());
		send(juan, "game_turn_end", null, false);
		live.rate(8);
		// maria's vote for juan: her name, then 8.0.
		assertEquals("maria\u03b38.0", last(juan, "game_vote"));

		send(juan, "game_ended_result", "juan:8.00", false);
		// For a guest the button offers to play more.
		assertEquals(moment.getString(R.string.joiner_play_more), ((TextView) moment.findViewById(R.id.btn_play_another_round)).getText().toString());
	}
}
