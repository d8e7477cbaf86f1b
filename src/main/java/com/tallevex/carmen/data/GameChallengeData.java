/*
 * Describes one game challenge: an id, a description, a key that selects its GIF, a time limit and
 * a username. getGifResId turns the GIF key into a drawable resource id from the app's R class, so
 * the key must match a listed case exactly to get a specific animation. The two constructors fill
 * different fields. The no-argument one sets empty strings and the default time. The other sets
 * only the id and username, leaving the time at 0 and the other strings null.
 */
package com.tallevex.carmen.data;

import com.tallevex.carmen.R;

public class GameChallengeData {

    private String challengeId;
    private String challengeDescription;
    private String challengeGif;
    private int challengeTime;
    private String username;

    /**
     * The challenge name passed in is stored as the id that getChallengeId returns.
     */
    public GameChallengeData (String challengeName, String username) {
        this.challengeId = challengeName;
        this.username = username;
    }

    public GameChallengeData () {
        this.challengeId = "";
        this.challengeDescription = "";
        this.challengeGif = "";
        this.challengeTime = 60; // default game time
    }

    public String getChallengeDescription() {
        return challengeDescription;
    }

    public void setChallengeDescription(String challengeDescription) {
        this.challengeDescription = challengeDescription;
    }

    public void setChallengeName(String challengeName) {
    }

    public void setChallengeGif(String challengeGif) {
        this.challengeGif = challengeGif;
    }

    /**
     * Resolves challengeGif through a string switch. challengeGif must be non-null here, because
     * switching on a null String throws NullPointerException. The id-and-username constructor
     * leaves it null until setChallengeGif runs.
     */
    public int getGifResId() {
        int gifResId;
        switch (this.challengeGif) {
            // Keys and drawable names need not match: game_gif_air_guitar resolves to
            // game_gif_airguitar, and game_gif_mustard_spoon resolves to game_gif_eatweird.
            case "game_gif_air_guitar":
                gifResId = R.drawable.game_gif_airguitar;
                break;
            // Two keys, game_gif_floorlava here and game_gif_lava below, resolve to the same
            // drawable.
            case "game_gif_floorlava":
                gifResId = R.drawable.game_gif_floorlava;
                break;
            case "game_gif_lava":
                gifResId = R.drawable.game_gif_floorlava;
                break;
            case "game_gif_breakdance":
                gifResId = R.drawable.game_gif_breakdance;
                break;
            case "game_gif_twerk":
                gifResId = R.drawable.game_gif_twerk;
                break;
            case "game_gif_dace_no_watching":
                gifResId = R.drawable.game_gif_dance;
                break;
            case "name_backwards":
                gifResId = R.drawable.game_gif_spellname;
                break;
            case "game_gif_kiss":
                gifResId = R.drawable.game_gif_kissalive;
                break;
            case "game_gif_trump":
                gifResId = R.drawable.game_gif_trump;
                break;
            case "game_gif_roar":
                gifResId = R.drawable.game_gif_roar;
                break;
            case "game_gif_jumponefoot":
                gifResId = R.drawable.game_gif_jumponefoot;
                break;
            case "game_gif_kardashian":
                gifResId = R.drawable.game_gif_kardashian;
                break;
            case "game_gif_mummy":
                gifResId = R.drawable.game_gif_mummy;
                break;
            case "game_gif_song":
                gifResId = R.drawable.game_gif_song;
                break;
            case "game_gif_handwrestle":
                gifResId = R.drawable.game_gif_handwrestle;
                break;
            case "game_gif_tickle":
                gifResId = R.drawable.game_gif_tickle;
                break;
            case "game_gif_icecube":
                gifResId = R.drawable.game_gif_icecube;
                break;
            case "game_gif_balance_shoe":
                gifResId = R.drawable.game_gif_balance_shoe;
                break;
            case "game_gif_back_ride":
                gifResId = R.drawable.game_gif_back_ride;
                break;
            case "game_gif_laugh":
                gifResId = R.drawable.game_gif_laugh;
                break;
            case "game_gif_lick_camera":
                gifResId = R.drawable.game_gif_lick_camera;
                break;
            case "game_gif_mustard_spoon":
                gifResId = R.drawable.game_gif_eatweird;
                break;
            // Any key not listed falls back to the default GIF. For example, game_gif_unknown
            // returns R.drawable.game_gif_default.
            default:
                gifResId = R.drawable.game_gif_default;
        }
        return gifResId;
    }

    public int getChallengeTime() {
        return challengeTime;
    }

    public void setChallengeTime(int challengeTime) {
        this.challengeTime = challengeTime;
    }

    @Override
    public String toString() {
        return "Description: " + this.challengeDescription + " || gif: " + this.challengeGif + " || time: " + this.challengeTime;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeName) {
        this.challengeId = challengeName;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
