/*
 * Holds one trivia question with its correct and incorrect answers, and builds a list of
 * GameTriviaAnswer entries in which the correct answer has order 0 and the incorrect ones have
 * orders 1..n in their given sequence. Each answer records the usernames of live responders in a
 * set and keeps a separate plain count of other responders. getStringToSendTurnResult packs those
 * records by answer order into one γ-delimited string, and decodeAndAddTurnResultData unpacks such
 * a string into the matching answers of another instance, so both sides depend on the same order
 * numbering. Instances and their answers can also be passed through Android Parcels, where each
 * reader must read fields in the same order its writer wrote them.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tallevex.carmen.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class GameTriviaData implements Parcelable {

    private static final String TAG = GameTriviaData.class.getSimpleName();

    /**
     * Parcelable requires this creator; it rebuilds instances through the protected Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<GameTriviaData> CREATOR = new Parcelable.Creator<GameTriviaData>() {

        @Override
        public GameTriviaData createFromParcel(Parcel in) {
            return new GameTriviaData(in);
        }

        @Override
        public GameTriviaData[] newArray(int size) {
            return new GameTriviaData[size];
        }
    };

    /**
     * Pairs a username with the text that user answered, and can travel through a Parcel or Java
     * serialization.
     */
    public static class GameTriviaUserAnswer implements Serializable, Parcelable {
        private String username;
        private String answerText;

        public static final Creator<GameTriviaUserAnswer> CREATOR = new Creator<GameTriviaUserAnswer>() {
            @Override
            public GameTriviaUserAnswer createFromParcel(Parcel in) {
                return new GameTriviaUserAnswer(in);
            }

            @Override
            public GameTriviaUserAnswer[] newArray(int size) {
                return new GameTriviaUserAnswer[size];
            }
        };

        public GameTriviaUserAnswer(String username, String answerText) {
            this.username = username;
            this.answerText = answerText;
        }

        /**
         * Reads answerText before username, which is the order writeToParcel writes them; changing
         * only one of the two orders would swap the two fields.
         */
        protected GameTriviaUserAnswer(Parcel in) {
            answerText = in.readString();
            username = in.readString();
        }

        public String getUsername() {
            return username;
        }

        public String getAnswerText() {
            return answerText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.answerText);
            parcel.writeString(this.username);
        }

        @Override
        public String toString() {
            return "Username: " + this.username + "; Answer: " + this.answerText;
        }
    }

    /**
     * One possible answer to a question, identified by its order number, together with the tallies
     * of who chose it.
     */
    public static class GameTriviaAnswer implements Parcelable {

        private String answer;
        private boolean isCorrect;
        private boolean isHostAnswer;
        private boolean isOwnAnswer;
        /**
         * A set, so adding the same username again does not count that user twice.
         */
        private HashSet<String> liveUsersAnswer;
        /**
         * Only a count is kept for these responders, with no names.
         */
        private int notLiveUserAnswerCount;
        private int answerOrder;

        public static final Parcelable.Creator<GameTriviaAnswer> CREATOR = new Parcelable.Creator<GameTriviaAnswer>() {

            @Override
            public GameTriviaAnswer createFromParcel(Parcel in) {
                return new GameTriviaAnswer(in);
            }

            @Override
            public GameTriviaAnswer[] newArray(int size) {
                return new GameTriviaAnswer[size];
            }
        };

        /**
         * GameTriviaData's constructors pass order 0 for the correct answer. A new answer starts
         * with no responders and with the host and own flags false.
         */
        public GameTriviaAnswer(int order, String answer, boolean isCorrect) {
            this.answerOrder = order;
            this.answer = answer;
            this.isCorrect = isCorrect;
            this.isHostAnswer = false;
            this.isOwnAnswer = false;
            this.liveUsersAnswer = new HashSet<>();
            this.notLiveUserAnswerCount = 0;
        }

        /**
         * Field order must match writeToParcel: the text, three booleans as bytes, two ints, then
         * the username list. The set is rebuilt from that list, so its iteration order can differ
         * from the sender's.
         */
        protected GameTriviaAnswer(Parcel in) {
            answer = in.readString();
            isCorrect = in.readByte() != 0;
            isHostAnswer = in.readByte() != 0;
            isOwnAnswer = in.readByte() != 0;
            answerOrder = in.readInt();
            notLiveUserAnswerCount = in.readInt();
            liveUsersAnswer = new HashSet<>(in.createStringArrayList());
        }

        public int getAnswerOrder() {
            return answerOrder;
        }

        public String getAnswer() {
            return answer;
        }

        public boolean isCorrect() {
            return isCorrect;
        }

        /**
         * A username that is already present leaves the set unchanged.
         */
        public void addLiveUserAnswer(String username) {
            this.liveUsersAnswer.add(username);
        }

        /**
         * Adds one per call, whereas decoding a turn result overwrites the count through
         * setNotLiveUserAnswerCount.
         */
        public void addNotLiveUserAnswer() {
            notLiveUserAnswerCount++;
        }

        public void setNotLiveUserAnswerCount(int notLiveUserAnswerCount) {
            this.notLiveUserAnswerCount = notLiveUserAnswerCount;
        }

        public int getNotLiveUserAnswerCount() {
            return notLiveUserAnswerCount;
        }

        /**
         * Returns the field itself, so any change a caller makes to the set also changes this
         * answer.
         */
        public HashSet<String> getLiveUsersAnswer() {
            return liveUsersAnswer;
        }

        @Override
        public String toString() {
            return "Answer: " + answer + "; isCorrect: " + isCorrect;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(answer);
            // Booleans are stored as 1 or 0, and the reader treats any nonzero byte as true.
            dest.writeByte((byte) (isCorrect ? 1 : 0));
            dest.writeByte((byte) (isHostAnswer ? 1 : 0));
            dest.writeByte((byte) (isOwnAnswer ? 1 : 0));
            dest.writeInt(answerOrder);
            dest.writeInt(notLiveUserAnswerCount);
            // The set is copied into a list because Parcel writes lists, and the reader turns that
            // list back into a set.
            dest.writeStringList(new ArrayList<>(liveUsersAnswer));
        }
    }

    public enum Difficulty {
        EASY, MEDIUM, HARD, RANDOM
    }

    /**
     * Type values are parsed in the first constructor only to check the input; the parsed value is
     * not stored.
     */
    public enum Type {
        MULTIPLE, BOOLEAN
    }

    /**
     * Null when the object was built by the username constructor, and written to a Parcel as a
     * null name in that case.
     */
    private Difficulty difficulty;
    private String question;
    private String correctAnswer;
    private String category;
    private ArrayList<String> incorrectAnswers;
    private ArrayList<GameTriviaAnswer> possibleAnswers;
    /**
     * Set only by the second constructor or setUsername, and null otherwise.
     */
    private String username;

    /**
     * Reads in the same order writeToParcel writes. Difficulty travels as its enum name, and the
     * answers, along with their tallies, are rebuilt through GameTriviaAnswer.CREATOR.
     */
    protected GameTriviaData(Parcel in) {
        category = in.readString();
        question = in.readString();
        correctAnswer = in.readString();
        incorrectAnswers = in.createStringArrayList();
        username = in.readString();
        String difficultyName = in.readString();
        difficulty = difficultyName == null ? null : Difficulty.valueOf(difficultyName);
        possibleAnswers = in.createTypedArrayList(GameTriviaAnswer.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(question);
        dest.writeString(correctAnswer);
        dest.writeStringList(incorrectAnswers);
        dest.writeString(username);
        dest.writeString(difficulty == null ? null : difficulty.name());
        dest.writeTypedList(possibleAnswers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Type and difficulty are matched without regard to case under Locale.ROOT, so "medium"
     * becomes MEDIUM. A name that matches no constant makes valueOf throw
     * IllegalArgumentException, and a null string throws at toUpperCase.
     */
    public GameTriviaData(String category, String type, String difficulty, String question, String correctAnswer, ArrayList<String> incorrectAnswers) {
        this.category = category;
        // The result is discarded; the call only rejects an unknown type by throwing.
        Type.valueOf(type.toUpperCase(Locale.ROOT));
        this.difficulty = Difficulty.valueOf(difficulty.toUpperCase(Locale.ROOT));
        this.question = question;
        this.correctAnswer = correctAnswer;
        this.incorrectAnswers = incorrectAnswers;
        // Criar lista de possíveis respostas
        this.possibleAnswers = new ArrayList<>();
        // For example, with correct answer "Paris" and incorrect answers ["Lyon", "Nice"], the
        // orders come out as Paris 0, Lyon 1 and Nice 2. The orders therefore run without gaps
        // from 0 to size-1, which the turn-result methods rely on.
        int answerOrder = 1;
        this.possibleAnswers.add(new GameTriviaAnswer(0, correctAnswer, true));
        // incorrectAnswers must not be null; the loop would throw on it.
        for (String item : incorrectAnswers) {
            this.possibleAnswers.add(new GameTriviaAnswer(answerOrder++, item, false));
        }
    }

    /**
     * Leaves category and difficulty null, so this object's difficulty is written to a Parcel as
     * null.
     */
    public GameTriviaData(String username, String question, String correctAnswer, ArrayList<String> incorrectAnswers) {
        this.username = username;
        this.question = question;
        this.correctAnswer = correctAnswer;
        this.incorrectAnswers = incorrectAnswers;
        // Criar lista de possíveis respostas
        this.possibleAnswers = new ArrayList<>();
        int answerOrder = 1;
        this.possibleAnswers.add(new GameTriviaAnswer(0, correctAnswer, true));
        for (String item : incorrectAnswers) {
            this.possibleAnswers.add(new GameTriviaAnswer(answerOrder++, item, false));
        }
    }

    public String getQuestion() {
        return question;
    }

    public String getCorrectAnswerText() {
        return correctAnswer;
    }

    /**
     * Returns the list passed to the constructor, not a copy.
     */
    public ArrayList<String> getIncorrectAnswers() {
        return incorrectAnswers;
    }

    /**
     * Returns the live list, so a caller's changes affect later lookups and encoding.
     */
    public ArrayList<GameTriviaAnswer> getPossibleAnswers() {
        return possibleAnswers;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the first answer whose text matches exactly, case included, or null when there is
     * none.
     */
    public GameTriviaAnswer findAnswer(String answer) {
        for (GameTriviaAnswer item : this.possibleAnswers) {
            if (item.getAnswer().equals(answer)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the answer with this order number, or null when no answer has it.
     */
    public GameTriviaAnswer findAnswer(int order) {
        for (GameTriviaAnswer item : this.possibleAnswers) {
            if (item.getAnswerOrder() == order) {
                return item;
            }
        }
        return null;
    }

    /**
     * For each order i, the method appends every live username followed by γ, or " γ" when there
     * are none. It then appends γ and the not-live count, and puts γγγ between answers. For
     * example, answer 0 with users a and b and a count of 2, and answer 1 with no users and a
     * count of 0, gives "aγbγγ2γγγ γγ0". Usernames come out in the set's iteration order.
     */
    public String getStringToSendTurnResult() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < this.possibleAnswers.size(); i++) {

            // Orders must run from 0 to size-1, as the constructors build them; a missing order
            // makes findAnswer return null, and the next line would then throw.
            GameTriviaAnswer answerItem = findAnswer(i);

            if (answerItem.getLiveUsersAnswer().size() > 0) {
                for (String username : answerItem.getLiveUsersAnswer()) {
                    s.append(username).append("γ");
                }
            } else {
                // The space keeps the live-user part non-empty, so the decoder still finds a field
                // before the γγ that precedes the count.
                s.append(" ").append("γ");
            }

            s.append("γ").append(Integer.toString(answerItem.getNotLiveUserAnswerCount()));

            if (i < this.possibleAnswers.size() - 1) {
                s.append("γ").append("γ").append("γ");
            }
        }

        return s.toString();
    }

    /**
     * This splits the string on γγγ into one chunk per answer order, then splits each chunk on γγ
     * into the live users and the count. Tracing "aγbγγ2γγγ γγ0": the chunks are "aγb" with "2"
     * and " " with "0". Users a and b are added to answer 0's set, and the counts become 2 and 0.
     * Chunks with no matching order are skipped. A chunk without γγ throws
     * ArrayIndexOutOfBoundsException, and a count that is not a number throws
     * NumberFormatException.
     */
    public void decodeAndAddTurnResultData(String data) {
        String[] answerItemData = data.split("γγγ");
        for (int i = 0; i < answerItemData.length; i++) {
            String[] parts = answerItemData[i].split("γγ");

            GameTriviaAnswer answerItem = findAnswer(i);

            if (answerItem != null) {
                String liveUserAnswerData = parts[0];
                String notLiveUserAnswerCount = parts[1];

                // A single space is the encoder's marker for an answer with no live users, so it
                // is not added as a username.
                if (!liveUserAnswerData.isEmpty() && !liveUserAnswerData.equals(" ")) {
                    String[] liveUserList = liveUserAnswerData.split("γ");
                    for (String item : liveUserList) {
                        answerItem.addLiveUserAnswer(item);
                    }
                }

                // The count is replaced, while live users are merged into the existing set;
                // decoding the same data twice leaves the count the same but does not add users
                // twice.
                answerItem.setNotLiveUserAnswerCount(Integer.parseInt(notLiveUserAnswerCount));
            }
        }

        Log.d(TAG, "decodeAndAddTurnResultData() --> data: " + data);
    }

    @Override
    public String toString() {
        return "Username: " + username + "; Difficulty: " + difficulty + "; Question: " + question + "; Correct Answer: " + correctAnswer + "; Wrong answers: " + incorrectAnswers;
    }

    /**
     * Two instances are equal when their question text is equal, whatever their answers, tallies
     * or username.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null) {
            if (object instanceof GameTriviaData) {
                if (((GameTriviaData) object).getQuestion().equals(this.question)) {
                    result = true;
                }
            }
        }
        return result;
    }
}
