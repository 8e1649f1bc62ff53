package model;

/** A contact of the device's contact list. */
public class ContactInfo {
    public final long id;
    public final String name;

    public ContactInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
