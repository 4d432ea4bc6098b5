package org.aldevan.taro.model.responses;

/**
 * A drill down's records in a server answer. They are client data, so log dumps show a drill down
 * only redacted (see {@link org.aldevan.taro.network.DrillDownSerializer}).
 */
public class DrillDown {
}
