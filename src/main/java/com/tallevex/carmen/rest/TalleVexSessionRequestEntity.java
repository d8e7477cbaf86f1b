/*
 * Builds the JSON body of the login request. The constructor copies device and account values,
 * reuses the phone number as id, fixes platform to "1", and collects preferred language codes into
 * a JSONArray. RestBodyTypeAdapter writes the body: phone number and id are stripped to digits,
 * and languages go out as a string holding JSON array text. uname and fbId are stored but never
 * written. The adapter's read returns null, so it is write-only.
 */
package com.tallevex.carmen.rest;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;
import com.tallevex.carmen.utils.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * ## TalleVexSessionRequestEntity
 * Entity class/EntityTypeAdapter for generating Json body for Login Request
 *
 */
public class TalleVexSessionRequestEntity {

	public final String phoneNumber;
	public final String uuid;
	public final String version;
	public final String pushId;
	public final String pushType;
	public final String model;
	public final String platform;
	public final String uname;
	public final String fbId;
	public final String id;
	/**
	 * The only non-final field; filled in the constructor from the preferred-language provider.
	 */
	public JSONArray langArray;
    
	public
    TalleVexSessionRequestEntity(String phoneNumber,
                                 String uuid,
                                 String version,
                                 String model,
                                 String pushId,
                                 String pushType,
                                 String uname,
                                 String fbId) {
		this.phoneNumber = phoneNumber;
		// id is always the same value as phoneNumber and is stripped the same way when written.
		this.id = phoneNumber;
		this.uuid = uuid;
		this.version = version;
		this.model = model;
		this.platform = "1";
		this.pushId = pushId;
		this.pushType = pushType;
		this.uname = uname;
		this.fbId = fbId;
        
        langArray = new JSONArray();
        // Needs the application context at construction time; a null or empty list leaves the
        // array empty, so "[]" is sent.
        final ArrayList<String> langList = LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList(CarmenApp.getContext());
        if (langList != null && !langList.isEmpty()) {
            for (final String langStr : langList) {
	            langArray.put(langStr);
            }
        }
	}
    
	@Override
	public String toString() {
		return "TalleVexSessionRequestEntity{" + "id='" + id + "'" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", uuid='" + uuid + '\'' +
                ", version='" + version + '\'' +
                ", pushId='" + pushId + '\'' +
                ", pushType='" + pushType + '\'' +
                ", model='" + model + '\'' +
                ", platform='" + platform + '\'' +
                ", uname='" + uname + '\'' +
                ", fbId='" + fbId + '\'' +
                ", languages='" + langArray + '\'' +
                '}';
	}
    
	public static RestBodyTypeAdapter typeAdapter = new RestBodyTypeAdapter();
    
	public static class RestBodyTypeAdapter extends TypeAdapter<TalleVexSessionRequestEntity> {
        
		@Override
		public void write(JsonWriter jsonWriter, TalleVexSessionRequestEntity body) throws IOException {
			jsonWriter.beginObject();
			// A null phone number stays null, so the key is written with a null value.
			jsonWriter.name("phoneNumber").value(stripPlusFromPhoneNumber(body.phoneNumber));
			jsonWriter.name("id").value(stripPlusFromPhoneNumber(body.id));
			jsonWriter.name("uuid").value(body.uuid);
			jsonWriter.name("version").value(body.version);
			jsonWriter.name("platform").value(body.platform);
			jsonWriter.name("model").value(body.model);
			jsonWriter.name("pushId").value(body.pushId);
			jsonWriter.name("pushType").value(body.pushType);
            // Written as a quoted string, not a nested array, e.g. "languages":"[\"en\",\"fr\"]",
            // so the server must parse the inner text.
            jsonWriter.name("languages").value(body.langArray.toString());
			jsonWriter.endObject();
		}
        
		// Keeps only the digits of the number.
		private String stripPlusFromPhoneNumber(final String phoneNumber) {
			Log.d("RequestAdapter", "stripPlusFromPhoneNumber");
			// For example, "+1 (555) 010-2000" becomes "15550102000".
			return ((phoneNumber == null) ? null : phoneNumber.replaceAll("[^0-9]", ""));
		}
        
		@Override
		public TalleVexSessionRequestEntity read(JsonReader jsonReader) throws IOException {
			// Returns null without consuming any input, so this adapter cannot parse;
			// TalleVexLoginRequest.getBody uses a plain Gson instead.
			return null;
		}
	}
}
