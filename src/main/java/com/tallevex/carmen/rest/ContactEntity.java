/*
 * Holds a contact's id, username, fbId and screenName, and supplies a hand-written Gson adapter
 * for it. Reading accepts all four fields, skips unknown keys, and skips JSON nulls for the three
 * optional fields. Writing emits only id, so a write followed by a read keeps the id and loses the
 * other three. toString likewise shows only id.
 */
package com.tallevex.carmen.rest;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ContactEntity {

    private String id = null;
    private String username;
    private String fbId;
    private String screenName;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public String toString() {
        return "ContactEntity{" +
                "id='" + id + '\'' +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The adapter keeps no state, so this one instance can be registered with any number of Gson
     * builders.
     */
    public static final
    ContactEntityTypeAdapter                     typeAdapter
            = new ContactEntityTypeAdapter();


    public static class ContactEntityTypeAdapter extends TypeAdapter<ContactEntity> {

        @Override
        public void write(JsonWriter out, ContactEntity instance) throws IOException {
            out.beginObject();
            // Only id is serialized; username, fbId and screenName are never written.
            out.name("id").value(instance.id);
            out.endObject();
        }

        @Override
        public ContactEntity read(JsonReader jsonReader) throws IOException {

            ContactEntity entity = new ContactEntity();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                switch (name) {
                    case "id":
                        // Unlike the other fields, id gets no null check: nextString also accepts
                        // numbers (42 becomes "42"), but a JSON null here throws instead of being
                        // skipped.
                        entity.setId(jsonReader.nextString());
                        break;

                    case "username":
                        // The peek is needed because nextString throws on a null token; skipValue
                        // consumes the null and leaves the field unset.
                        if (jsonReader.peek() != JsonToken.NULL) {
                            entity.setUsername(jsonReader.nextString());
                        } else {
                            jsonReader.skipValue();
                        }
                        break;

                    case "fbId":
                        if (jsonReader.peek() != JsonToken.NULL) {
                            entity.setFbId(jsonReader.nextString());
                        } else {
                            jsonReader.skipValue();
                        }
                        break;

                    case "screenName":
                        if (jsonReader.peek() != JsonToken.NULL) {
                            entity.setScreenName(jsonReader.nextString());
                        } else {
                            jsonReader.skipValue();
                        }
                        break;

                    default:
                        // Unknown keys are skipped whole, including nested objects or arrays, so
                        // extra server fields do not break parsing.
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            return entity;
        }
    }
}
