package app.camera;

import java.util.Comparator;

/**
 * Compares two VideoModes with a FieldComparator, breaking ties by fps, highest first.
 */
public final class ChainedComparator implements Comparator {
    public final FieldComparator field;

    public ChainedComparator(FieldComparator field) {
        this.field = field;
    }

    @Override
    public int compare(Object a, Object b) {
        int result = field.compare(a, b);
        if (result == 0) {
            var a3 = ((VideoMode) a).fps;
            var b3 = ((VideoMode) b).fps;
            result = Integer.compare(b3, a3);
        }
        return result;
    }
}
