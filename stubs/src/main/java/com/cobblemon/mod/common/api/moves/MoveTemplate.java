// Stand-in for Cobblemon: the definition of a move, by name.
package com.cobblemon.mod.common.api.moves;

public class MoveTemplate {
    private final String name;

    public MoveTemplate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
