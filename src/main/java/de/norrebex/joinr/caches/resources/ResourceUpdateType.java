package de.norrebex.joinr.caches.resources;

/**
 * The type of a {@link ResourceUpdateRequest}.
 */
public enum ResourceUpdateType {


    /**
     * Enum
     */
    USER("user_"),
    GROUP("group_"),
    CONTACT("contact_");


    // private
    private String representation;


    /**
     * Construct
     * @param representation the string that is used for the representation as string
     */
    ResourceUpdateType(String representation) {
        this.representation = representation;
    }


    /**
     * Methods
     */
    @Override
    public String toString() {
        // Returns the representation, not the constant name. getKey() uses it as the key prefix,
        // so changing it changes every queue key.
        return representation;
    }
}
