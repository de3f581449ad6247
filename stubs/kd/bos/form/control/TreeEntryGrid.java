// Stand-in for the host platform: the grid of a tree entry; it keeps the expanded rows.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public int[] expandedRows = new int[0];

    public TreeEntryGrid(String key) {
        super(key);
    }

    public void expand(int[] rows) {
        expandedRows = rows;
    }
}
