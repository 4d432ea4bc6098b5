/*
 * Carries one job template both as a list row, whose text is the name, and as the data of that
 * job. Its own fields never change after construction; only the inherited selection flag can.
 */
package org.aldevan.taro.dtos;

/**
 * A job template as listed and stored: its id, name, instructions and status ("Published" for the
 * ones that can be started). The name is the row text.
 */
public class JobItemDto extends TaroListViewItemDto {
    private final String mId;
    private final String mInstructions;
    private final String mStatus;

    public JobItemDto(String id, String name, String instructions, String status) {
        // Every job row gets ARROW_FLAG, whatever its status.
        super(name, Item.ARROW_FLAG);
        mId = id;
        mInstructions = instructions;
        mStatus = status;
    }

    /**
     * Instructions and status stay null.
     */
    public JobItemDto(String id, String name) {
        this(id, name, null, null);
    }

    public String getId() {
        return mId;
    }

    public String getInstructions() {
        return mInstructions;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * The job's name, as shown in lists and error messages.
     */
    @Override
    public String toString() {
        return getName();
    }
}
