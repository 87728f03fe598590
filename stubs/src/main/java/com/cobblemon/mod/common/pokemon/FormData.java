// Stand-in for Cobblemon: a species form (the stand-in's species each have one, "Normal").
package com.cobblemon.mod.common.pokemon;

public class FormData {
    private final String name;

    public FormData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
