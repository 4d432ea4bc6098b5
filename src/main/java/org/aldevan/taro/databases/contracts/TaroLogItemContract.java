/*
 * Names the columns of stored log items; the private constructors keep both classes from being
 * instantiated, and BaseColumns adds the _ID column.
 */
package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

/**
 * Taro log item contract info class
 */
public final class TaroLogItemContract {

    private TaroLogItemContract(){

    }

    public static final class TaroLogItemColumns implements BaseColumns {

        private TaroLogItemColumns(){

        }

        public static final String MESSAGE = "message";
        /**
         * The stored column name is "file".
         */
        public static final String ADDITIONAL_FILE_PATH = "file";
        public static final String TIMESTAMP = "timestamp";
        public static final String CLASS = "class";
    }
}
