package org.aldevan.taro.model.performance;

/**
 * Gson-mapped performance indicator. It has the same fields as a target and is stored in its own
 * database.
 */
public class IndicatorModel extends TargetModel {
}
