/*
 * Row-kind tags with labelled toString output.
 */
package de.norrebex.joinr.adapters.models;

public enum ContactAdapterItemType {
    USER,
    CONTACT,
    PHONE,
    HEADLINE;

    public String toString() {
        switch (this) {
            case USER:
                return "type: USER";
            case CONTACT:
                return "type: CONTACT";
            case HEADLINE:
                return "type: HEADLINE";
            // PHONE has no case of its own and reaches this branch, so it prints its plain enum
            // name.
            default:
                return super.toString();
        }
    }
}
