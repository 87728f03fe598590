// Stand-in for Cobblemon: an event a subscriber may cancel; here only the mod subscribes, and it never cancels.
package com.cobblemon.mod.common.api.events;

public abstract class Cancelable {
    public boolean isCanceled() {
        return false;
    }
}
