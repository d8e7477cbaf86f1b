/*
 * Holds the login response, which carries only mqttServerStatus, together with its Gson adapter.
 * read takes that key as a string and skips every other key, whole, so extra fields are tolerated.
 * write emits just that one key. TalleVexLoginRequest registers the adapter for parsing login
 * responses.
 */
package com.tallevex.carmen.rest;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * ## TalleVexSessionResponseEntity
 * Entity class/EntityTypeAdapter for generating Entity from Json body for Response of Login Request
 *
 */

public class TalleVexSessionResponseEntity {
    
    /**
     * Stays null when the response has no mqttServerStatus key.
     */
    public String mqttServerStatus = null;
    
    public void setMqttServerStatus(String mqttServerStatus) {
        this.mqttServerStatus = mqttServerStatus;
    }
    
    @Override
    public String toString() {
        return "TalleVexSessionResponseEntity{" +
                "mqttServerStatus='" + mqttServerStatus + '\'' +
                '}';
    }
    
    public static TalleVexSessionResponseEntity.RestBodyTypeAdapter typeAdapter = new
            TalleVexSessionResponseEntity.RestBodyTypeAdapter();
    
    public static class RestBodyTypeAdapter extends TypeAdapter<TalleVexSessionResponseEntity> {
        
        @Override
        public void write(JsonWriter jsonWriter, TalleVexSessionResponseEntity body) throws
                IOException {
            jsonWriter.beginObject();
            jsonWriter.name("mqttServerStatus").value(body.mqttServerStatus);
            jsonWriter.endObject();
        }
        
        @Override
        public TalleVexSessionResponseEntity read(JsonReader jsonReader) throws IOException {
            TalleVexSessionResponseEntity entity = new TalleVexSessionResponseEntity();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                switch (name) {
                    case "mqttServerStatus":
                        // nextString also accepts a number, so 1 becomes "1"; a JSON null here
                        // throws instead of being skipped.
                        entity.setMqttServerStatus(jsonReader.nextString());
                        break;
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            return entity;
        }
    }
}
