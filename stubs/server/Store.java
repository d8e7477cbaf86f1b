package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's backend (its server is not to be had): the replacement backend's store,
 * kept in memory while it runs. It starts from the seed data (seed/seed.json: schools, channels,
 * the benefits of the best ranked schools, sounds, game content, languages) and holds what the
 * app's calls make: accounts, friends and their requests, blocks, reports, groups, moments and
 * their shares. Every access is made under the store's lock (Rest takes it for each call).
 */
public class Store {

    /** A user, made by the first login of a phone number. */
    public static class Account {
        public final String phone;
        public final String accountId;
        public String username = "";
        public String screenName = "";
        public String fbId = "";
        public String countryCode = "";
        public List<String> languages = new ArrayList<>();
        /** The school followed, or null; its grade and letter (as the app numbers them). */
        public School school;
        public int grade;
        public int letter;
        public int schoolChanges;
        /** Hearts received (moments, games, gifts), bought and spent. */
        public long heartsCount;
        public long heartsBought;
        public long heartsSpent;
        public boolean firstUseGiftTaken;
        public final Set<String> unlockedSounds = new HashSet<>();
        public final Set<String> friends = new LinkedHashSet<>();
        public final Set<String> blocked = new LinkedHashSet<>();
        public final Set<String> reported = new HashSet<>();
        public final Set<String> followedChannels = new HashSet<>();
        public boolean enablePush = true;
        public boolean soundSchoolPush = true;
        public boolean soundAllSchoolPush = true;
        public boolean soundGlobalPush = true;

        Account(String phone, String accountId) {
            this.phone = phone;
            this.accountId = accountId;
        }

        public long availableHearts() {
            return heartsCount + heartsBought - heartsSpent;
        }

        public String gradeId() {
            return school == null ? null : school.id + "-" + grade;
        }

        public String classId() {
            return school == null ? null : school.id + "-" + grade + "-" + letter;
        }
    }

    /** A school of the seed data, or one the users asked for. */
    public static class School {
        public String id;
        public String name;
        public String city = "";
        public String state = "";
        public String countryCode;
        /** The kind of school (1 elementary ... 5 university), as the app's search filters name them. */
        public int group;
        /** The grade numbers it has. */
        public List<Integer> grades = new ArrayList<>();
        /** Whether it is listed (a school asked for by a user is not, until it is added). */
        public boolean listed = true;
        public String requestedBy;
        public String comments;
    }

    /** A channel every user follows: all schools (type 2), a country's (3), the game of the day (4). */
    public static class Channel {
        public String id;
        public String name;
        public String countryCode;
        public int typeOfChannel;
        public int heartsRequiredToPublish;
        public String description = "";
    }

    public static class Member {
        public final String username;
        public boolean admin;

        Member(String username, boolean admin) {
            this.username = username;
            this.admin = admin;
        }
    }

    public static class Group {
        public String id;
        public String name;
        public String description = "";
        public String owner;
        public final Map<String, Member> members = new LinkedHashMap<>();
    }

    /** Where a moment was shared: a user (0), a group (1), a school or channel (2), a grade (3), a class (4). */
    public static class Share {
        public String id;
        public String forwardingUsername;
        public int type;
        public String objectId;
        public String name;
        public long timestamp;
    }

    public static class Moment {
        public String sessionId;
        public String momentId;
        public String host;
        public String mtag;
        public String mipic;
        public boolean privateMoment;
        public boolean game;
        public long timestamp;
        public long endTimestamp;
        /** When it last changed, for the moments lists' sync. */
        public long updated;
        public boolean live = true;
        public int heartsCount;
        public int liveViewerCount;
        public int replayViewCount;
        public final Set<String> viewers = new LinkedHashSet<>();
        public final List<Share> shares = new ArrayList<>();
        public final Set<String> invited = new LinkedHashSet<>();
        public final List<String> channels = new ArrayList<>();
    }

    public final JsonObject seed;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, School> schools = new LinkedHashMap<>();
    public final Map<String, Channel> channels = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, Moment> moments = new LinkedHashMap<>();
    /** Pending friend requests, as "from" -> the usernames asked. */
    public final Map<String, Set<String>> friendRequests = new HashMap<>();
    /** Trivia session tokens -> the questions already given under them. */
    public final Map<String, Set<Integer>> triviaTokens = new HashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    public final List<JsonObject> reportedMoments = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private long lastTime;

