package org.syterio.taro.commons.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * The state of a table screen that must outlive the activity: whether a cell popup is open and
 * must be redrawn, the cell last chosen and whether to scroll to it, the table's scroll position,
 * the answers changed since the last save, and the cell marked invalid (row to column).
 */
public class TabularViewIndicators implements Serializable {

    private boolean mPopupVisible;
    private boolean mShouldPopupBeRefreshed;
    private int mLastSelectedWidgetIndexX;
    private int mLastSelectedWidgetIndexY;
    private boolean mNavigateToSpecificWidget;
    private int mUnsavedAnswerCount;
    private Map<Integer, Integer> mInvalidCell;
    private int mTabularViewX;
    private int mTabularViewY;

    public boolean isPopupVisible() {
        return mPopupVisible;
    }

    public void setPopupVisible(boolean popupVisible) {
        mPopupVisible = popupVisible;
    }

    public boolean shouldPopupBeRefreshed() {
        return mShouldPopupBeRefreshed;
    }

    public void setShouldPopupBeRefreshed(boolean shouldPopupBeRefreshed) {
        mShouldPopupBeRefreshed = shouldPopupBeRefreshed;
    }

    public void setLastSelectedWidgetIndexX(int lastSelectedWidgetIndexX) {
        mLastSelectedWidgetIndexX = lastSelectedWidgetIndexX;
    }

    public void setLastSelectedWidgetIndexY(int lastSelectedWidgetIndexY) {
        mLastSelectedWidgetIndexY = lastSelectedWidgetIndexY;
    }

    public void setNavigateToSpecificWidget(boolean navigateToSpecificWidget) {
        mNavigateToSpecificWidget = navigateToSpecificWidget;
    }

    public void increaseUnsavedAnswerCount() {
        mUnsavedAnswerCount++;
    }

    /**
     * @return the invalid cell as a single row-to-column entry, or null
     */
    public Map<Integer, Integer> getInvalidCell() {
        return mInvalidCell;
    }

    public void setInvalidCell(Map<Integer, Integer> invalidCell) {
        mInvalidCell = invalidCell;
    }

    public int getTabularViewX() {
        return mTabularViewX;
    }

    public void setTabularViewX(int tabularViewX) {
        mTabularViewX = tabularViewX;
    }

    public int getTabularViewY() {
        return mTabularViewY;
    }

    public void setTabularViewY(int tabularViewY) {
        mTabularViewY = tabularViewY;
    }
}
