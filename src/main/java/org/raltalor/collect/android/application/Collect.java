/*
 * Application subclass that publishes itself through getInstance and the storage paths through
 * public static fields, all set in onCreate. Until then, getInstance returns null and the paths
 * are null. It also keeps the controller of the form in progress and one ActivityLogger shared by
 * the whole process.
 */
package org.raltalor.collect.android.application;

import android.app.Application;

import java.io.File;

import org.raltalor.collect.android.logic.FormController;

/**
 * The form-entry part's Application: it holds the form folders, under the app's own storage.
 * The paths are set once, when the application is created.
 */
public class Collect extends Application {

    public static String ODK_ROOT;
    public static String FORMS_PATH;
    public static String INSTANCES_PATH;
    public static String CACHE_PATH;
    public static String METADATA_PATH;
    public static String TMPFILE_PATH;
    public static String CASCADING_SELECTS_PATH;

    private static Collect sInstance;

    /**
     * Text size, in dp, of the form's question texts.
     */
    private static final int QUESTION_FONTSIZE = 21;

    private FormController mFormController;
    private final ActivityLogger mActivityLogger = new ActivityLogger();

    public static Collect getInstance() {
        return sInstance;
    }

    /**
     * The controller of the form being filled in, or null before one is loaded.
     */
    public FormController getFormController() {
        return mFormController;
    }

    public void setFormController(FormController formController) {
        mFormController = formController;
    }

    public ActivityLogger getActivityLogger() {
        return mActivityLogger;
    }

    public static int getQuestionFontsize() {
        return QUESTION_FONTSIZE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // All paths hang off the external files folder plus "odk", e.g. forms in .../odk/forms and
        // the temporary image at .../odk/.cache/tmp.jpg.
        ODK_ROOT = getExternalFilesDir(null) + File.separator + "odk";
        FORMS_PATH = ODK_ROOT + File.separator + "forms";
        INSTANCES_PATH = ODK_ROOT + File.separator + "instances";
        CACHE_PATH = ODK_ROOT + File.separator + ".cache";
        METADATA_PATH = ODK_ROOT + File.separator + "metadata";
        TMPFILE_PATH = CACHE_PATH + File.separator + "tmp.jpg";
        CASCADING_SELECTS_PATH = ODK_ROOT + File.separator + "cascadingSelects";
    }

    /**
     * Call only after onCreate has filled the paths. mkdirs creates missing parents and leaves
     * existing folders alone, so repeated calls change nothing. TMPFILE_PATH is a file and is left
     * out; only its folder, CACHE_PATH, is made.
     */
    public static void createODKDirs() {
        for (String dir : new String[]{ODK_ROOT, FORMS_PATH, INSTANCES_PATH, CACHE_PATH, METADATA_PATH,
                CASCADING_SELECTS_PATH}) {
            new File(dir).mkdirs();
        }
    }
}
