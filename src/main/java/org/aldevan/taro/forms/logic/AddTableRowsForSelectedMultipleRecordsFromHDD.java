/*
 * Makes a table with an unlimited repeat section have as many rows as the largest set of
 * last-level records picked in any drill-down, by adding one repeat instance each time the form
 * walk reaches a new-repeat prompt after such a section. A row count kept per repeat section name,
 * shared across calls, starts at 1 and grows with each newRepeat until the target is reached. It
 * plugs into PostFormLoaderIterator as a handler, and that iterator restores the controller's
 * index after each call.
 */
package org.aldevan.taro.forms.logic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.logic.FormController;

public class AddTableRowsForSelectedMultipleRecordsFromHDD implements PostFormLoaderIterator.FormIndexHandler {

    private final List<SelectedHierarchyFromDrillDownData> mSelectedDataFromAllDrillDowns;
    /**
     * Keyed by the last path segment of the repeat's bind reference and never cleared, so one
     * instance serves one pass over the form.
     */
    private final Map<String, Integer> mTablesRowsAmountMap;

    public AddTableRowsForSelectedMultipleRecordsFromHDD(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
        mSelectedDataFromAllDrillDowns = selectedDataFromAllDrillDowns;
        mTablesRowsAmountMap = new HashMap<>();
    }

    @Override
    public void handle(int currentEvent, FormController formController) {
        if (currentEvent == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                && isPreviousIndexInUnlimitedTabularRepeatSectionIncludeNotRelevant(formController)) {

            final String repeatSectionName = getRepeatSectionName(formController);

            // A section already holds one row when its first new-repeat prompt arrives, so
            // counting starts at 1; with 3 selected records the count goes 1, 2, 3 over successive
            // prompts and then no more rows are added.
            if (!mTablesRowsAmountMap.containsKey(repeatSectionName)) {
                mTablesRowsAmountMap.put(repeatSectionName, 1);
            }

            final int rows = mTablesRowsAmountMap.get(repeatSectionName);

            if (rows < getAmountOfRowsThatIsRequired()) {
                formController.newRepeat();
                mTablesRowsAmountMap.put(repeatSectionName, rows + 1);
            }
        }
    }

    private String getRepeatSectionName(FormController formController) {
        final FormEntryCaption formEntryPrompt = formController.getCaptionPrompt();
        final String bindValue = formEntryPrompt.getFormElement().getBind().getReference().toString();
        // Keeps the text after the last slash, e.g. "/data/items" gives "items"; with no slash
        // lastIndexOf gives -1 and the whole string is kept.
        return bindValue.substring(bindValue.lastIndexOf('/') + 1);
    }

    private int getAmountOfRowsThatIsRequired() {
        // Starts at 1 and only rises, so the target is never below one row; drill-downs with a
        // null record list are skipped.
        int rowsAmount = 1;

        for (SelectedHierarchyFromDrillDownData drillDownData : mSelectedDataFromAllDrillDowns) {
            if (drillDownData.getLastLevelSelectedRecords() != null
                    && drillDownData.getLastLevelSelectedRecords().size() > rowsAmount) {
                rowsAmount = drillDownData.getLastLevelSelectedRecords().size();
            }
        }

        return rowsAmount;
    }

    private boolean isPreviousIndexInUnlimitedTabularRepeatSectionIncludeNotRelevant(FormController formController) {

        // we can handle tables only, as for other repeatable section
        // it's not required to generate all rows, only '+/-' buttons
        // to add and remove new repeats are available

        final FormIndex currentFormIndex = formController.getFormIndex();
        // The prompt sits after the section, so the table and unlimited-repeat checks are made on
        // the index just before it.
        final FormIndex previousIndex = formController.getFormEntryController().getModel().decrementIndex(currentFormIndex);

        return formController.indexIsInTable(previousIndex)
                && formController.indexIsInUnlimitedRepeatSection(previousIndex);
    }
}
