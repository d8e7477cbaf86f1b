/*
 * Holds one school's identity, location and type, plus the user's grade and class letter within
 * it, and turns those numeric codes into localized labels. The stored schoolType is mapped to a
 * SchoolGroup by getSchoolGroup. That group, together with the country code from CarmenApp, picks
 * which string-array resource getGrades, getGradeString, getLetters and getLetterString read, and
 * grade and letter are indexes into those arrays. getClassName and getGradeName wrap the labels
 * into formatted share strings. The object moves between Android components through a Parcel, so
 * the write order in writeToParcel must match the read order in the Parcel constructor field for
 * field.
 */
package com.tallevex.carmen.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SchoolData implements Parcelable {
    private static final String TAG = SchoolData.class.getSimpleName();

    private String schoolId;
    private String owner;
    private String gradeId;
    private String classId;
    private String schoolName;
    private String city;
    private String state;
    private String countryCodeISO;
    /**
     * Index into the grade list that getGrades returns for the same country and school group, not
     * a grade number; getGradeString reads the label at this index.
     */
    private int grade;
    /**
     * Index into generic_letters; for college or university schools getLetters offers only the
     * single entry "0".
     */
    private int letter;
    private ArrayList<String> schoolStudents;
    private ArrayList<String> gradeStudents;
    private ArrayList<String> classStudents;
    /**
     * Counts are kept apart from the lists above; setSchoolStudents(String) fills
     * schoolStudentsCount and never touches the list.
     */
    private int schoolStudentsCount;
    private int gradeStudentsCount;
    private int classStudentsCount;
    private int schoolType; // 1 - Elementary, 2 - Middle, 3 - High, 4 - College, 5 - University, 6 - ElementaryMiddle, 7 - CollegeUniversity
    /**
     * Carried through the parcel as-is; writeIntArray and createIntArray round-trip a null array
     * as null.
     */
    private int groupForServer[];
    private boolean isOwnSchool;
    private boolean following;
    private long heartsSchoolCount;
    private long heartsGradeCount;
    private long heartsClassCount;
    private int heartsPrice = 0;
    private String description;
    private int channelType;

    /**
     * Live status codes and session ids start at 0 and empty strings rather than null, so objects
     * built with the no-arg constructor expose empty values until they are set.
     */
    private int schoolLiveStatus = 0;
    private int gradeLiveStatus = 0;
    private int classLiveStatus = 0;

    private String schoolLiveSessionId = "";
    private String gradeLiveSessionId = "";
    private String classLiveSessionId = "";

    /**
     * Starts with empty member lists and zero counts; all string ids stay null until set, and
     * equals needs them filled.
     */
    public SchoolData() {
        schoolStudents = new ArrayList<String>();
        gradeStudents = new ArrayList<String>();
        classStudents = new ArrayList<String>();
        schoolStudentsCount = 0;
        gradeStudentsCount = 0;
        classStudentsCount = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read. Booleans come back from
     * single bytes, with nonzero meaning true.
     */
    protected SchoolData(Parcel in) {
        schoolId = in.readString();
        owner = in.readString();
        gradeId = in.readString();
        classId = in.readString();
        schoolName = in.readString();
        city = in.readString();
        state = in.readString();
        countryCodeISO = in.readString();
        grade = in.readInt();
        letter = in.readInt();
        schoolStudents = in.createStringArrayList();
        gradeStudents = in.createStringArrayList();
        classStudents = in.createStringArrayList();
        schoolStudentsCount = in.readInt();
        gradeStudentsCount = in.readInt();
        classStudentsCount = in.readInt();
        schoolType = in.readInt();
        isOwnSchool = in.readByte() != 0;
        following = in.readByte() != 0;
        heartsSchoolCount = in.readLong();
        heartsGradeCount = in.readLong();
        heartsClassCount = in.readLong();
        heartsPrice = in.readInt();
        description = in.readString();
        channelType = in.readInt();
        groupForServer = in.createIntArray();
        schoolLiveStatus = in.readInt();
        gradeLiveStatus = in.readInt();
        classLiveStatus = in.readInt();
        schoolLiveSessionId = in.readString();
        gradeLiveSessionId = in.readString();
        classLiveSessionId = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances, and newArray
     * sizes typed arrays for parcelled collections.
     */
    public static final Creator<SchoolData> CREATOR = new Creator<SchoolData>() {
        @Override
        public SchoolData createFromParcel(Parcel in) {
            return new SchoolData(in);
        }

        @Override
        public SchoolData[] newArray(int size) {
            return new SchoolData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(schoolId);
        parcel.writeString(owner);
        parcel.writeString(gradeId);
        parcel.writeString(classId);
        parcel.writeString(schoolName);
        parcel.writeString(city);
        parcel.writeString(state);
        parcel.writeString(countryCodeISO);
        parcel.writeInt(grade);
        parcel.writeInt(letter);
        parcel.writeStringList(schoolStudents);
        parcel.writeStringList(gradeStudents);
        parcel.writeStringList(classStudents);
        parcel.writeInt(schoolStudentsCount);
        parcel.writeInt(gradeStudentsCount);
        parcel.writeInt(classStudentsCount);
        parcel.writeInt(schoolType);
        // Booleans are stored as one byte, 1 or 0, matching the nonzero check on read.
        parcel.writeByte((byte) (isOwnSchool ? 1 : 0));
        parcel.writeByte((byte) (following ? 1 : 0));
        parcel.writeLong(heartsSchoolCount);
        parcel.writeLong(heartsGradeCount);
        parcel.writeLong(heartsClassCount);
        parcel.writeInt(heartsPrice);
        parcel.writeString(description);
        parcel.writeInt(channelType);
        parcel.writeIntArray(groupForServer);
        parcel.writeInt(schoolLiveStatus);
        parcel.writeInt(gradeLiveStatus);
        parcel.writeInt(classLiveStatus);
        parcel.writeString(schoolLiveSessionId);
        parcel.writeString(gradeLiveSessionId);
        parcel.writeString(classLiveSessionId);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SchoolData)) {
            return false;
        } else {
            // Two entries are equal when their school, grade and class ids, school name and type
            // match; counts, hearts, owner, location and live state are ignored. The ids on this
            // object must be non-null because equals is called on them, while the other object's
            // ids may be null.
            return (schoolId.equals(((SchoolData) object).getSchoolId()) &&
                    gradeId.equals(((SchoolData) object).getGradeId()) &&
                    classId.equals(((SchoolData) object).getClassId()) &&
                    schoolName.equals(((SchoolData) object).getSchoolName()) &&
                    schoolType == ((SchoolData) object).getSchoolType()
            );
        }
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String data) {
        schoolId = data;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String data) {
        owner = data;
    }


    public String getClassId() {
        return classId;
    }

    public void setClassId(String data) {
        classId = data;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String data) {
        schoolName = data;
    }

    public void setCountryCodeISO(String data) {
        countryCodeISO = data;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int data) {
        grade = data;
    }

    public int getLetter() {
        return letter;
    }

    public void setLetter(int data) {
        letter = data;
    }

    public void setHeartsPrice(int data) {
        heartsPrice = data;
    }

    public int getHeartsPrice() {
        return heartsPrice;
    }

    public void setDescription(String data) {
        description = data;
    }

    public String getDescription() {
        return description;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int data) {
        channelType = data;
    }

    /**
     * True for schoolType 4, 5 or 7; a zero or unknown type maps to ELEMENTARY in getSchoolGroup
     * and so returns false. getSchoolGroup is recomputed for each comparison.
     */
    public boolean isCollegeOrUniversity() {
        return getSchoolGroup() == SchoolGroup.COLLEGE ||
                getSchoolGroup() == SchoolGroup.UNIVERSITY ||
                getSchoolGroup() == SchoolGroup.COLLEGE_AND_UNIVERSITY;
    }

    public String getSchoolLiveSessionId() {
        return schoolLiveSessionId;
    }

    public void setSchoolLiveSessionId(String data) {
        schoolLiveSessionId = data;
    }

    public String getGradeLiveSessionId() {
        return gradeLiveSessionId;
    }

    public void setGradeLiveSessionId(String data) {
        gradeLiveSessionId = data;
    }

    public String getClassLiveSessionId() {
        return classLiveSessionId;
    }

    public void setClassLiveSessionId(String data) {
        classLiveSessionId = data;
    }

    public String getLetterString(Context context) {
        // College and university classes have no letter, so an empty label is returned.
        if (isCollegeOrUniversity()) {
            return "";
        }

        // Every listed country falls through to default, so the letter label is the same
        // everywhere: generic_letters at index letter. That index must be in range, since nothing
        // here catches an out-of-bounds index.
        switch (CarmenApp.loadCountryCode()) {
            case "FI":
            case "US":
            case "PH":
            default:
                return context.getResources().getStringArray(R.array.generic_letters)[letter];
        }
    }

    public String getGradeString(Context context) {
        if (isCollegeOrUniversity()) {
            // Only the college list applies here, whatever the country. This lookup sits before
            // the try, so an out-of-range grade is not caught.
            return context.getResources().getStringArray(R.array.generic_college_grades)[grade];
        }

        // Any exception from the country branches, such as a grade index past the end of the
        // chosen array, yields an empty label instead.
        try {
            switch (CarmenApp.loadCountryCode()) {
                case "US": // Student grades for US (including elementary school grades)
                    // For a US school with schoolType 3 the group is HIGH, so the label is
                    // us_high_grades[grade]; ELEMENTARY and all fallback types read the elementary
                    // list that US shares with PH.
                    switch (getSchoolGroup()) {
                        case MIDDLE:
                            return context.getResources().getStringArray(R.array.us_middle_grades)[grade];
                        case HIGH:
                            return context.getResources().getStringArray(R.array.us_high_grades)[grade];
                        default:
                            return context.getResources().getStringArray(R.array.us_ph_elementary_grades)[grade];
                    }
                // A char plus a String is a constant String concatenation, so this case matches
                // the two-letter code "RO".
                case 'R' + "O": // Student grades for Romania
                    // Here the MIDDLE group reads ro_high_grades, and every other group, HIGH
                    // included, reads ro_elementary_grades; getGrades uses the same pairing, so
                    // indexes stay consistent.
                    switch (getSchoolGroup()) {
                        case MIDDLE:
                            return context.getResources().getStringArray(R.array.ro_high_grades)[grade];
                        default:
                            return context.getResources().getStringArray(R.array.ro_elementary_grades)[grade];
                    }
                case "PH": // Student grades for PH (including elementary school grades)
                    // Only HIGH has its own PH list; MIDDLE and all other groups read the
                    // elementary list shared with US.
                    switch (getSchoolGroup()) {
                        case HIGH:
                            return context.getResources().getStringArray(R.array.ph_high_grades)[grade];
                        default:
                            return context.getResources().getStringArray(R.array.us_ph_elementary_grades)[grade];
                    }
                // Unlisted country codes land here. HIGH has its own list, and all other groups
                // share one elementary-and-middle list.
                case "FI": // Student grades for FI and all other countries
                default:
                    switch (getSchoolGroup()) {
                        case HIGH:
                            return context.getResources().getStringArray(R.array.fi_high_grades)[grade];
                        default:
                            return context.getResources().getStringArray(R.array.fi_elementary_and_middle_grades)[grade];
                    }
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expands a schoolType code into the basic type codes sent to the server, splitting combined
     * types into their parts: 6 gives {1, 2} and 7 gives {4, 5}. Type 8 resolves to
     * ALL_SCHOOLS_CHANNEL and reaches the default, giving all five basic codes. The type must be
     * registered in SchoolGroup, because valueOf returns null otherwise and a switch on a null
     * enum throws NullPointerException.
     */
    public static int[] getSchoolGroupForServer(int type) {
        switch (SchoolData.SchoolGroup.valueOf(type)) {
            case ELEMENTARY:
                return new int[]{1};
            case MIDDLE:
                return new int[]{2};
            case HIGH:
                return new int[]{3};
            case COLLEGE:
                return new int[]{4};
            case UNIVERSITY:
                return new int[]{5};
            case ELEMENTARY_AND_MIDDLE:
                return new int[]{1, 2};
            case COLLEGE_AND_UNIVERSITY:
                return new int[]{4, 5};
            default:
                return new int[]{1, 2, 3, 4, 5};
        }
    }

    /**
     * Numeric values mirror the schoolType codes, plus 8 for a channel spanning all schools.
     * Declaration order differs from the numbers (ELEMENTARY_AND_MIDDLE is declared third but has
     * value 6), so ordinal() must not stand in for getValue().
     */
    public enum SchoolGroup {
        ELEMENTARY(1), MIDDLE(2), ELEMENTARY_AND_MIDDLE(6), HIGH(3), COLLEGE(4), UNIVERSITY(5), COLLEGE_AND_UNIVERSITY(7), ALL_SCHOOLS_CHANNEL(8);

        private int value;
        /**
         * Raw map from boxed int value to constant, filled once in the static block below after
         * all constants exist.
         */
        private static Map map = new HashMap<>();

        SchoolGroup(int value) {
            this.value = value;
        }

        static {
            for (SchoolGroup schoolGroup : SchoolGroup.values()) {
                map.put(schoolGroup.value, schoolGroup);
            }
        }

        /**
         * Lookup by numeric value, overloading the built-in valueOf(String); the int is boxed to
         * an Integer so it matches the stored keys. Returns null for unmapped values such as 0 or
         * 9.
         */
        public static SchoolGroup valueOf(int schoolGroup) {
            return (SchoolGroup) map.get(schoolGroup);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 1 to 7 map to their group, while 0 and any unknown code fall back to ELEMENTARY, so
     * this never returns ALL_SCHOOLS_CHANNEL. The static overload below holds the same table, and
     * the two must be kept in step.
     */
    public SchoolGroup getSchoolGroup() {
        switch (schoolType) {
            case 0:
                return SchoolGroup.ELEMENTARY;
            case 1:
                return SchoolGroup.ELEMENTARY;
            case 2:
                return SchoolGroup.MIDDLE;
            case 3:
                return SchoolGroup.HIGH;
            case 4:
                return SchoolGroup.COLLEGE;
            case 5:
                return SchoolGroup.UNIVERSITY;
            case 6:
                return SchoolGroup.ELEMENTARY_AND_MIDDLE;
            case 7:
                return SchoolGroup.COLLEGE_AND_UNIVERSITY;
            default:
                return SchoolGroup.ELEMENTARY;
        }
    }

    /**
     * Same mapping as the instance method, for a raw code not held in an object; for example, 6
     * gives ELEMENTARY_AND_MIDDLE and 8 gives ELEMENTARY.
     */
    public static SchoolGroup getSchoolGroup(int schoolType) {
        switch (schoolType) {
            case 0:
                return SchoolGroup.ELEMENTARY;
            case 1:
                return SchoolGroup.ELEMENTARY;
            case 2:
                return SchoolGroup.MIDDLE;
            case 3:
                return SchoolGroup.HIGH;
            case 4:
                return SchoolGroup.COLLEGE;
            case 5:
                return SchoolGroup.UNIVERSITY;
            case 6:
                return SchoolGroup.ELEMENTARY_AND_MIDDLE;
            case 7:
                return SchoolGroup.COLLEGE_AND_UNIVERSITY;
            default:
                return SchoolGroup.ELEMENTARY;
        }
    }

    public String getClassName(Context context) {
        // Joins the grade and letter labels with a space and passes the result as the single
        // argument to the share_on_class format; for college schools the letter label is empty,
        // which leaves a trailing space.
        return String.format(Locale.getDefault(), context.getString(R.string.share_on_class), getGradeString(context) + " " + getLetterString(context));
    }

    public String getGradeName(Context context) {
        // College and university grades are shown bare; other grades are wrapped in the
        // share_on_grade format.
        if (isCollegeOrUniversity()) {
            return getGradeString(context);
        } else {
            return String.format(
                    Locale.getDefault(),
                    context.getString(R.string.share_on_grade),
                    getGradeString(context));
        }
    }

    public int getSchoolStudentsCount() {
        return schoolStudentsCount;
    }

    public void setSchoolStudentsCount(int schoolStudentsCount) {
        this.schoolStudentsCount = schoolStudentsCount;
    }

    /**
     * Takes the count as text and parses it into schoolStudentsCount, leaving the schoolStudents
     * list untouched. "42" sets 42, while "abc", an empty string or null throws
     * NumberFormatException, which is logged as a warning and sets 0.
     */
    public void setSchoolStudents(String data) {
        try {
            schoolStudentsCount = Integer.parseInt(data);
        } catch (NumberFormatException e) {
            Log.w(TAG, "School students string warning: " + e.getLocalizedMessage());
            schoolStudentsCount = 0;
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String data) {
        state = data;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String data) {
        city = data;
    }

    public void setSchoolType(int schoolType) {
        this.schoolType = schoolType;
    }

    public int getSchoolType() {
        return schoolType;
    }

    public void setIsOwnSchool(boolean data) {
        isOwnSchool = data;
    }

    public long getHeartsSchoolCount() {
        return heartsSchoolCount;
    }

    public void setHeartsSchoolCount(long data) {
        heartsSchoolCount = data;
    }

    public void setHeartsGradeCount(long data) {
        heartsGradeCount = data;
    }

    public void setHeartsClassCount(long data) {
        heartsClassCount = data;
    }

    public String getGradeId() {
        return gradeId;
    }

    public void setGradeId(String data) {
        gradeId = data;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public int getSchoolLiveStatus() {
        return schoolLiveStatus;
    }

    public void setSchoolLiveStatus(int data) {
        schoolLiveStatus = data;
    }

    public int getGradeLiveStatus() {
        return gradeLiveStatus;
    }

    public void setGradeLiveStatus(int data) {
        gradeLiveStatus = data;
    }

    public int getClassLiveStatus() {
        return classLiveStatus;
    }

    public void setClassLiveStatus(int data) {
        classLiveStatus = data;
    }

    public int getGradeStudentsCount() {
        return gradeStudentsCount;
    }

    public void setGradeStudentsCount(int gradeStudentsCount) {
        this.gradeStudentsCount = gradeStudentsCount;
    }

    public int getClassStudentsCount() {
        return classStudentsCount;
    }

    public void setClassStudentsCount(int classStudentsCount) {
        this.classStudentsCount = classStudentsCount;
    }

    /**
     * Returns a fresh, modifiable list of the grade labels a user can pick from. The chosen
     * position becomes grade, so each branch here must pick the same array as getGradeString does
     * for the same country and group. Unlike getGradeString, nothing here is wrapped in a try.
     */
    public ArrayList<String> getGrades(Context context) {
        if (isCollegeOrUniversity()) {
            return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.generic_college_grades)));
        }

        switch (CarmenApp.loadCountryCode()) {
            case "US": // Student grades for US (including elementary school grades)
                switch (this.getSchoolGroup()) {
                    case ELEMENTARY:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.us_ph_elementary_grades)));
                    case MIDDLE:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.us_middle_grades)));
                    case HIGH:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.us_high_grades)));
                    default:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.us_ph_elementary_grades)));
                }
            case 'R' + "O": // Student grades for Romania
                switch (this.getSchoolGroup()) {
                    case ELEMENTARY:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.ro_elementary_grades)));
                    case MIDDLE:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.ro_high_grades)));
                    default:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.ro_elementary_grades)));
                }
            case "PH": // Student grades for PH (including elementary school grades)
                switch (this.getSchoolGroup()) {
                    case ELEMENTARY:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.us_ph_elementary_grades)));
                    case HIGH:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.ph_high_grades)));
                    default:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.us_ph_elementary_grades)));
                }
            case "FI": // Student grades for FI and all other countries
            default:
                // ELEMENTARY, MIDDLE and the combined and fallback groups all share one list here;
                // only HIGH differs.
                switch (this.getSchoolGroup()) {
                    case ELEMENTARY:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.fi_elementary_and_middle_grades)));
                    case MIDDLE:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.fi_elementary_and_middle_grades)));
                    case HIGH:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.fi_high_grades)));
                    default:
                        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.fi_elementary_and_middle_grades)));
                }
        }
    }

    public ArrayList<String> getLetters(Context context) {
        if (isCollegeOrUniversity()) {
            // College and university have no class letters, so a single placeholder entry "0"
            // keeps letter pickers non-empty; getLetterString returns an empty label for these
            // schools anyway.
            return new ArrayList<String>(Collections.singletonList("0"));
        }

        return new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.generic_letters)));
    }
}
