/*
 * Base class of list rows. The name and image flag are fixed at construction, and selection is the
 * only mutable state. It is Serializable so rows can be saved together with their selection.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;

/**
 * One row of a Taro list: the text shown, the image flag of the row and whether the row is
 * selected.
 */
public class TaroListViewItemDto implements Serializable {

    /**
     * Image shown at the end of the row: ARROW_FLAG for a row that leads further, NO_FLAG for none.
     */
    public enum Item {
        ARROW_FLAG,
        NO_FLAG
    }

    private final String mName;
    private final Item mItem;
    /**
     * Starts false; Record's equals and hashCode ignore it.
     */
    private boolean mSelected;

    public TaroListViewItemDto(String name, Item item) {
        mName = name;
        mItem = item;
    }

    public String getName() {
        return mName;
    }

    public Item getItem() {
        return mItem;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
