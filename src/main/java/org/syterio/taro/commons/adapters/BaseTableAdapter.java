/*
 * Abstract source of a fixed-header table's cells: the table asks for counts, sizes and views by
 * row and column, using -1 for headers, and tells layouts apart by view type.
 */
package org.syterio.taro.commons.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the cells, and their sizes, of a {@link org.syterio.taro.commons.views.TableFixHeaders}.
 * Row -1 is the header row and column -1 the header column; row -1, column -1 is the corner.
 * Data rows and columns are numbered from 0.
 */
public abstract class BaseTableAdapter {

    /**
     * @return number of data rows, the header row not counted
     */
    public abstract int getRowCount();

    /**
     * @return number of data columns, the header column not counted
     */
    public abstract int getColumnCount();

    /**
     * @return the view of the cell at row and column (either may be -1 for a header)
     */
    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    /**
     * @return height in pixels of the given row (-1 for the header row)
     */
    public abstract int getHeight(int row);

    /**
     * @return width in pixels of the given column (-1 for the header column)
     */
    public abstract int getWidth(int column);

    /**
     * Kind of layout of the cell at row and column, header cells included.
     */
    public abstract int getItemViewType(int row, int column);

    /**
     * How many different kinds getItemViewType can return.
     */
    public abstract int getViewTypeCount();
}
