package common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A copy of the recordings list, handed to the player screen in its intent.
 */
public class AudioList implements Serializable {
    private final ArrayList<AudioItem> items;

    public AudioList(List<AudioItem> items) {
        // The list is copied, so later changes to the recordings list don't reach the player's
        // copy.
        this.items = new ArrayList<AudioItem>(items);
    }

    public List<AudioItem> getItems() {
        return items;
    }
}
