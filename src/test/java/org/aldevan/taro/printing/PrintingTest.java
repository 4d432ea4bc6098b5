/*
 * Tests receipt printing end to end under Robolectric. receiptScreen stubs DeviceInfo as a MACH1
 * device or not and gets the printer from PrinterManager. It connects the printer, builds the
 * receipt view through ReceiptViewHelper and waits for the receipt text to appear. Tests then
 * click printButton and check the latest toast and the frames recorded by the SlickUSB2Serial
 * adapter's getSentFrames list. A test must clear that list before clicking.
 */
package org.aldevan.taro.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.application.DeviceInfo;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.SurveyVersionMetadata;
import org.aldevan.taro.peripherals.printers.MACH1Printer;
import org.aldevan.taro.peripherals.printers.Printer;
import org.aldevan.taro.peripherals.printers.PrinterManager;
import org.aldevan.taro.printing.helpers.ReceiptViewHelper;
import org.aldevan.taro.scoring.ScoredForm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import slickdevlabs.apps.usb2seriallib.SlickUSB2Serial;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * The printer that receiptScreen connected, kept so that a test can disconnect it.
     */
    private Printer mPrinter;

    /** On the given device: the receipt screen for a form answered with the name, once it shows. */
    private View receiptScreen(final boolean mach1, String farmerName) throws Exception {
        // The stubbed device type decides which printer PrinterManager returns below.
        DeviceInfo.init(new DeviceInfo() {
            @Override
            public boolean isBeWoMACH1() {
                return mach1;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity's content holds views with the footer button ids, so code that looks these
        // ids up in the activity finds a view.
        LinearLayout footer = new LinearLayout(activity);
        for (int id : new int[]{R.id.footerPreviousButton, R.id.footerNextButton}) {
            View button = new View(activity);
            button.setId(id);
            footer.addView(button);
        }
        activity.setContentView(footer);
        mPrinter = PrinterManager.getPrinter(activity.getApplicationContext(), DeviceInfo.get());
        mPrinter.init();
        mPrinter.connect();

        SurveyVersionMetadata metadata = new SurveyVersionMetadata("SV0001", Collections.singletonList(
                new QuestionMetadata("QU0001", 0, 0, "farmer_name", true, null, null)));
        View view = ReceiptViewHelper.create(activity,
                ScoredForm.answered(Collections.singletonMap("farmer_name", farmerName)), metadata, null,
                System.currentTimeMillis(), mPrinter);
        TextView receipt = (TextView) view.findViewById(R.id.receipt);
        // The receipt text is filled in asynchronously, so the screen is returned only once that
        // text is non-empty.
        await(() -> receipt.getText().length() > 0);
        return view;
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, idling the main looper each round so posted work
     * runs; the final assert fails the test if the condition is still unmet after about 10
     * seconds.
     */
    private static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.met());
    }

    private static String toast(int resId) {
        return org.aldevan.taro.application.Taro.getInstance().getString(resId);
    }

    @Test
    public void onAMach1DeviceThePrinterGetsTheReceiptFramesWithTheDeclaredFontAndAlignment() throws Exception {
        View view = receiptScreen(true, "Jane");
        List<byte[]> frames = SlickUSB2Serial.getAdapter().getSentFrames();
        // Clearing drops any frames sent while connecting, so only the print frames remain.
        frames.clear();

        view.findViewById(R.id.printButton).performClick();
        await(() -> toast(R.string.printing_succeed_toast).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, frames.size());
        byte[] frame = frames.get(0);
        // The printed text is the receipt text followed by ten line feeds.
        String text = ((TextView) view.findViewById(R.id.receipt)).getText() + "\n\n\n\n\n\n\n\n\n\n";
        assertTrue(text.startsWith("Jane\n"));
        // last (only) frame of a print packet for the printer, then the text length + 8
        assertArrayEquals(new byte[]{(byte) 0xAD, (byte) 0xDE, 0x01, 0x03},
                Arrays.copyOfRange(frame, 0, 4));
        // The length is stored low byte first in bytes 4 and 5: a text of 30 chars gives 38, sent
        // as 38 and then 0.
        assertEquals(text.length() + 8, (frame[4] & 0xFF) | ((frame[5] & 0xFF) << 8));
        // parameters: font size, language, black marking, bold, alignment, line spacing, underline
        assertArrayEquals(new byte[]{MACH1Printer.PRINTER_FONTSIZE_NORMAL,
                        MACH1Printer.PRINTER_LANGUAGE_ENGLISH, 0, 0, MACH1Printer.PRINTER_ALIGN_RIGHT,
                        MACH1Printer.PRINTER_LINESPACING_NORMAL, 0},
                Arrays.copyOfRange(frame, 6, 13));
        // The text starts at offset 14, and every line feed is sent as '~'; decoding as ISO-8859-1
        // keeps one char per byte.
        assertEquals(text.replace('\n', '~'), new String(frame, 14, text.length(), "ISO-8859-1"));
    }

    @Test
    public void aReceiptLongerThanAFrameGoesOutWholeInTwoFrames() throws Exception {
        // with its time stamp and line feeds the text is 4090 to 4096 bytes; a frame carries 4088
        char[] name = new char[4066];
        Arrays.fill(name, 'x');
        View view = receiptScreen(true, new String(name));
        List<byte[]> frames = SlickUSB2Serial.getAdapter().getSentFrames();
        frames.clear();

        view.findViewById(R.id.printButton).performClick();
        await(() -> toast(R.string.printing_succeed_toast).equals(ShadowToast.getTextOfLatestToast()));

        String text = ((TextView) view.findViewById(R.id.receipt)).getText() + "\n\n\n\n\n\n\n\n\n\n";
        // The text exceeds the 4088 bytes one frame carries, so it is split into two frames.
        assertEquals(2, frames.size());
        // The first frame's header differs from the last-frame header that the second frame
        // carries.
        assertArrayEquals(new byte[]{(byte) 0xED, (byte) 0xFE}, Arrays.copyOfRange(frames.get(0), 0, 2));
        assertArrayEquals(new byte[]{(byte) 0xAD, (byte) 0xDE}, Arrays.copyOfRange(frames.get(1), 0, 2));
        // The first frame carries exactly 4088 text bytes and the second carries the rest; joined,
        // they match the whole text.
        assertEquals(text.replace('\n', '~'), new String(frames.get(0), 14, 4088, "ISO-8859-1")
                + new String(frames.get(1), 14, text.length() - 4088, "ISO-8859-1"));
    }

    @Test
    public void onAMach1DeviceADisconnectedPrinterIsReportedInactiveAndGetsNothing() throws Exception {
        View view = receiptScreen(true, "Jane");
        List<byte[]> frames = SlickUSB2Serial.getAdapter().getSentFrames();
        frames.clear();
        // Disconnecting after setup means the click that follows must send nothing.
        mPrinter.disconnect();

        view.findViewById(R.id.printButton).performClick();
        // A single idle runs the click's work; no wait is needed because nothing is printed.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(toast(R.string.printer_not_active_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(mPrinter.isActive());
        assertTrue(frames.isEmpty());
    }

    @Test
    public void aMach1PrinterConnectsOnlyWhenItsAdapterOrTheRetryConnects() throws Exception {
        // A printer built directly rather than through PrinterManager, so its connect result can
        // be checked on its own.
        Printer printer = new MACH1Printer(RuntimeEnvironment.getApplication());
        printer.init();

        // the adapter fails with error 4, and so does the retry as a Prolific adapter
        SlickUSB2Serial.failNextConnections(4, 1);
        // Two failed connections in a row, the adapter's and the retry's, leave the printer FAILED
        // and inactive.
        assertEquals(Printer.ConnectionStatus.FAILED, printer.connect());
        assertFalse(printer.isActive());

        // Only one failure is queued, so the retry succeeds and the printer becomes ACTIVE.
        SlickUSB2Serial.failNextConnections(4);
        assertEquals(Printer.ConnectionStatus.ACTIVE, printer.connect());
        assertTrue(printer.isActive());
    }

    @Test
    public void onAnotherDevicePrintingReportsTheInactivePrinter() throws Exception {
        View view = receiptScreen(false, "Jane");
        List<byte[]> frames = SlickUSB2Serial.getAdapter().getSentFrames();
        frames.clear();

        view.findViewById(R.id.printButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(toast(R.string.printer_not_active_toast), ShadowToast.getTextOfLatestToast());
        // On a device that is not MACH1, the print button stays enabled after the refusal.
        assertTrue(view.findViewById(R.id.printButton).isEnabled());
        // The printer PrinterManager gives for this device is not active, which is why nothing was
        // sent.
        assertFalse(PrinterManager.getPrinter(view.getContext(), DeviceInfo.get()).isActive());
        assertTrue(frames.isEmpty());
    }
}
