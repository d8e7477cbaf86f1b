package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tallevex.carmen.mqtt.MqttProto;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Rest.Call;
import server.Rest.Refusal;

/**
 * Stand-in for the app's backend: friends, contacts, blocks, reports and groups. A friend request
 * (by username or Facebook id) reaches the other user over MQTT, and so do its confirmation and
 * its rejection; the contacts sync answers with the users among the synced phone numbers and the
 * friends added by username. A group's creation, change, leaving and deletion reach its members.
 */
class Friends {

    private final Store store;
    private final Mqtt mqtt;

    Friends(Store store, Mqtt mqtt) {
        this.store = store;
        this.mqtt = mqtt;
    }

    void register(Rest rest) {
        rest.route("friend", this::friend);
        rest.route("friendRequest", this::requests);
        rest.route("contacts", this::contacts);
        rest.route("blocked/users", this::blocked);
        rest.route("user/block", this::block);
        rest.route("user/report", call -> report(Rest.user(store, call, "username"), store.byUsername(call.string("usernameToReport")),
                call.string("usernameToReport")));
        rest.route("moment/report", call -> report(Rest.user(store, call, "username"), store.moments.get(call.string("sessionId")),
                "moment:" + call.string("sessionId")));
        rest.route("group/create", this::createGroup);
        rest.route("group/edit", this::editGroup);
        rest.route("group/delete", this::deleteGroup);
    }

    /** Action "0" searches a username, "1" asks for a friend, "2" confirms a request, "3" rejects it. */
    private JsonObject friend(Call call) throws Refusal {
        Store.Account caller = Rest.caller(store, call);
        String action = call.string("action");
        Store.Account other = action.equals("1") && call.string("uname").isEmpty()
                ? store.byFacebookId(call.string("fbId")) : store.byUsername(call.string("uname"));
        if (other == null) {
            throw new Refusal(611, "account_not_found");
        }
        JsonObject reply = new JsonObject();
        switch (action) {
            case "0":
                if (store.blockedBetween(caller, other)) {
                    throw new Refusal(611, "account_not_found");
                }
                reply.addProperty("username", other.username);
                reply.addProperty("accountId", other.accountId);
                reply.addProperty("screenname", other.screenName);
                return reply;
            case "1":
                if (other == caller) {
                    throw new Refusal(617, "self");
                }
                if (store.blockedBetween(caller, other)) {
                    throw new Refusal(612, "blocked");
                }
                if (caller.friends.contains(other.username)) {
                    throw new Refusal(614, "already_friends");
                }
                if (!store.friendRequests.computeIfAbsent(caller.username, from -> new HashSet<>()).add(other.username)) {
                    throw new Refusal(616, "pending");
                }
                mqtt.publish("lv/" + caller.username + "/friendrequest/" + other.username, request(caller), true);
                reply.addProperty("username", other.username);
                reply.addProperty("fbId", other.fbId);
                return reply;
            case "2":
            case "3":
                Set<String> asked = store.friendRequests.get(other.username);
                if (asked == null || !asked.remove(caller.username)) {
                    throw new Refusal(611, "no_request");
                }
                if (action.equals("3")) {
                    mqtt.publish("lv/" + other.username + "/friendrequestdeleted/" + caller.username, request(caller), true);
                    return reply;
                }
                caller.friends.add(other.username);
                other.friends.add(caller.username);
                mqtt.publish("lv/" + other.username + "/friendconfirm/" + caller.username, request(caller), true);
                reply.addProperty("toUsername", other.username);
                return reply;
            default:
                throw new Refusal(400, "unknown_action");
        }
    }

    private static MqttProto.FriendRequestProto request(Store.Account from) {
        return MqttProto.FriendRequestProto.newBuilder().setFromUsername(from.username).setFromFacebookId(from.fbId).build();
    }

