package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import server.Rest.Call;
import server.Rest.Refusal;

/**
 * Stand-in for the app's backend: accounts. The first login or registration of a phone number
 * makes its account; registration and the account update set the username (603 when another
 * account holds it), the screen name, languages and Facebook id. Also the server's status, the
 * user's stats and push settings, the first-use hearts, the languages list and feedback.
 */
class Accounts {

    private final Store store;

    Accounts(Store store) {
        this.store = store;
    }

    void register(Rest rest) {
        rest.route("svrstat", call -> online());
        rest.route("auth", this::login);
        rest.route("reg", call -> registration(call, false));
        rest.route("updateaccount", call -> registration(call, true));
        rest.route("screenName", this::screenName);
        rest.route("sayhi", call -> new JsonObject());
        rest.route("user/stats", this::stats);
        rest.route("users/{id}/task", this::firstUseTasksDone);
        rest.route("settings/update", this::settings);
        rest.route("language/list", this::languages);
        rest.route("feedback", call -> {
            store.feedback.add(call.body);
            return new JsonObject();
        });
    }

    private static JsonObject online() {
        JsonObject reply = new JsonObject();
        reply.addProperty("mqttServerStatus", "online");
        return reply;
    }

    private JsonObject login(Call call) throws Refusal {
        Store.Account account = store.accountForLogin(phoneNumber(call, "phoneNumber"));
        // the languages come as the text of a JSON array
        String languages = call.string("languages");
        if (!languages.isEmpty()) {
            account.languages = Call.strings(JsonParser.parseString(languages));
        }
        return online();
    }

    private static String phoneNumber(Call call, String key) throws Refusal {
        if (Store.digits(call.string(key)).isEmpty()) {
            throw new Refusal(400, "no_phone_number");
        }
        return call.string(key);
    }

    /** reg and updateaccount: the username (the stored one when empty) and the other account fields. */
    private JsonObject registration(Call call, boolean update) throws Refusal {
        Store.Account account = store.accountForLogin(phoneNumber(call, "id"));
        String username = call.string("uname");
        if (!username.isEmpty()) {
            Store.Account holder = store.byUsername(username);
            if (holder != null && holder != account) {
                throw new Refusal(603, "username_in_use");
            }
            account.username = username;
        }
        if (!call.string("fbId").isEmpty()) {
            account.fbId = call.string("fbId");
        }
        if (!call.string("countryCode").isEmpty()) {
            account.countryCode = call.string("countryCode");
        }
        if (call.body.has("languages")) {
            account.languages = call.strings("languages");
        }
        JsonObject reply = new JsonObject();
        if (!update) {
            reply.addProperty("accountId", account.accountId);
            reply.addProperty("username", account.username);
            reply.addProperty("phoneNumber", account.phone);
            return reply;
        }
        if (account.school != null) {
            JsonObject school = new JsonObject();
            school.addProperty("name", account.school.name);
            school.addProperty("schoolId", account.school.id);
            school.addProperty("gradeObjectId", account.gradeId());
            school.addProperty("classObjectId", account.classId());
            school.addProperty("gradeNumber", account.grade);
            school.addProperty("letterNumber", account.letter);
            school.addProperty("group", account.school.group);
            int inGrade = 0;
            int inClass = 0;
            for (Store.Account student : store.students(account.school)) {
                inGrade += student.grade == account.grade ? 1 : 0;
                inClass += student.grade == account.grade && student.letter == account.letter ? 1 : 0;
            }
            school.addProperty("numberStudentsInClass", inClass);
            school.addProperty("numberStudentsInGrade", inGrade);
            school.addProperty("numberStudentsInSchool", store.students(account.school).size());
            reply.add("school", school);
        }
        reply.add("settingsResult", settingsOf(account));
        reply.addProperty("heartsCount", account.heartsCount);
        reply.addProperty("heartsBoughtCount", account.heartsBought);
        reply.addProperty("heartsSpentCount", account.heartsSpent);
        reply.addProperty("proUser", false);
        return reply;
    }

    private JsonObject screenName(Call call) throws Refusal {
        Rest.caller(store, call).screenName = call.string("sname");
        return new JsonObject();
    }

    private JsonObject stats(Call call) throws Refusal {
        Store.Account account = Rest.user(store, call, "username");
        JsonObject reply = new JsonObject();
        reply.addProperty("heartsCount", account.heartsCount);
        reply.addProperty("heartsSpentCount", account.heartsSpent);
        if (account.school != null) {
            reply.addProperty("heartsSchoolCount", store.heartsOf(account.school.id));
            reply.addProperty("heartsGradeCount", store.heartsOf(account.gradeId()));
            reply.addProperty("heartsClassCount", store.heartsOf(account.classId()));
        }
        return reply;
    }

    /** The first-use tasks are done: the gift of hearts, once. */
    private JsonObject firstUseTasksDone(Call call) throws Refusal {
        Store.Account account = store.byUsername(call.id);
        if (account == null) {
            throw new Refusal(611, "account_not_found");
        }
        if (account.firstUseGiftTaken) {
            throw new Refusal(409, "gift_already_given");
        }
        account.firstUseGiftTaken = true;
        account.heartsCount += store.seed.get("firstUseGift").getAsLong();
        JsonObject reply = new JsonObject();
        reply.addProperty("hearts", account.heartsCount);
        return reply;
    }

    private JsonObject settings(Call call) throws Refusal {
        Store.Account account = Rest.user(store, call, "username");
        JsonObject settings = call.object("settings");
        JsonObject sounds = settings.has("soundSettings") ? settings.getAsJsonObject("soundSettings") : new JsonObject();
        account.enablePush = setting(settings, "enablePush", account.enablePush);
        account.soundSchoolPush = setting(sounds, "soundSchoolPush", account.soundSchoolPush);
        account.soundAllSchoolPush = setting(sounds, "soundAllSchoolPush", account.soundAllSchoolPush);
        account.soundGlobalPush = setting(sounds, "soundGlobalPush", account.soundGlobalPush);
        JsonObject reply = new JsonObject();
        reply.add("settingsResult", settingsOf(account));
        return reply;
    }

    /** The setting as sent, or as it was when it is not. */
    private static boolean setting(JsonObject json, String key, boolean current) {
        return json.has(key) ? json.get(key).getAsBoolean() : current;
    }

    private static JsonObject settingsOf(Store.Account account) {
        JsonObject settings = new JsonObject();
        settings.addProperty("enablePush", account.enablePush);
        settings.addProperty("soundSchoolPush", account.soundSchoolPush);
        settings.addProperty("soundAllSchoolPush", account.soundAllSchoolPush);
        settings.addProperty("soundGlobalPush", account.soundGlobalPush);
        return settings;
    }

    private JsonObject languages(Call call) {
        JsonObject reply = new JsonObject();
        reply.addProperty("version", store.seed.get("languageListVersion").getAsInt());
        reply.add("languages", store.seed.getAsJsonArray("languages").deepCopy());
        return reply;
    }
}
