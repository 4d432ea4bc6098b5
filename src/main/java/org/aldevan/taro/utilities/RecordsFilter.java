/*
 * Filters records against a list of filters, keeping a record only when every filter matches. For
 * each filter, the record's field with the same name is looked up and its value is compared with
 * the filter's value by field type: numeric for double and currency, ID-aware for ID fields, and
 * case-insensitive text otherwise. Text comparisons use the filter's operator string, matched
 * against the Operator names.
 */
package org.aldevan.taro.utilities;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.RecordFilter;
import org.aldevan.taro.model.SalesforceField;

public final class RecordsFilter {

    private RecordsFilter() {}
    
    /**
     * Compared by name with the filter's operator string, so only "Equals" and "Contains" in that
     * exact case have an effect.
     */
    public static enum Operator {
    	Equals, Contains
    }

    /**
     * With no filters the input list itself is returned; otherwise a new list holds the records
     * for which all filters pass.
     */
    public static List<Record> filterRecords(List<Record> inputRecords, final List<RecordFilter> recordFilters) {
        if (recordFilters == null || recordFilters.isEmpty()) {
            return inputRecords;
        }

        return Lists.newArrayList(Iterables.filter(inputRecords, new Predicate<Record>() {
            @Override
            public boolean apply(final Record record) {
                return Iterables.all(recordFilters, new Predicate<RecordFilter>() {
                    @Override
                    public boolean apply(RecordFilter recordFilter) {
                        return checkRecord(record.getSalesforceFields(), recordFilter);
                    }
                });
            }
        }));
    }

    private static boolean checkRecord(List<SalesforceField> salesforceFields, RecordFilter recordFilter) {
        // get field from filter
        SalesforceField recordFieldForFiltering = getRecordFieldForFiltering(salesforceFields, recordFilter.getFilterField());

        boolean result = false;
        
        // A record lacking the filter's field fails that filter, and therefore the whole filter
        // list.
        if (recordFieldForFiltering != null) {
            // apply values to each other
            result = compareValues(recordFieldForFiltering.getValue(),
                                   recordFilter.getValue(),
                                   recordFieldForFiltering.getType(),
                                   recordFilter.getOperator());
        }

        return result;
    }

    private static SalesforceField getRecordFieldForFiltering(List<SalesforceField> salesforceFields, final String filterField) {
        // Takes the first field whose name equals the filter field exactly, or null if none does.
        return Iterables.tryFind(salesforceFields, new Predicate<SalesforceField>() {
            @Override
            public boolean apply(SalesforceField salesforceField) {
                return salesforceField.getName().equals(filterField);
            }
        }).orNull();
    }

    /**
     * The first value is the record field's and the second the filter's; the type comes from the
     * record field.
     */
    private static boolean compareValues(String salesforceFieldValue,
                                         String recordFieldValue,
                                         FieldType fieldType,
                                         String operator) {
        boolean result;
        
        if (fieldType.equals(FieldType.DOUBLE) || fieldType.equals(FieldType.CURRENCY)) {
            result = compareDoubleValues(salesforceFieldValue, recordFieldValue, operator);
        } else if (fieldType.equals(FieldType.ID)) {
        	result = compareIdValues(salesforceFieldValue, recordFieldValue, operator);
        } else {
        	result = compareTextValues(salesforceFieldValue.toLowerCase(Locale.getDefault()),
                    recordFieldValue.toLowerCase(Locale.getDefault()),
                    operator);
        }
                
        return result;
    }

    private static boolean compareTextValues(String salesforceFieldValue,
                                             String recordFieldValue,
                                             String operator) {
        boolean result = false;

        // Any other operator string leaves the result false. Contains checks that the record value
        // includes the filter value, so field "acme corp" contains filter "corp".
        if (Operator.Equals.toString().equals(operator)) {
            result = salesforceFieldValue.equals(recordFieldValue);
        } else if (Operator.Contains.toString().equals(operator)) {
            result = salesforceFieldValue.contains(recordFieldValue);
        }

        return result;
    }
    
    private static boolean compareDoubleValues(String salesforceFieldValue,
                                               String recordFieldValue,
                                               String operator) {
        boolean result;
        
        try {
            // Numeric equality ignores the operator, so "1.0" and "1" match under both Equals and
            // Contains. Only if either value fails to parse does the comparison fall back to
            // lowercased text with the operator.
            result = Double.parseDouble(salesforceFieldValue) == Double.parseDouble(recordFieldValue);
        } catch (NumberFormatException e) {
            result = compareTextValues(salesforceFieldValue.toLowerCase(Locale.getDefault()),
                                       recordFieldValue.toLowerCase(Locale.getDefault()),
                                       operator);
        }

        return result;
    }
    
    private static boolean compareIdValues(String salesforceFieldValue,
            								String recordFieldValue,
            								String operator) {
    	boolean result;    	
    	
    	// A 15 character filter ID is compared with the field ID stripped of its last 3 characters.
    	if (recordFieldValue.length() == 15) {
	    	result = compareTextValues(salesforceFieldValue
	    			.substring(0, salesforceFieldValue.length() - 3),
	                    			recordFieldValue,
	                    			operator);
	    } else {
	    	
	    	result = compareTextValues(salesforceFieldValue, recordFieldValue, operator);
	    }
		
		return result;
    }

}
