/*
 * Two-way static lookup between three d_2 constants and the ints 0 to 2, filled once at class
 * load; toValue and fromValue throw for anything unmapped rather than return a default.
 */
package app.priority;

import W0.d_2;

import android.util.SparseArray;

import java.util.HashMap;

public abstract class PriorityMapping {

    public static final SparseArray priorityByValue = new SparseArray<>();
    public static final HashMap valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(d_2.DEFAULT, 0);
        valueByPriority.put(d_2.VERY_LOW, 1);
        valueByPriority.put(d_2.HIGHEST, 2);

        // Build reverse mapping.
        for (Object priority : valueByPriority.keySet()) {
            // Keys arrive in HashMap order, which is not sorted; SparseArray.append still keeps
            // the array sorted when a key is smaller than the last one.
            priorityByValue.append((Integer) valueByPriority.get(priority), priority);
        }
    }

    public static int toValue(d_2 priority) {
        Integer value = (Integer) valueByPriority.get(priority);
        if (value != null) {
            return value;
        } else {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
    }

    /**
     * Example: fromValue(2) returns HIGHEST, while fromValue(3) throws IllegalArgumentException.
     */
    public static d_2 fromValue(int value) {
        d_2 priority = (d_2) priorityByValue.get(value);
        if (priority != null) {
            return priority;
        } else {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
    }
}
