// Stand-in for the monitoring console library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.jshma.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows of named values: method arguments (one row) or method results. */
public class NamedArray {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public NamedArray() {
    }

    public NamedArray(String[] names, Object[] values) {
        addRow(names, values);
    }

    public void addRow(String[] names, Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            row.put(names[i], values[i]);
        }
        rows.add(row);
    }

    /** The value of a column in a row; null when the row or column is absent. */
    public Object get(int row, String name) {
        return row < rows.size() ? rows.get(row).get(name) : null;
    }

    public String toString() {
        return rows.toString();
    }
}
