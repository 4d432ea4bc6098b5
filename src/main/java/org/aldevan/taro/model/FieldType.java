/*
 * Names the types a synced field can take; GeoPointsHandler reads the value of a LOCATION field as
 * a geopoint.
 */
package org.aldevan.taro.model;

/**
 * Salesforce field types of the synced objects. The field_type table is filled in values() order
 * when it is created, so each constant's row id is its position plus one: append new constants at
 * the end and never reorder them.
 */
public enum FieldType {
    ID,
    STRING,
    TEXTAREA,
    PICKLIST,
    MULTIPICKLIST,
    BOOLEAN,
    INTEGER,
    DOUBLE,
    CURRENCY,
    PERCENT,
    DATE,
    DATETIME,
    PHONE,
    EMAIL,
    URL,
    REFERENCE,
    LOCATION
}