    /** The requests the user sent and those sent to the user, still pending. */
    private JsonObject requests(Call call) throws Refusal {
        Store.Account caller = Rest.caller(store, call);
        JsonArray requests = new JsonArray();
        for (Map.Entry<String, Set<String>> sent : store.friendRequests.entrySet()) {
            for (String to : sent.getValue()) {
                if (sent.getKey().equals(caller.username) || to.equals(caller.username)) {
                    JsonObject request = new JsonObject();
                    request.addProperty("fromUsername", sent.getKey());
                    request.addProperty("fromFacebookId", store.byUsername(sent.getKey()).fbId);
                    request.addProperty("toUsername", to);
                    request.addProperty("toFacebookId", store.byUsername(to).fbId);
                    requests.add(request);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("friendrequests", requests);
        return reply;
    }

    /**
     * The users among the synced phone numbers (under the number as sent), then the friends added
     * by username (under their own number).
     */
    private JsonObject contacts(Call call) throws Refusal {
        Store.Account caller = Rest.caller(store, call);
        JsonArray contacts = new JsonArray();
        Set<Store.Account> listed = new HashSet<>();
        for (String number : call.strings("contacts")) {
            Store.Account contact = store.account(number);
            if (contact != null && contact != caller && !contact.username.isEmpty() && listed.add(contact)) {
                contacts.add(contact(number, contact));
            }
        }
        for (String friend : caller.friends) {
            Store.Account contact = store.byUsername(friend);
            if (listed.add(contact)) {
                contacts.add(contact("+" + contact.phone, contact));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("contacts", contacts);
        reply.addProperty("id", call.string("id"));
        return reply;
    }

    private static JsonObject contact(String number, Store.Account account) {
        JsonObject contact = new JsonObject();
        contact.addProperty("id", number);
        contact.addProperty("username", account.username);
        contact.addProperty("fbId", account.fbId);
        contact.addProperty("screenName", account.screenName);
        return contact;
    }

    private JsonObject blocked(Call call) throws Refusal {
        Store.Account caller = Rest.user(store, call, "username");
        JsonArray blocked = new JsonArray();
        JsonArray blockedBy = new JsonArray();
        for (String username : caller.blocked) {
            blocked.add(Rest.object("username", username));
        }
        for (Store.Account account : store.accounts.values()) {
            if (account.blocked.contains(caller.username)) {
                blockedBy.add(Rest.object("username", account.username));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("blockedusers", blocked);
        reply.add("blockedByUsers", blockedBy);
        return reply;
    }

    /** Action "0" blocks the user, "1" unblocks. */
    private JsonObject block(Call call) throws Refusal {
        Store.Account caller = Rest.user(store, call, "username");
        Store.Account other = Rest.user(store, call, "usernameToBlock");
        if (call.string("action").equals("1")) {
            caller.blocked.remove(other.username);
        } else {
            caller.blocked.add(other.username);
        }
        return new JsonObject();
    }

    /** A report of a user or a moment: 613 when there is nothing to report, 614 when already reported. */
    private JsonObject report(Store.Account reporter, Object reported, String what) throws Refusal {
        if (reported == null) {
            throw new Refusal(613, "nothing_to_report");
        }
        if (!reporter.reported.add(what)) {
            throw new Refusal(614, "already_reported");
        }
        return new JsonObject();
    }

    private JsonObject createGroup(Call call) throws Refusal {
        Store.Account owner = Rest.user(store, call, "ownerUsername");
        Store.Group group = new Store.Group();
        group.id = store.newId("group");
        group.owner = owner.username;
        group.name = call.string("name");
        group.description = call.string("description");
        group.members.put(owner.username, new Store.Member(owner.username, true));
        update(group, call.body.getAsJsonArray("members"));
        store.groups.put(group.id, group);
        for (String member : group.members.keySet()) {
            if (!member.equals(owner.username)) {
                added(group, member);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("createdGroup", json(group));
        return reply;
    }

    /** Adds the members listed (users that exist) or changes their admin flag; gives the ones added. */
    private Set<String> update(Store.Group group, JsonArray members) {
        Set<String> added = new HashSet<>();
        for (JsonElement element : members == null ? new JsonArray() : members) {
            JsonObject json = element.getAsJsonObject();
            Store.Account account = store.byUsername(Call.string(json, "username"));
            if (account == null) {
                continue;
            }
            boolean admin = account.username.equals(group.owner) || json.has("isAdmin") && json.get("isAdmin").getAsBoolean();
            Store.Member member = group.members.get(account.username);
            if (member == null) {
                group.members.put(account.username, new Store.Member(account.username, admin));
                added.add(account.username);
            } else {
                member.admin = admin;
            }
        }
        return added;
    }

    private void added(Store.Group group, String member) {
        mqtt.publish("lv/group/" + member + "/add/", MqttProto.GroupAddedProto.newBuilder().setGroup(proto(group)).build(), false);
    }

    /**
     * A change by an admin (name, description, members), or a member leaving (the member alone to
     * delete, and nothing else).
     */
    private JsonObject editGroup(Call call) throws Refusal {
        Store.Group group = group(call);
        Store.Account editor = store.byUsername(call.string("username"));
        List<String> toDelete = call.strings("membersToDelete");
        boolean leaving = editor != null && toDelete.equals(List.of(editor.username))
                && !call.body.has("membersToUpdate") && !call.body.has("name") && !call.body.has("description");
        if (leaving) {
            group.members.remove(editor.username);
            mqtt.publish("lv/group/" + group.id + "/leave", MqttProto.LeaveGroupProto.newBuilder().setGroupId(group.id)
                    .setUserLeaving(editor.username).build(), false);
        } else {
            Store.Member member = editor == null ? null : group.members.get(editor.username);
            if (member == null || !member.admin) {
                throw new Refusal(403, "not_an_admin");
            }
            if (!call.string("name").isEmpty()) {
                group.name = call.string("name");
            }
            if (call.body.has("description")) {
                group.description = call.string("description");
            }
            Set<String> added = update(group, call.body.getAsJsonArray("membersToUpdate"));
            for (String username : toDelete) {
                if (!username.equals(group.owner)) {
                    group.members.remove(username);
                }
            }
            mqtt.publish("lv/group/" + group.id + "/edit", MqttProto.GroupEditedProto.newBuilder().setGroup(proto(group))
                    .setEditorUsername(editor.username).build(), false);
            for (String username : added) {
                if (group.members.containsKey(username)) {
                    added(group, username);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("editedGroup", json(group));
        return reply;
    }

    private JsonObject deleteGroup(Call call) throws Refusal {
        Store.Group group = group(call);
        Store.Account caller = store.byUsername(call.string("username"));
        if (caller == null || !caller.username.equals(group.owner)) {
            throw new Refusal(403, "not_the_owner");
        }
        store.groups.remove(group.id);
        mqtt.publish("lv/group/" + group.id + "/delete", MqttProto.GroupDeletedProto.newBuilder().setGroupId(group.id).build(), false);
        return new JsonObject();
    }

    private Store.Group group(Call call) throws Refusal {
        Store.Group group = store.groups.get(call.string("id"));
        if (group == null) {
            throw new Refusal(404, "group_deleted");
        }
        return group;
    }

    static JsonObject json(Store.Group group) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", group.id);
        json.addProperty("name", group.name);
        json.addProperty("ownerUsername", group.owner);
        json.addProperty("description", group.description);
        JsonArray members = new JsonArray();
        for (Store.Member member : group.members.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("username", member.username);
            entry.addProperty("isAdmin", member.admin);
            members.add(entry);
        }
        json.add("members", members);
        return json;
    }

    private static MqttProto.Group proto(Store.Group group) {
        MqttProto.Group.Builder proto = MqttProto.Group.newBuilder().setGroupId(group.id).setGroupName(group.name)
                .setDescription(group.description).setOwner(group.owner);
        for (Store.Member member : group.members.values()) {
            proto.addMembers(MqttProto.Member.newBuilder().setUsername(member.username)
                    .setIsAdmin(member.admin ? MqttProto.Member.MemberType.ADMIN : MqttProto.Member.MemberType.MEMBER));
        }
        return proto.build();
    }
}
