/*
 * Reads server endpoints, REST path names and phone-number verification settings from a Typesafe
 * Config into immutable public fields. Every key, including the boolean flags read into locals, is
 * read eagerly in this constructor. A missing key or a value of the wrong type therefore makes
 * construction throw the library's exception. URI.create throws IllegalArgumentException for a URL
 * string that is not a valid URI.
 */
package com.tallevex.carmen.utils.config;

import com.typesafe.config.Config;

import java.net.URI;

public class TalleVexConfig {


    public final URI secureServerURL;
    public final URI serverUrl;
    public final URI brokerUrl;
    public final URI serverDomainUrl;
    public final String restNamespace;


    public final String restV2NameSpace;


    public final boolean phoneNumberVerificationOverride;
    public final String phoneNumberVerificationScreen;

    public TalleVexConfig(final Config config) {

        this.secureServerURL = URI.create(config.getString("server.secure.url"));
        this.serverUrl = URI.create(config.getString("server.url"));
        this.brokerUrl = URI.create(config.getString("broker.url"));
        this.serverDomainUrl = URI.create(config.getString("server.domain.url"));
        this.restNamespace = config.getString("server.rest.path");
        this.restV2NameSpace = config.getString("server.rest2.path");
        boolean b_ads_enable = config.getBoolean("enabled.ads");
        boolean b_sms_enable = config.getBoolean("enabled.sms");
        boolean moment_end_in_60 = config.getBoolean("moment.end.in.60");
        this.phoneNumberVerificationOverride = config.getBoolean("phonenumber.verification.override");
        this.phoneNumberVerificationScreen = config.getString("phonenumber.verification.screen");
        boolean moment_timeextension_enable = config.getBoolean("enabled.momenttimeextension");
    }

    @Override
    public String toString() {
        // Only the three URLs appear here. The domain URL, REST paths and verification settings
        // are left out.
        return "secureServerURL: " + this.secureServerURL + ", serverUrl: " + this.serverUrl + ", brokerUrl: " + this.brokerUrl;
    }
}
