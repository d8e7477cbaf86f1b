package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tallevex.carmen.mqtt.MqttProto;
import com.typesafe.config.ConfigFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import server.Rest.Call;
import server.Rest.Refusal;

/**
 * Stand-in for the app's backend: moments. A moment's session (its start and end), the video
 * tokens to join it (an OpenTok token whose connection data is the user's name, as the video
 * stand-in stubs/com/opentok reads it), the users invited to it, where it is shared (groups, the
 * user's school, grade or class, channels, some of which cost hearts) and what the MQTT topics
 * tell of it, its counts, and the moments lists with the channels, schools and groups beside them.
 * A school or channel holds one live moment at a time.
 */
class Moments {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /** Moments a list gives at most. */
    private static final int LIST = 50;
    /** Schools the ranking gives. */
    private static final int POPULAR = 10;
    /** How long a school's or channel's moment is live before the app may ask to end it as a ghost. */
    private static final long GHOST_MILLIS = 60 * 60 * 1000;

    private final Store store;
    private final Mqtt mqtt;
    /** The live moment of each school, grade, class and channel that has one, by its id. */
    private final Map<String, Store.Moment> live = new HashMap<>();
    /**
     * Unlike the OpenTok server SDKs, which sign tokens with the project's API secret, this stub
     * signs them with a random key made anew for each Moments instance.
     */
    private final byte[] videoSecret = Long.toHexString(Double.doubleToLongBits(Math.random())).getBytes(StandardCharsets.UTF_8);

    Moments(Store store, Mqtt mqtt) {
        this.store = store;
        this.mqtt = mqtt;
    }

    void register(Rest rest) {
        rest.route("session", call -> call.number("event") == 0 ? start(call) : end(call));
        rest.route("session/createtoken", this::token);
        rest.route("moment/joiner/add", call -> {
            moment(call).viewers.add(Rest.user(store, call, "username").username);
            return new JsonObject();
        });
        rest.route("moment/users/add", this::invite);
        rest.route("moment/update", call -> {
            Store.Moment moment = moment(call);
            moment.liveViewerCount = (int) call.number("count");
            moment.updated = store.now();
            return new JsonObject();
        });
        rest.route("moment/replayCount/update", call -> {
            Store.Moment moment = moment(call);
            moment.replayViewCount++;
            moment.updated = store.now();
            JsonObject reply = new JsonObject();
            reply.addProperty("sessionId", moment.sessionId);
            reply.addProperty("replayViewCount", moment.replayViewCount);
            return reply;
        });
        rest.route("group/moment/add", this::publishToGroups);
        rest.route("school/publish", this::publishToSchool);
        rest.route("schools/{id}/action/endGhost", call -> {
            // a moment still live there after an hour, whose host's app is gone
            Store.Moment ghost = live.get(call.id);
            if (ghost != null && store.now() - ghost.timestamp > GHOST_MILLIS) {
                finish(ghost);
            }
            return new JsonObject();
        });
        rest.route("moments/endall", call -> {
            Store.Account host = Rest.user(store, call, "username");
            for (Store.Moment moment : new ArrayList<>(store.moments.values())) {
                if (moment.live && moment.host.equals(host.username)) {
                    finish(moment);
                }
            }
            return new JsonObject();
        });
        rest.route("school/moments/list", this::list);
        rest.route("school/moments", this::schoolMoments);
    }

    private Store.Moment moment(Call call) throws Refusal {
        Store.Moment moment = store.moments.get(call.string("sessionId"));
        if (moment == null) {
            throw new Refusal(611, "moment_not_found");
        }
        return moment;
    }

    private JsonObject start(Call call) throws Refusal {
        Store.Account host = Rest.user(store, call, "username");
        Store.Moment moment = new Store.Moment();
        moment.sessionId = store.newId("session");
        moment.momentId = store.newId("moment");
        moment.host = host.username;
        moment.mtag = call.string("mtag");
        moment.mipic = call.string("mipic");
        moment.privateMoment = call.flag("isPrivateMoment");
        moment.timestamp = store.now();
        moment.updated = moment.timestamp;
        store.moments.put(moment.sessionId, moment);
        JsonObject reply = session(moment);
        reply.addProperty("sessionToken", videoToken(moment, host));
        reply.add("benefits", store.benefits(host.school));
        return reply;
    }

