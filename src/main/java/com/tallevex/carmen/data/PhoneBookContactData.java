package com.tallevex.carmen.data;

/**
 * An address-book entry offered for a school request. Entries are equal by phone number, and
 * toString gives the name, which is what the list filter matches.
 */
public class PhoneBookContactData {

    private final String name;
    private final String phoneNumber;
    private boolean selected;

    public PhoneBookContactData(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhoneBookContactData)) {
            return false;
        }
        PhoneBookContactData other = (PhoneBookContactData) o;
        return phoneNumber == null ? other.phoneNumber == null : phoneNumber.equals(other.phoneNumber);
    }

    @Override
    public int hashCode() {
        return phoneNumber == null ? 0 : phoneNumber.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
