/*
 * Walks a loaded form from its start to its end, including not-relevant indices, and passes each
 * event to every handler in list order. The index is saved before each handler call and restored
 * after it, so a handler may move the controller without disturbing the walk or the next handler.
 * An exception from a handler is logged and does not stop the pass. When the walk ends the
 * controller is returned to the index it held before run.
 */
package org.aldevan.taro.forms.logic;

import java.util.List;

import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.customization.forms.logic.PostFormLoaderIteratorInterface;
import org.raltalor.collect.android.logic.FormController;

public class PostFormLoaderIterator implements PostFormLoaderIteratorInterface {

    private static final String TAG = PostFormLoaderIterator.class.getSimpleName();

    private final Logger mLogger;
    private final List<FormIndexHandler> mHandlers;

    public PostFormLoaderIterator(List<FormIndexHandler> handlers) {
        this(handlers, TaroLoggerManager.getLogger());
    }

    public PostFormLoaderIterator(List<FormIndexHandler> handlers, Logger logger) {
        mHandlers = handlers;
        mLogger = logger;
    }

    @Override
    public void run(FormController formController) {
        final FormIndex startingFormIndex = formController.getFormIndex();
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

        int event;
        while ((event = formController.stepToNextEventIncludeNotRelevantIndices()) != FormEntryController.EVENT_END_OF_FORM) {
            for (FormIndexHandler handler : mHandlers) {
                // Taken inside the handler loop so each handler starts from the same index the
                // walk reached.
                final FormIndex currentFormIndex = formController.getFormIndex();

                try {
                    handler.handle(event, formController);
                } catch (final Exception e) {
                    mLogger.logException(TAG, e);
                } finally {
                    // Runs even when the handler threw, so the walk always resumes from the saved
                    // index.
                    formController.jumpToIndex(currentFormIndex);
                }
            }
        }

        formController.jumpToIndex(startingFormIndex);
    }

    public interface FormIndexHandler {
        void handle(int currentEvent, FormController formController);
    }
}