    private static JsonObject session(Store.Moment moment) {
        JsonObject reply = new JsonObject();
        reply.addProperty("timestamp", moment.timestamp);
        reply.addProperty("mtag", moment.mtag);
        reply.addProperty("mipic", moment.mipic);
        reply.addProperty("sessionId", moment.sessionId);
        reply.addProperty("totalViewerCount", moment.viewers.size());
        reply.addProperty("heartsCount", moment.heartsCount);
        reply.addProperty("endMomentTimeStamp", moment.endTimestamp);
        reply.addProperty("coPublisherCount", 0);
        reply.addProperty("mId", moment.momentId);
        reply.addProperty("event", moment.live ? 0 : 1);
        reply.addProperty("username", moment.host);
        reply.addProperty("isPrivateMoment", moment.privateMoment);
        reply.addProperty("isBetaUser", false);
        return reply;
    }

    /** The host ends the moment: the hearts it earned go to the host. */
    private JsonObject end(Call call) throws Refusal {
        Store.Moment moment = moment(call);
        if (!moment.host.equalsIgnoreCase(call.string("username"))) {
            throw new Refusal(403, "not_the_host");
        }
        if (moment.live) {
            moment.heartsCount = (int) call.number("heartsCount");
            store.byUsername(moment.host).heartsCount += moment.heartsCount;
            finish(moment);
        }
        return session(moment);
    }

    /** Ends the moment and tells where it was shared: the schools and channels are free again. */
    private void finish(Store.Moment moment) {
        moment.live = false;
        moment.endTimestamp = store.now();
        moment.updated = moment.endTimestamp;
        for (Store.Share share : moment.shares) {
            if (share.type == 0) {
                mqtt.publish(invitationTopic(moment, share.objectId), invitation(moment, share)
                        .setEvent(MqttProto.MomentProto.EventType.END).build(), true);
            } else if (share.type == 1) {
                mqtt.publish("lv/group/" + share.objectId + "/stop", groupProto(moment, share), false);
            } else {
                mqtt.publish(channelTopic(share) + "/publish/stop/", channelProto(moment, share), false);
                if (live.remove(share.objectId, moment)) {
                    state(share.objectId, null);
                }
            }
        }
    }

    /** The token to join a live moment; a moment that ended answers with its end (event 1). */
    private JsonObject token(Call call) throws Refusal {
        Store.Account user = Rest.user(store, call, "username");
        Store.Moment moment = moment(call);
        Store.Account host = store.byUsername(moment.host);
        JsonObject reply = new JsonObject();
        reply.addProperty("sessionId", moment.sessionId);
        reply.addProperty("mtag", moment.mtag);
        if (!moment.live) {
            reply.addProperty("event", 1);
            return reply;
        }
        if (host != user && store.blockedBetween(user, host)) {
            throw new Refusal(415, "blocked");
        }
        if (moment.privateMoment && !store.sees(user, moment)) {
            throw new Refusal(403, "not_invited");
        }
        reply.addProperty("event", 0);
        reply.addProperty("token", videoToken(moment, user));
        reply.addProperty("isPrivateMoment", moment.privateMoment);
        reply.addProperty("isBetaUser", false);
        reply.add("myBenefits", store.benefits(user.school));
        reply.add("benefits", store.benefits(host.school));
        return reply;
    }

