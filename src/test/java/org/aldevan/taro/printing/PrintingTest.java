package org.aldevan.taro.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.application.DeviceInfo;
import org.aldevan.taro.peripherals.printers.MACH1Printer;
import org.aldevan.taro.peripherals.printers.Printer;
import org.aldevan.taro.peripherals.printers.PrinterManager;
import org.aldevan.taro.printing.async.PrintAsyncTask;
import org.aldevan.taro.printing.async.PrintSerialExecutor;
import org.aldevan.taro.printing.model.Receipt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import slickdevlabs.apps.usb2seriallib.SlickUSB2Serial;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    private static DeviceInfo device(final boolean mach1) {
        return new DeviceInfo() {
            @Override
            public boolean isBeWoMACH1() {
                return mach1;
            }
        };
    }

    /** Prints on PrintSerialExecutor and waits for the listener's result on the main looper. */
    private static Printer.PrintingStatus print(Printer printer, Receipt receipt) throws InterruptedException {
        final Object[] result = new Object[1];
        new PrintAsyncTask(printer, results -> result[0] = results[0])
                .executeOnExecutor(PrintSerialExecutor.INSTANCE, receipt);
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (Printer.PrintingStatus) result[0];
    }

    @Test
    public void mach1PrinterGetsTheReceiptFramesWithTheDeclaredFontAndAlignment() throws Exception {
        DeviceInfo.init(device(true));
        Context context = RuntimeEnvironment.getApplication();
        Printer printer = PrinterManager.getPrinter(context, DeviceInfo.get());
        assertTrue(printer instanceof MACH1Printer);
        printer.init();
        assertEquals(Printer.ConnectionStatus.ACTIVE, printer.connect());
        assertTrue(printer.isActive());

        List<byte[]> frames = SlickUSB2Serial.getAdapter().getSentFrames();
        frames.clear();
        Receipt receipt = new Receipt("1/2/24 10:00 AM", Arrays.asList("Jane", "3"),
                Collections.singletonList("Cash crop 10"));
        assertEquals(Printer.PrintingStatus.OK, print(printer, receipt));
        printer.disconnect();

        assertEquals(1, frames.size());
        byte[] frame = frames.get(0);
        String text = receipt.toString() + "\n\n\n\n\n\n\n\n\n\n";
        // last (only) frame of a print packet for the printer
        assertArrayEquals(new byte[]{(byte) 0xAD, (byte) 0xDE, 0x01, 0x03},
                Arrays.copyOfRange(frame, 0, 4));
        assertEquals(text.length() + 8, (frame[4] & 0xFF) | ((frame[5] & 0xFF) << 8));
        // parameters: font size, language, black marking, bold, alignment, line spacing, underline
        assertEquals(MACH1Printer.PRINTER_FONTSIZE_NORMAL, frame[6]);
        assertEquals(MACH1Printer.PRINTER_LANGUAGE_ENGLISH, frame[7]);
        assertEquals(0, frame[8]);
        assertEquals(0, frame[9]);
        assertEquals(MACH1Printer.PRINTER_ALIGN_RIGHT, frame[10]);
        assertEquals(MACH1Printer.PRINTER_LINESPACING_NORMAL, frame[11]);
        assertEquals(0, frame[12]);
        String sent = new String(frame, 14, text.length(), "ISO-8859-1");
        assertEquals(text.replace('\n', '~'), sent);
    }

    @Test
    public void onAnotherDevicePrintingReportsTheInactivePrinter() throws Exception {
        DeviceInfo.init(device(false));
        Printer printer = PrinterManager.getPrinter(RuntimeEnvironment.getApplication(), DeviceInfo.get());
        assertTrue(printer instanceof PrinterManager.PrinterStub);
        printer.init();
        assertEquals(Printer.ConnectionStatus.FAILED, printer.connect());
        assertFalse(printer.isActive());

        Receipt receipt = new Receipt("now", Collections.singletonList("Jane"),
                Collections.<String>emptyList());
        assertEquals(Printer.PrintingStatus.FAILED, print(printer, receipt));
    }
}