    public Store() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("seed/seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement element : seed.getAsJsonArray("schools")) {
            JsonObject json = element.getAsJsonObject();
            School school = new School();
            school.id = json.get("id").getAsString();
            school.name = json.get("name").getAsString();
            school.city = json.get("city").getAsString();
            school.state = json.get("state").getAsString();
            school.countryCode = json.get("countryCode").getAsString();
            school.group = json.get("group").getAsInt();
            for (JsonElement grade : json.getAsJsonArray("grades")) {
                school.grades.add(grade.getAsInt());
            }
            schools.put(school.id, school);
        }
        for (JsonElement element : seed.getAsJsonArray("channels")) {
            JsonObject json = element.getAsJsonObject();
            Channel channel = new Channel();
            channel.id = json.get("id").getAsString();
            channel.name = json.get("name").getAsString();
            channel.countryCode = json.get("countryCode").getAsString();
            channel.typeOfChannel = json.get("typeOfChannel").getAsInt();
            channel.heartsRequiredToPublish = json.get("heartsRequiredToPublish").getAsInt();
            channel.description = json.get("description").getAsString();
            channels.put(channel.id, channel);
        }
    }

    public String newId(String prefix) {
        return prefix + "-" + ids.incrementAndGet();
    }

    /** The time now in milliseconds, later than any time given before (the moments lists sync by it). */
    public long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /** A phone number as the accounts are kept: its digits. */
    public static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    public Account account(String phone) {
        return accounts.get(digits(phone));
    }

    /** The account of the phone number, made at its first login. */
    public Account accountForLogin(String phone) {
        return accounts.computeIfAbsent(digits(phone), number -> new Account(number, newId("account")));
    }

    public Account byUsername(String username) {
        if (username == null || username.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (account.username.equalsIgnoreCase(username)) {
                return account;
            }
        }
        return null;
    }

    public Account byFacebookId(String fbId) {
        if (fbId == null || fbId.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (account.fbId.equals(fbId)) {
                return account;
            }
        }
        return null;
    }

    /** Whether either of the two blocked the other. */
    public boolean blockedBetween(Account one, Account other) {
        return one.blocked.contains(other.username) || other.blocked.contains(one.username);
    }

    public List<Account> students(School school) {
        List<Account> students = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.school == school) {
                students.add(account);
            }
        }
        return students;
    }

    /** The hearts the moments shared to the school, grade or class (by id) earned. */
    public long heartsOf(String objectId) {
        long hearts = 0;
        for (Moment moment : moments.values()) {
            for (Share share : moment.shares) {
                if (share.type >= 2 && share.type <= 4 && objectId.equals(share.objectId)) {
                    hearts += moment.heartsCount;
                    break;
                }
            }
        }
        return hearts;
    }

    /** The listed schools, the one whose moments earned the most hearts first. */
    public List<School> ranking() {
        List<School> ranked = new ArrayList<>();
        for (School school : schools.values()) {
            if (school.listed) {
                ranked.add(school);
            }
        }
        ranked.sort((one, other) -> Long.compare(heartsOf(other.id), heartsOf(one.id)));
        return ranked;
    }

    /** The benefits of the school's place in the ranking (the seed gives them to the first places). */
    public JsonObject benefits(School school) {
        JsonObject benefits = new JsonObject();
        JsonArray byPlace = seed.getAsJsonArray("rankBenefits");
        int place = school == null ? -1 : ranking().indexOf(school);
        benefits.addProperty("hasBenefits", place >= 0 && place < byPlace.size());
        if (place >= 0 && place < byPlace.size()) {
            JsonObject details = byPlace.get(place).getAsJsonObject().deepCopy();
            details.addProperty("position", place + 1);
            benefits.add("benefits", details);
        }
        return benefits;
    }

    /** The users who see the moment: its host, those invited, and the members of where it was shared. */
    public boolean sees(Account account, Moment moment) {
        Account host = byUsername(moment.host);
        if (host != null && host != account && blockedBetween(account, host)) {
            return false;
        }
        if (account.username.equalsIgnoreCase(moment.host) || moment.invited.contains(account.username)) {
            return true;
        }
        for (Share share : moment.shares) {
            if (reaches(account, share)) {
                return true;
            }
        }
        return false;
    }

    private boolean reaches(Account account, Share share) {
        switch (share.type) {
            case 0:
                return account.username.equalsIgnoreCase(share.objectId);
            case 1:
                Group group = groups.get(share.objectId);
                return group != null && group.members.containsKey(account.username);
            case 2:
                Channel channel = channels.get(share.objectId);
                return channel != null ? channel.typeOfChannel != 3 || channel.countryCode.equalsIgnoreCase(account.countryCode)
                        : account.school != null && account.school.id.equals(share.objectId);
            case 3:
                return share.objectId.equals(account.gradeId());
            case 4:
                return share.objectId.equals(account.classId());
            default:
                return false;
        }
    }

    /** The users a moment shared this way reaches, but its host. */
    public Collection<Account> audience(Moment moment, Share share) {
        List<Account> audience = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (!account.username.equalsIgnoreCase(moment.host) && reaches(account, share)) {
                audience.add(account);
            }
        }
        return audience;
    }
}
