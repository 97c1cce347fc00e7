package fox.core.ext.image.base;

/**
 * Selection mode of the photo picker; toString gives the number sent as select_count_mode.
 */
public enum SelectModel {
    SINGLE(0), MULTI(1);

    private final int value;

    SelectModel(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // E.g. "1" for MULTI. The picker parses it back with Integer.parseInt.
        return String.valueOf(value);
    }
}
