package common;

/**
 * State of the editor's two-part result preview. In the cut-middle and duplicate modes the
 * preview plays two parts of the file one after the other, and offset is the length in ms of the
 * first part, where the second part starts on the seek bar.
 */
public class PlaybackController {

    private int offset;
    private boolean firstPart;
    private boolean secondPart;
    private boolean previewActive;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isFirstPart() {
        return firstPart;
    }

    public void setFirstPart(boolean firstPart) {
        this.firstPart = firstPart;
    }

    public boolean isSecondPart() {
        return secondPart;
    }

    public void setSecondPart(boolean secondPart) {
        this.secondPart = secondPart;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    public void setPreviewActive(boolean previewActive) {
        this.previewActive = previewActive;
    }

    /**
     * Where a seek-bar position lies against the part that is loaded: 1 when in the loaded part,
     * 0 when in the first part while the second is loaded, 2 when in the second part while the
     * first is loaded.
     */
    public int getSection(int progress) {
        // A progress equal to offset belongs to the second part.
        boolean inSecondPart = progress >= offset;
        // Example with offset 5000 while the second part is loaded: 6000 gives 1 and 3000 gives 0.
        // While the first part is loaded, 6000 gives 2.
        if (inSecondPart == secondPart) {
            return 1;
        }
        return inSecondPart ? 2 : 0;
    }
}
