package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import server.Rest.Call;
import server.Rest.Refusal;

/**
 * Stand-in for the app's backend: schools and channels. The search by a part of the name, the
 * country and the kinds of school, 18 a page; following a school in one of its grades (the
 * school's change, up to the seed's schoolChangesAllowed, and its removal); an unlisted school
 * asked for; a school's students and the benefits of its rank; following channels.
 */
class Schools {

    /** Schools a search page holds (the app asks for the next page at this offset). */
    private static final int PAGE = 18;

    private final Store store;

    Schools(Store store) {
        this.store = store;
    }

    void register(Rest rest) {
        rest.route("school/search", this::search);
        rest.route("school/request", this::request);
        rest.route("school/follow", call -> follow(Rest.user(store, call, "username"), call.object("schoolParams"), false));
        rest.route("users/{id}/updateSchool", this::change);
        rest.route("users/{id}/deleteSchool", call -> {
            named(call).school = null;
            return new JsonObject();
        });
        rest.route("school/students", this::students);
        rest.route("schools/{id}/action/benefits", call -> {
            JsonObject reply = new JsonObject();
            reply.add("benefits", store.benefits(store.schools.get(call.id)));
            return reply;
        });
        rest.route("channel/follow", this::followChannel);
    }

    private JsonObject search(Call call) {
        JsonObject params = call.object("searchParams");
        JsonObject filters = params.has("filters") ? params.getAsJsonObject("filters") : new JsonObject();
        String keyword = Call.string(filters, "keyword").toLowerCase(Locale.ROOT);
        String country = Call.string(filters, "countryCode");
        String city = Call.string(filters, "city");
        String state = Call.string(filters, "state");
        List<String> groups = Call.strings(filters, "group");
        List<Store.School> found = new ArrayList<>();
        for (Store.School school : store.schools.values()) {
            if (school.listed && school.name.toLowerCase(Locale.ROOT).contains(keyword)
                    && (country.isEmpty() || country.equalsIgnoreCase(school.countryCode))
                    && (city.isEmpty() || city.equalsIgnoreCase(school.city))
                    && (state.isEmpty() || state.equalsIgnoreCase(school.state))
                    && (groups.isEmpty() || groups.contains(String.valueOf(school.group)))) {
                found.add(school);
            }
        }
        found.sort((one, other) -> one.name.compareToIgnoreCase(other.name));
        int from = Math.min(Math.max(0, params.has("page") ? params.get("page").getAsInt() : 0), found.size());
        JsonArray schools = new JsonArray();
        for (Store.School school : found.subList(from, Math.min(from + PAGE, found.size()))) {
            JsonObject json = new JsonObject();
            json.addProperty("id", school.id);
            json.addProperty("name", school.name);
            json.addProperty("owner", school.countryCode.toLowerCase(Locale.ROOT));
            json.addProperty("studentCount", String.valueOf(store.students(school).size()));
            json.addProperty("city", school.city);
            json.addProperty("state", school.state);
            json.addProperty("countryCode", school.countryCode);
            schools.add(json);
        }
        JsonObject reply = new JsonObject();
        reply.add("schools", schools);
        return reply;
    }

    /** A school that is not listed, asked for by a user: kept, unlisted, until it is added. */
    private JsonObject request(Call call) throws Refusal {
        JsonObject asked = call.object("newSchool");
        if (Call.string(asked, "schoolName").isBlank()) {
            throw new Refusal(400, "no_school_name");
        }
        Store.School school = new Store.School();
        school.id = store.newId("school");
        school.name = Call.string(asked, "schoolName");
        school.city = Call.string(asked, "city");
        school.state = Call.string(asked, "state");
        school.countryCode = Call.string(asked, "countryCode");
        school.group = asked.has("group") ? asked.get("group").getAsInt() : 0;
        school.listed = false;
        school.requestedBy = Call.string(asked, "username");
        school.comments = Call.string(asked, "comments");
        store.schools.put(school.id, school);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", school.id);
        return reply;
    }

    /** The user follows the school in the grade and letter of the parameters. */
    private JsonObject follow(Store.Account account, JsonObject params, boolean change) throws Refusal {
        Store.School school = store.schools.get(Call.string(params, "schoolId"));
        int grade = params.has("gradeNumber") ? params.get("gradeNumber").getAsInt() : -1;
        if (school == null || !school.listed) {
            throw new Refusal(404, "school_not_found");
        }
        if (!school.grades.contains(grade)) {
            throw new Refusal(400, "grade_not_in_school");
        }
        account.school = school;
        account.grade = grade;
        account.letter = params.has("letterNumber") ? params.get("letterNumber").getAsInt() : 0;
        JsonObject reply = new JsonObject();
        reply.addProperty("schoolId", school.id);
        if (change) {
            reply.addProperty("gradeObjectId", account.gradeId());
            reply.addProperty("classObjectId", account.classId());
            return reply;
        }
        int inClass = 0;
        for (Store.Account student : store.students(school)) {
            inClass += account.classId().equals(student.classId()) ? 1 : 0;
        }
        reply.addProperty("_id", account.gradeId());
        reply.addProperty("studentCount", store.students(school).size());
        reply.addProperty("group", school.group);
        JsonObject classes = new JsonObject();
        classes.addProperty("_id", account.classId());
        classes.addProperty("classNumberOfStudents", inClass);
        reply.add("classes", classes);
        return reply;
    }

    private JsonObject change(Call call) throws Refusal {
        Store.Account account = named(call);
        if (account.schoolChanges >= store.seed.get("schoolChangesAllowed").getAsInt()) {
            throw new Refusal(412, "max_school_changes");
        }
        JsonObject reply = follow(account, call.object("schoolParams"), true);
        account.schoolChanges++;
        return reply;
    }

    /** The user a path such as "users/{id}/deleteSchool" names. */
    private Store.Account named(Call call) throws Refusal {
        Store.Account account = store.byUsername(call.id);
        if (account == null) {
            throw new Refusal(611, "account_not_found");
        }
        return account;
    }

    private JsonObject students(Call call) throws Refusal {
        Store.School school = store.schools.get(call.string("schoolId"));
        if (school == null) {
            throw new Refusal(404, "school_not_found");
        }
        JsonArray students = new JsonArray();
        for (Store.Account student : store.students(school)) {
            JsonObject data = new JsonObject();
            data.addProperty("username", student.username);
            data.addProperty("heartsBoughtCount", student.heartsBought);
            data.addProperty("heartsCount", student.heartsCount);
            JsonObject json = new JsonObject();
            json.addProperty("letterNumber", student.letter);
            json.addProperty("gradeNumber", student.grade);
            json.add("studentData", data);
            students.add(json);
        }
        JsonObject reply = new JsonObject();
        reply.add("students", students);
        return reply;
    }

    /** Action "1" follows the channel, "2" stops following it. */
    private JsonObject followChannel(Call call) throws Refusal {
        Store.Account account = Rest.user(store, call, "username");
        String id = call.string("id");
        if (!store.channels.containsKey(id) && !store.schools.containsKey(id)) {
            throw new Refusal(404, "channel_not_found");
        }
        if (call.string("action").equals("2")) {
            account.followedChannels.remove(id);
        } else {
            account.followedChannels.add(id);
        }
        int followers = 0;
        for (Store.Account follower : store.accounts.values()) {
            followers += follower.followedChannels.contains(id) ? 1 : 0;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("followerCount", followers);
        return reply;
    }
}
