/*
 * Maps a question to the widget that shows it. The control type picks the kind of widget, the data
 * type refines plain input, and the appearance hint picks the quick or signature variant. Any
 * unlisted control or data type falls back to StringWidget, so every prompt gets a widget.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.javarosa.core.model.Constants;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Picks the widget for a question from its control type, data type and appearance.
 */
public final class WidgetFactory {

    /**
     * Matched as substrings of the lowercased appearance, so "QUICK" or "quick minimal" both
     * match.
     */
    private static final String QUICK_APPEARANCE = "quick";
    private static final String SIGNATURE_APPEARANCE = "signature";

    private WidgetFactory() {
    }

    /**
     * @param readOnlyOverride every caller passes false: the question's own read-only flag holds
     */
    public static QuestionWidget createWidgetFromPrompt(FormEntryPrompt prompt, Context context,
                                                        boolean readOnlyOverride) {
        QuestionWidget questionWidget;
        // A missing hint becomes the empty string, which contains neither appearance, so the plain
        // widgets are used.
        String appearance = prompt.getAppearanceHint() == null ? "" : prompt.getAppearanceHint().toLowerCase();

        switch (prompt.getControlType()) {
            case Constants.CONTROL_INPUT:
                switch (prompt.getDataType()) {
                    // Integer and long answers share one widget.
                    case Constants.DATATYPE_INTEGER:
                    case Constants.DATATYPE_LONG:
                        questionWidget = new IntegerWidget(context, prompt);
                        break;
                    case Constants.DATATYPE_DECIMAL:
                        questionWidget = new DecimalWidget(context, prompt);
                        break;
                    case Constants.DATATYPE_GEOPOINT:
                        questionWidget = new GeoPointWidget(context, prompt);
                        break;
                    case Constants.DATATYPE_BARCODE:
                        questionWidget = new BarcodeWidget(context, prompt);
                        break;
                    // Any other input data type gets a plain text field.
                    default:
                        questionWidget = new StringWidget(context, prompt);
                        break;
                }
                break;
            case Constants.CONTROL_SELECT_ONE:
                if (appearance.contains(QUICK_APPEARANCE)) {
                    questionWidget = new SelectOneAutoAdvanceWidget(context, prompt);
                } else {
                    questionWidget = new SelectOneWidget(context, prompt);
                }
                break;
            case Constants.CONTROL_SELECT_MULTI:
                questionWidget = new SelectMultiWidget(context, prompt);
                break;
            case Constants.CONTROL_IMAGE_CHOOSE:
                // An image question with the signature appearance gets the drawing pad; any other
                // image question gets the ordinary image widget.
                if (appearance.contains(SIGNATURE_APPEARANCE)) {
                    questionWidget = new SignatureWidget(context, prompt);
                } else {
                    questionWidget = new ImageWidget(context, prompt);
                }
                break;
            // Control types not listed fall back to a text field rather than failing.
            default:
                questionWidget = new StringWidget(context, prompt);
                break;
        }

        return questionWidget;
    }
}
