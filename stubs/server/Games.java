package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import server.Rest.Call;
import server.Rest.Refusal;

/**
 * Stand-in for the app's backend: the games' content from the seed data (challenges, emojis and
 * spotlight questions in the language asked for, English otherwise; trivia questions given once
 * under a session token, as the Open Trivia DB API does), the hearts a game's players won (a
 * player named twice in one result counts once, as last named), and the
 * sounds with their prices in hearts, which a user unlocks with hearts.
 */
class Games {

    private final Store store;

    Games(Store store) {
        this.store = store;
    }

    void register(Rest rest) {
        rest.route("game/challenges", call -> content(call, "challenges"));
        rest.route("game/emojis", call -> content(call, "emojis"));
        rest.route("game/qa/questions", call -> content(call, "questions"));
        rest.route("games/trivia/token", call -> {
            String token = store.newId("trivia");
            store.triviaTokens.put(token, new HashSet<>());
            JsonObject reply = new JsonObject();
            reply.addProperty("response_code", 0);
            reply.addProperty("token", token);
            return reply;
        });
        rest.route("games/trivia", this::trivia);
        rest.route("game/results/add", call -> {
            // A player named twice keeps the last entry: the emoji game sends a player's rating,
            // then the points its results show, which already hold that rating.
            Map<String, Long> won = new HashMap<>();
            for (JsonElement player : call.body.has("playerHearts") ? call.body.getAsJsonArray("playerHearts") : new JsonArray()) {
                won.put(Call.string(player.getAsJsonObject(), "username"), player.getAsJsonObject().get("hearts").getAsLong());
            }
            won.forEach((username, hearts) -> {
                Store.Account account = store.byUsername(username);
                if (account != null) {
                    account.heartsCount += hearts;
                }
            });
            return new JsonObject();
        });
        rest.route("sound/list", call -> {
            JsonObject reply = new JsonObject();
            reply.add("sounds", store.seed.getAsJsonArray("sounds").deepCopy());
            return reply;
        });
        rest.route("shop/sound", this::unlockSound);
    }

    private JsonObject content(Call call, String kind) {
        JsonObject byLanguage = store.seed.getAsJsonObject(kind);
        String language = call.string("language");
        JsonObject reply = new JsonObject();
        reply.add(kind, byLanguage.getAsJsonArray(byLanguage.has(language) ? language : "en").deepCopy());
        return reply;
    }

    /** Up to "amount" questions (of the difficulty, when given) not given yet under the token. */
    private JsonObject trivia(Call call) {
        JsonObject reply = new JsonObject();
        Set<Integer> given = store.triviaTokens.get(call.query.getOrDefault("token", ""));
        if (given == null) {
            reply.addProperty("response_code", 3);
            return reply;
        }
        int amount = Integer.parseInt(call.query.getOrDefault("amount", "10"));
        String difficulty = call.query.getOrDefault("difficulty", "");
        JsonArray questions = store.seed.getAsJsonArray("trivia");
        JsonArray results = new JsonArray();
        for (int i = 0; i < questions.size() && results.size() < amount; i++) {
            JsonObject question = questions.get(i).getAsJsonObject();
            if ((difficulty.isEmpty() || difficulty.equals(Call.string(question, "difficulty"))) && given.add(i)) {
                results.add(question.deepCopy());
            }
        }
        reply.addProperty("response_code", results.size() == 0 ? 4 : 0);
        if (results.size() > 0) {
            reply.add("results", results);
        }
        return reply;
    }

    private JsonObject unlockSound(Call call) throws Refusal {
        Store.Account account = Rest.signedIn(store, call);
        JsonObject sound = null;
        for (JsonElement element : store.seed.getAsJsonArray("sounds")) {
            if (Call.string(element.getAsJsonObject(), "productId").equals(call.string("productId"))) {
                sound = element.getAsJsonObject();
            }
        }
        if (sound == null) {
            throw new Refusal(404, "sound_not_found");
        }
        long price = sound.get("numberOfHearts").getAsLong();
        if (!account.unlockedSounds.contains(call.string("productId"))) {
            if (account.availableHearts() < price) {
                throw new Refusal(402, "not_enough_hearts");
            }
            account.heartsSpent += price;
            account.unlockedSounds.add(call.string("productId"));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("heartsCount", account.heartsCount);
        reply.addProperty("heartsSpentCount", account.heartsSpent);
        reply.addProperty("productId", call.string("productId"));
        return reply;
    }
}
