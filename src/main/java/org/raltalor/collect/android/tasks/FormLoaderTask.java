/*
 * Loads a form in the background, decrypting the XForm, parsing it and wiring a
 * FormEntryController into a FormController. A saved instance is decrypted, checked against the
 * form's root and filled into the form before initialization. A new instance only gets a path and
 * then the optional post-load work. onPostExecute stores the result and tells the listener,
 * passing either this task or the error message kept by the background step.
 */
package org.raltalor.collect.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.instance.InstanceInitializationFactory;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.model.xform.XFormsModule;
import org.javarosa.xform.parse.XFormParser;
import org.javarosa.xform.util.XFormUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.forms.logic.PostFormLoaderIteratorInterface;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.FormController;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.utils.StreamUtils;

/**
 * Loads a form in the background: decrypts the XForm that the sync stored, parses it, fills in the
 * saved instance when there is one (else starts a new one and runs the post-load work on it), and
 * hands the controller, standing at the beginning of the form, to the listener.
 *
 * The argument of execute is the path of the encrypted XForm.
 */
public class FormLoaderTask extends AsyncTask<String, Void, FormController> {

    private static final String TAG = FormLoaderTask.class.getSimpleName();
    private static final String MEDIA_FOLDER_SUFFIX = "-media";
    private static final String XML_EXTENSION = ".xml";

    /**
     * Registration of the XForms module happens once per process; registerModules is synchronized
     * because several tasks may run at once.
     */
    private static boolean sModulesRegistered;

    private final String mInstancePath;
    private final PostFormLoaderIteratorInterface mPostFormLoaderIterator;
    /**
     * May be null, in which case the result is only stored for getFormController.
     */
    private FormLoaderListener mStateListener;
    private FormController mFormController;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders the two, so no
     * extra locking is used.
     */
    private String mErrorMsg;

    /**
     * @param instancePath           the encrypted instance to fill the form with, or null to start
     *                               a new one
     * @param postFormLoaderIterator run on a new instance once loaded; may be null
     */
    public FormLoaderTask(String instancePath, PostFormLoaderIteratorInterface postFormLoaderIterator) {
        mInstancePath = instancePath;
        mPostFormLoaderIterator = postFormLoaderIterator;
    }

    public void setFormLoaderListener(FormLoaderListener stateListener) {
        mStateListener = stateListener;
    }

    /**
     * The loaded form's controller, or null when loading failed.
     */
    public FormController getFormController() {
        return mFormController;
    }

    @Override
    protected FormController doInBackground(String... path) {
        try {
            // The XForms module must be registered before the XForm is parsed.
            registerModules();
            File formFile = new File(path[0]);
            FormDef formDef = XFormUtils.getFormFromInputStream(
                    Security.getInstance().getEncryptor().getDecryptedFileInputStream(formFile));

            FormEntryController formEntryController = new FormEntryController(new FormEntryModel(formDef));
            // A null instance path is what selects a new instance.
            boolean newInstance = mInstancePath == null;
            File instanceFile;

            if (newInstance) {
                // This only builds a path; nothing is created on disk here.
                instanceFile = createInstanceFile(formFile);
            } else {
                instanceFile = new File(mInstancePath);
                // The saved data is imported before initialize, so initialization runs over the
                // restored answers.
                importData(instanceFile, formEntryController);
            }
            // The flag tells JavaRosa whether the instance is new or was filled from disk.
            formDef.initialize(newInstance, new InstanceInitializationFactory());

            FormController formController = new FormController(getMediaFolder(formFile), formEntryController,
                    instanceFile);

            // Only a new instance gets the post-load work (pre-added table rows): a saved one
            // already holds what was added when it was started.
            if (newInstance && mPostFormLoaderIterator != null) {
                mPostFormLoaderIterator.run(formController);
            }
            // The post-load work may have moved the index, so the controller is put back at the
            // beginning before it is handed over.
            formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

            return formController;
        } catch (Exception e) {
            Log.e(TAG, "Loading the form failed", e);
            // Any failure, including decryption, parsing and the root check, ends here. Exceptions
            // without a message, such as a NullPointerException, fall back to toString.
            mErrorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(FormController formController) {
        // Stored before the listener is called, so getFormController already returns it inside
        // loadingComplete.
        mFormController = formController;
        if (mStateListener != null) {
            if (formController == null) {
                mStateListener.loadingError(mErrorMsg);
            } else {
                mStateListener.loadingComplete(this);
            }
        }
    }

    private static synchronized void registerModules() {
        if (!sModulesRegistered) {
            new XFormsModule().registerModule();
            sModulesRegistered = true;
        }
    }

    /**
     * Fills the form's instance with the answers saved in the encrypted instance file.
     */
    private static void importData(File instanceFile, FormEntryController formEntryController) throws IOException {
        byte[] bytes = readDecrypted(instanceFile);
        FormDef formDef = formEntryController.getModel().getForm();

        TreeElement savedRoot = XFormParser.restoreDataModel(bytes, null).getRoot();
        TreeElement root = formDef.getMainInstance().getRoot();

        // The saved root must carry the form's root name and be the first instance (multiplicity
        // 0). For example, a saved root named "household" against a form root "survey" throws
        // here, and doInBackground turns the message into the error.
        if (!savedRoot.getName().equals(root.getName()) || savedRoot.getMult() != 0) {
            throw new IOException("The saved instance " + instanceFile.getName() + " does not belong to this form");
        }

        // Filled in place: a root set anew would take the instance's name (the form title) into
        // its references, which then miss the questions' own, so no constraint sees its answer.
        root.populate(savedRoot, formDef);
    }

    private static byte[] readDecrypted(File file) throws IOException {
        InputStream is = Security.getInstance().getEncryptor().getDecryptedFileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StreamUtils.copyStreams(is, bytes);
            return bytes.toByteArray();
        } finally {
            // The decrypted stream is closed even when copying fails.
            is.close();
        }
    }

    /**
     * A new instance gets its own folder under Collect.INSTANCES_PATH, named after the form file
     * and the time, e.g. ".../instances/SV0001_2024-01-31_10-15-00/SV0001_2024-01-31_10-15-00.xml";
     * its media files go beside it.
     */
    private static File createInstanceFile(File formFile) {
        // Locale.US keeps the digits and separators the same on every device locale. The time has
        // one-second precision, so two instances of one form started within the same second
        // collide.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        String name = baseName(formFile) + "_" + time;
        // The folder is made when the instance is first saved; a name already taken gets a number.
        for (int i = 1; new File(Collect.INSTANCES_PATH, name).exists(); i++) {
            name = baseName(formFile) + "_" + time + "_" + i;
        }
        return new File(new File(Collect.INSTANCES_PATH, name), name + XML_EXTENSION);
    }

    private static File getMediaFolder(File formFile) {
        // For example, a form file "forms/SV0001.xml" has its media in "forms/SV0001-media".
        return new File(formFile.getParentFile(), baseName(formFile) + MEDIA_FOLDER_SUFFIX);
    }

    private static String baseName(File file) {
        String name = file.getName();
        int extension = name.lastIndexOf('.');
        // Because the check is extension > 0, a name starting with its only dot, like ".hidden",
        // and a name with no dot are both kept whole.
        return extension > 0 ? name.substring(0, extension) : name;
    }
}
