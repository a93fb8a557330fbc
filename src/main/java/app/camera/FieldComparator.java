package app.camera;

import java.util.Comparator;

/**
 * Mode 0 orders VideoModes by height, highest first; any other mode puts host strings
 * on the local subnet first.
 */
public final class FieldComparator implements Comparator {
    public final int field;

    public FieldComparator(int field) {
        this.field = field;
    }

    @Override
    @SuppressWarnings({"AutoBoxing", "AutoUnboxing"})
    public int compare(Object a, Object b) {
        int result;
        Integer a3;
        Integer b3;
        switch (field) {
            case 0 -> {
                a3 = ((VideoMode) a).height;
                b3 = ((VideoMode) b).height;
                result = Integer.compare(b3, a3);
            }
            default -> {
                a3 = NetworkUtils.isOnLocalSubnet((String) a) ? 0 : 1;
                b3 = NetworkUtils.isOnLocalSubnet((String) b) ? 0 : 1;
                result = Integer.compare(a3, b3);
            }
        }
        return result;
    }
}
