/*
 * Holds the rows of a two-column Swing table of property names and values, grouped under heading
 * rows. Rows are appended in order to one Vector, and each append or clear fires the matching row
 * event so that a listening table updates.
 */
package com.tibco.cfg.beans.repositorymanager;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class PropertiesModel extends AbstractTableModel {
    private Vector records = new Vector ();
    /**
     * Shared second-column value for every heading row; its toString returns null because it wraps
     * no text.
     */
    private Heading emptyHeading = new Heading (null);

    public PropertiesModel () {
    }

    public void addHeading (String heading) {
        int index = records.size();
        HeadingRecord r = new HeadingRecord (heading);
        records.add (r);
        // The new row's index is the size before the add; with 3 rows already present, the event
        // reports row 3.
        fireTableRowsInserted (index, index);
    }

    public void add (String key, String value) {
        int index = records.size();
        PropertyRecord r = new PropertyRecord (key, value);
        records.add (r);
        fireTableRowsInserted (index, index);
    }

    public void empty() {
        int n = records.size();
        // The event is fired only when rows existed, since an empty model would report the range 0
        // to -1.
        if (n > 0) {
            records.removeAllElements();
            fireTableRowsDeleted (0, n-1);
        }
    }

    public int getColumnCount() {
        return 2;
    }

    /**
     * Labels come from the bundle; any index other than 0 or 1 gives null.
     */
    public String getColumnName (int i) {
        switch (i) {
        case 0:
            return Bundle.getInstance().getString ("Column.Property.Name");
        case 1:
            return Bundle.getInstance().getString ("Column.Value.Name");
        }
        return null;
    }

    public int getRowCount() {
        return records.size();
    }

    public Object getValueAt (int r, int c) {
        return ((Record) records.get (r)).get (c);
    }

    abstract class Record {
        public abstract Object get (int index);
    }

    class HeadingRecord extends Record {
        Heading mHeading;
        public HeadingRecord (String s) {
            mHeading = new Heading (s);
        }
        /**
         * Heading rows return Heading objects rather than strings, so code reading the table can
         * tell them from property rows by type.
         */
        public Object get (int index) {
            switch (index) {
            case 0:
                return mHeading;
            case 1:
                return emptyHeading;
            }
            return null;
        }
    }

    class PropertyRecord extends Record {
        String mKey;
        String mValue;
        public PropertyRecord (String key, String value) {
            mKey = key;
            mValue = value;
        }
        public Object get (int index) {
            switch (index) {
            case 0:
                return mKey;
            case 1:
                return mValue;
            }
            return null;
        }
    }

    public class Heading {
        String mString;

        public Heading (String s) {
            mString = s;
        }
        public String toString() {
            return mString;
        }
    }
}
