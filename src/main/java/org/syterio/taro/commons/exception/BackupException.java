/*
 * Checked exception whose message names the backup file or folder that failed.
 */
package org.syterio.taro.commons.exception;

/**
 * The form instance backups could not be measured or cleared.
 */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }
}
