// Stand-in for Cobblemon: the client's party view — which slot is selected (-1 for none).
package com.cobblemon.mod.common.client.storage;

public class ClientStorageManager {
    private int selectedSlot = -1;

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(int selectedSlot) {
        this.selectedSlot = selectedSlot;
    }
}
