package com.tallevex.carmen.data;

/**
 * One question of the spotlight (Q&A) game and, once asked, the participant it is asked to.
 * Questions are equal by their text, so a question picked by several participants is one entry;
 * sorting puts the most picked first.
 */
public class GameSpotlightData implements Comparable<GameSpotlightData> {

    private String question;
    private String username;
    private int time;
    private int timesSelected;

    public GameSpotlightData() {
    }

    public GameSpotlightData(String question, int time) {
        this.question = question;
        this.time = time;
    }

    /**
     * A question sent to the participant who answers it.
     */
    public GameSpotlightData(String username, String question) {
        this.username = username;
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void incrementTimesSelected() {
        timesSelected++;
    }

    @Override
    public int compareTo(GameSpotlightData other) {
        return Integer.compare(other.timesSelected, timesSelected);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GameSpotlightData)) {
            return false;
        }
        GameSpotlightData other = (GameSpotlightData) o;
        return question == null ? other.question == null : question.equals(other.question);
    }

    @Override
    public int hashCode() {
        return question == null ? 0 : question.hashCode();
    }
}
