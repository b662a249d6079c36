/*
 * Lists the IDE kinds the adapter recognizes, each tied to an id string.
 */
package com.e1c.g5rt.debugger.adapter;

public enum IdeType {
    UNKNOWN (""),
    VSCODE ("vscode"),
    THEIA ("Theia");

    private final String id;

    IdeType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Matching is exact and case-sensitive, and any other id, null included, gives UNKNOWN.
     */
    public static IdeType findById(String id) {

        for (IdeType value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }

        return UNKNOWN;
    }
}