    /** An OpenTok token for the moment's session: "T1==" and the Base64 of its signed data. */
    private String videoToken(Store.Moment moment, Store.Account user) {
        // Unlike the token data the OpenTok server SDKs build, this data carries no nonce, so two
        // tokens for the same user, session and second come out identical.
        String data = "session_id=" + moment.sessionId + "&create_time=" + System.currentTimeMillis() / 1000 + "&role=publisher"
                + "&connection_data=" + URLEncoder.encode(user.username, StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(videoSecret, "HmacSHA1"));
            String signature = HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            String token = "partner_id=" + ConfigFactory.load().getString("opentok.api.key") + "&sig=" + signature + ":" + data;
            return "T1==" + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The users invited to the moment get its invitation, from the one who invites them. */
    private JsonObject invite(Call call) throws Refusal {
        Store.Moment moment = moment(call);
        Store.Account inviter = Rest.user(store, call, "username");
        Store.Account host = store.byUsername(moment.host);
        for (String username : call.strings("liveRingers")) {
            Store.Account invited = store.byUsername(username);
            if (invited == null || invited == host || store.blockedBetween(invited, host) || !moment.invited.add(invited.username)) {
                continue;
            }
            Store.Share share = share(moment, inviter, 0, invited.username, invited.username);
            mqtt.publish(invitationTopic(moment, invited.username), invitation(moment, share)
                    .setEvent(MqttProto.MomentProto.EventType.START)
                    .setIsAGame(call.flag("isAGame") ? 1 : 0)
                    .setIsRequested(call.flag("isRequested") ? 1 : 0).build(), true);
        }
        return new JsonObject();
    }

    private static String invitationTopic(Store.Moment moment, String invited) {
        return "lv/" + moment.host + "/mi/" + invited + "/" + moment.sessionId;
    }

    private static MqttProto.MomentProto.Builder invitation(Store.Moment moment, Store.Share share) {
        return MqttProto.MomentProto.newBuilder().setUsername(moment.host).setTimestamp(moment.timestamp)
                .setMtag(moment.mtag).setSessionId(moment.sessionId).setMipic(moment.mipic)
                .setForwardingUsername(share.forwardingUsername).setInvitationType(MqttProto.MomentProto.InvitationType.PERSONAL)
                .setHeartsCount(moment.heartsCount).setTotalViewerCount(moment.viewers.size());
    }

    private Store.Share share(Store.Moment moment, Store.Account by, int type, String objectId, String name) {
        Store.Share share = new Store.Share();
        share.id = store.newId("share");
        share.forwardingUsername = by.username;
        share.type = type;
        share.objectId = objectId;
        share.name = name;
        share.timestamp = store.now();
        moment.shares.add(share);
        moment.updated = share.timestamp;
        return share;
    }

    private JsonObject publishToGroups(Call call) throws Refusal {
        Store.Moment moment = moment(call);
        Store.Account user = Rest.user(store, call, "user");
        moment.game |= call.flag("isAGame");
        for (String groupId : call.strings("groupIds")) {
            Store.Group group = store.groups.get(groupId);
            if (group != null && group.members.containsKey(user.username)) {
                mqtt.publish("lv/group/" + group.id + "/start", groupProto(moment, share(moment, user, 1, group.id, group.name)), false);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", moment.momentId);
        return reply;
    }

    private MqttProto.PublishMomentToGroupProto groupProto(Store.Moment moment, Store.Share share) {
        return MqttProto.PublishMomentToGroupProto.newBuilder().setGroupId(share.objectId).setSessionId(moment.sessionId)
                .setHostUsername(moment.host).setTimestamp(moment.timestamp).setMomentTag(moment.mtag).setMipic(moment.mipic)
                .setHeartsCount(moment.heartsCount).setTotalViewerCount(moment.viewers.size()).setGroupName(share.name)
                .setForwardingUsername(share.forwardingUsername).setIsAGame(moment.game ? 1 : 0).build();
    }

    /**
     * Shares the moment to the user's school, grade or class (invitation types 2, 3, 4) and to
     * channels. A channel's price in hearts is paid from the user's hearts, all at once; without
     * enough, the priced channels are not bought. A school or channel that already has another
     * live moment is left out (cooldownChannels).
     */
    private JsonObject publishToSchool(Call call) throws Refusal {
        Store.Moment moment = moment(call);
        Store.Account user = Rest.user(store, call, "username");
        moment.game |= call.flag("isAGame");
        JsonObject school = call.object("schoolPublishMomentObject");
        JsonArray cooldown = new JsonArray();
        for (String type : Call.strings(school, "typeOfInvitationArray")) {
            String id = type.equals("2") ? Call.string(school, "schoolId")
                    : type.equals("3") ? Call.string(school, "gradeObjectId") : Call.string(school, "classObjectId");
            boolean own = user.school != null && id.equals(type.equals("2") ? user.school.id : type.equals("3") ? user.gradeId() : user.classId());
            if (own && !publish(moment, user, Integer.parseInt(type), id, Call.string(school, "name"))) {
                cooldown.add(Rest.object("name", Call.string(school, "name")));
            }
        }
        List<Store.Channel> channels = new ArrayList<>();
        int price = 0;
        for (String key : new String[] {"allSchoolChannelsIds", "allCountryChannelsIds", "gameChannelsIds"}) {
            for (String id : call.strings(key)) {
                Store.Channel channel = store.channels.get(id);
                if (channel != null) {
                    channels.add(channel);
                    price += channel.heartsRequiredToPublish;
                }
            }
        }
        JsonObject reply = new JsonObject();
        JsonArray notBought = new JsonArray();
        boolean affordable = user.availableHearts() >= price;
        int spent = 0;
        for (Store.Channel channel : channels) {
            if (channel.heartsRequiredToPublish > 0 && !affordable) {
                JsonObject entry = Rest.object("name", channel.name);
                entry.addProperty("id", channel.id);
                notBought.add(entry);
            } else if (publish(moment, user, 2, channel.id, channel.name)) {
                spent += channel.heartsRequiredToPublish;
            } else {
                cooldown.add(Rest.object("name", channel.name));
            }
        }
        if (spent > 0) {
            user.heartsSpent += spent;
            reply.addProperty("heartsSpentCount", user.heartsSpent);
        }
        reply.addProperty("id", moment.momentId);
        reply.add("notBoughtChannels", notBought);
        reply.add("cooldownChannels", cooldown);
        return reply;
    }

    /** Shares the moment to the school, grade, class or channel, unless another moment is live there. */
    private boolean publish(Store.Moment moment, Store.Account user, int type, String id, String name) {
        Store.Moment current = live.get(id);
        if (current != null && current != moment && current.live) {
            return false;
        }
        live.put(id, moment);
        Store.Share share = share(moment, user, type, id, name);
        if (!moment.channels.contains(id)) {
            moment.channels.add(id);
        }
        mqtt.publish(channelTopic(share) + "/publish/start/", channelProto(moment, share), false);
        state(id, moment);
        return true;
    }

    private static String channelTopic(Store.Share share) {
        return "lv/" + (share.type == 3 ? "grade" : share.type == 4 ? "class" : "school") + "/" + share.objectId;
    }

    private static MqttProto.PublishMomentToChannelProto channelProto(Store.Moment moment, Store.Share share) {
        return MqttProto.PublishMomentToChannelProto.newBuilder().setChannelId(share.objectId).setSessionId(moment.sessionId)
                .addAllChannelIds(moment.channels).setHostUsername(moment.host).setTimestamp(moment.timestamp)
                .setChannelName(share.name).setMomentTag(moment.mtag).setMipic(moment.mipic).setHeartsCount(moment.heartsCount)
                .setTotalViewerCount(moment.viewers.size()).setForwardingUsername(share.forwardingUsername)
                .setIsAGame(moment.game ? 1 : 0).build();
    }

    /** The school's or channel's state, kept on its state topic: busy with the moment, or free. */
    private void state(String id, Store.Moment moment) {
        MqttProto.ChannelStatusProto.Builder state = MqttProto.ChannelStatusProto.newBuilder().setChannelId(id).setTimestamp(store.now())
                .setStatus(moment == null ? MqttProto.ChannelStatusProto.StatusType.FREE : MqttProto.ChannelStatusProto.StatusType.BUSY);
        if (moment != null) {
            state.setSessionId(moment.sessionId);
        }
        mqtt.publish("lv/school/" + id + "/state/", state.build(), true);
    }

    /**
     * The moments the user sees (changed since lastSync, older than lastTimestampMoment, when
     * given), with the ranking, the user's school, the channels, groups and the game of the day.
     * Asked for channels (channelIds), only the moments shared to them.
     */
    private JsonObject list(Call call) throws Refusal {
        Store.Account user = Rest.user(store, call, "username");
        List<String> channelIds = call.strings("channelIds");
        JsonObject reply = new JsonObject();
        List<Store.Moment> moments = new ArrayList<>();
        for (Store.Moment moment : store.moments.values()) {
            boolean inChannels = false;
            for (String id : channelIds) {
                inChannels |= moment.channels.contains(id);
            }
            if ((channelIds.isEmpty() ? store.sees(user, moment) : inChannels)
                    && (!call.body.has("lastSync") || moment.updated > call.number("lastSync"))
                    && (!call.body.has("lastTimestampMoment") || moment.timestamp < call.number("lastTimestampMoment"))) {
                moments.add(moment);
            }
        }
        reply.add("moments", json(moments));
        if (!channelIds.isEmpty()) {
            return reply;
        }
        reply.addProperty("momentsLastSync", store.now());
        JsonArray popular = new JsonArray();
        for (Store.School school : store.ranking().subList(0, Math.min(POPULAR, store.ranking().size()))) {
            popular.add(json(school));
        }
        reply.add("popularSchools", popular);
        if (user.school != null) {
            JsonArray following = new JsonArray();
            following.add(json(user.school));
            reply.add("followingSchools", following);
        }
        JsonArray[] byType = {new JsonArray(), new JsonArray(), new JsonArray()};
        for (Store.Channel channel : store.channels.values()) {
            if (channel.typeOfChannel != 3 || channel.countryCode.equalsIgnoreCase(user.countryCode)) {
                byType[channel.typeOfChannel - 2].add(json(channel));
            }
        }
        reply.add("allSchoolChannels", byType[0]);
        reply.add("allCountryChannel", byType[1]);
        reply.add("gameOfDayChannels", byType[2]);
        JsonArray groups = new JsonArray();
        JsonArray existing = new JsonArray();
        for (Store.Group group : store.groups.values()) {
            if (group.members.containsKey(user.username)) {
                groups.add(Friends.json(group));
                existing.add(group.id);
            }
        }
        reply.add("groups", groups);
        reply.add("existingGroups", existing);
        JsonObject banner = new JsonObject();
        ZonedDateTime game = ZonedDateTime.now(ZoneOffset.UTC).withHour(store.seed.get("gameOfDayHourUtc").getAsInt())
                .withMinute(0).withSecond(0).withNano(0);
        banner.addProperty("startingGame", ISO.format(game.isAfter(ZonedDateTime.now(ZoneOffset.UTC)) ? game : game.plusDays(1)));
        JsonArray banners = new JsonArray();
        banners.add(banner);
        reply.add("bannersOfTheDay", banners);
        return reply;
    }

    /** The moments shared to the user's school, grade or class. */
    private JsonObject schoolMoments(Call call) throws Refusal {
        Store.Account user = Rest.user(store, call, "username");
        List<Store.Moment> moments = new ArrayList<>();
        for (Store.Moment moment : store.moments.values()) {
            for (Store.Share share : moment.shares) {
                if (user.school != null && share.type >= 2 && share.type <= 4 && Set.of(user.school.id, user.gradeId(),
                        user.classId()).contains(share.objectId) && store.sees(user, moment)) {
                    moments.add(moment);
                    break;
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("moments", json(moments));
        return reply;
    }

    /** The moments, newest first, as the lists give them. */
    private JsonArray json(List<Store.Moment> moments) {
        moments.sort((one, other) -> Long.compare(other.timestamp, one.timestamp));
        JsonArray array = new JsonArray();
        for (Store.Moment moment : moments.subList(0, Math.min(LIST, moments.size()))) {
            JsonObject json = new JsonObject();
            json.addProperty("sessionId", moment.sessionId);
            json.addProperty("originatorUsername", moment.host);
            json.addProperty("event", moment.live ? 0 : 1);
            json.addProperty("timestamp", ISO.format(Instant.ofEpochMilli(moment.timestamp).atZone(ZoneOffset.UTC)));
            json.addProperty("liveViewerCount", moment.liveViewerCount);
            json.addProperty("heartsCount", moment.heartsCount);
            json.addProperty("replayViewCount", moment.replayViewCount);
            json.addProperty("totalViewerCount", moment.viewers.size());
            json.addProperty("mtag", moment.mtag);
            json.addProperty("mipic", moment.mipic);
            JsonArray shares = new JsonArray();
            for (Store.Share share : moment.shares) {
                JsonObject entry = new JsonObject();
                entry.addProperty("_id", share.id);
                entry.addProperty("forwardingUsername", share.forwardingUsername);
                entry.addProperty("typeOfInvitation", share.type);
                entry.addProperty("timestamp", ISO.format(Instant.ofEpochMilli(share.timestamp).atZone(ZoneOffset.UTC)));
                JsonObject invited = new JsonObject();
                invited.addProperty("invitedName", share.name);
                if (share.type < 2) {
                    invited.addProperty("objectId", share.objectId);
                    entry.add("invited", invited);
                } else {
                    invited.addProperty(share.type == 3 ? "gradeObjectId" : share.type == 4 ? "classObjectId" : "schoolId", share.objectId);
                    entry.add("schoolInvited", invited);
                }
                shares.add(entry);
            }
            json.add("share", shares);
            json.add("channel", Rest.array(moment.channels));
            json.add("archivedVideos", new JsonArray());
            array.add(json);
        }
        return array;
    }

    private JsonObject json(Store.School school) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", school.id);
        json.addProperty("name", school.name);
        json.addProperty("owner", school.countryCode.toLowerCase(Locale.ROOT));
        json.addProperty("studentCount", String.valueOf(store.students(school).size()));
        json.addProperty("heartsCount", store.heartsOf(school.id));
        return json;
    }

    private JsonObject json(Store.Channel channel) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", channel.id);
        json.addProperty("name", channel.name);
        json.addProperty("owner", channel.countryCode.toLowerCase(Locale.ROOT));
        json.addProperty("studentCount", String.valueOf(store.accounts.size()));
        json.addProperty("heartsCount", store.heartsOf(channel.id));
        json.addProperty("heartsRequiredToPublish", channel.heartsRequiredToPublish);
        json.addProperty("description", channel.description);
        json.addProperty("typeOfChannel", channel.typeOfChannel);
        return json;
    }
}
