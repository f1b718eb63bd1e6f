package com.solnebex;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.solnebex.activities.tablet.OrderTakerActivity;
import com.solnebex.activities.tablet.PaymentActivity;
import com.solnebex.activities.tablet.SettingsActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.db.SolneBexDBHelper;
import com.solnebex.entity.KeypadButton;
import com.solnebex.util.SessionManager;
import com.zenvavia.printer.Sam4sBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import printer.PrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrintTest {
    private static final int EPSON = PrinterStandIn.EPSON_PORT;
    private static final int SAM4S = PrinterStandIn.SAM4S_PORT;
    private PrinterStandIn printer;

    @Before
    public void startPrinter() throws Exception {
        printer = new PrinterStandIn(new File("target/printed"));
        printer.start();
    }

    @After
    public void stopPrinter() throws Exception {
        Tablet.leaveMaps();
        printer.stop();
    }

    @Test
    public void epsonPrintsKitchenTicketsAndTheBill() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("print-epson"), "2222").get();
        OrderTakerActivity ot = order(map, 5, 1, 1, 2, -2, 6);
        ot.findViewById(R.id.button_header_save).performClick();
        map = Tablet.next(ot, TableMapActivity.class).get();

        String bar = job(EPSON, "T5\\n.*Espresso\\s+2\\n.*Cappuccino\\s+1").text();
        assertTrue(bar, !bar.contains("Goulash"));
        Tablet.waitFor(() -> jobs(EPSON, "T5\\n.*Goulash soup\\s+1").size() == 2); // the kitchen prints 2 copies
        Tablet.waitFor(() -> "Y".equals(printed("order_items")));

        PaymentActivity pay = pay(order(map, 5));
        key(pay, KeypadButton.PRINT);
        key(pay, KeypadButton.ENTER);
        Tablet.waitFor(() -> jobs(EPSON, "Espresso\\s+490\\s+2\\s+980 Ft.*Fizetendő:\\s+4 160 Ft").size() == 2);
        Tablet.waitFor(() -> "Y".equals(printed("bills")));
    }

    @Test
    public void sam4sSendsWholeJobsToTheJobsPrinter() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("print-sam4s"), "2222").get();
        App.getSession().addSimpleValue(SessionManager.PRINTER_TYPE, R.id.radio_printer_type_sam4s);
        OrderTakerActivity ot = order(map, 6, -3, 9, 9, 10);
        ot.findViewById(R.id.button_header_save).performClick();
        map = Tablet.next(ot, TableMapActivity.class).get();

        job(SAM4S, "Pancake\\s+2\\n.*Apple strudel\\s+1");
        Tablet.waitFor(() -> "Y".equals(printed("order_items")));

        key(pay(order(map, 6)), KeypadButton.ENTER);
        PrinterStandIn.Job bill = job(SAM4S, "ÁFA\\s+5%\\s+3 770 Ft.*Fizetendő:\\s+3 770 Ft.*Thank you for your visit");
        assertTrue(bill.data.length > 512);
        assertTrue(new String(bill.data, "windows-1250").endsWith("\u001dV\u0000\u0000")); // the cut
        Tablet.waitFor(() -> "Y".equals(printed("bills")));
    }

    @Test
    public void billQrCodeIsPrintedAndShown() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("print-qr"), "2222").get();
        App.getSession().addSimpleValue(SessionManager.PRINT_QR_CODE_ENABLED, true);
        App.getSession().addSimpleValue(SessionManager.DISPLAY_QR_CODE_IMAGE, true);
        key(pay(order(map, 3, 3)), KeypadButton.ENTER);

        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.imageview);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String shown = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(shown, shown.startsWith("PTG|1\\1|Mineral water 0.5 l|"));
        PrinterStandIn.Job bill = job(EPSON, "Fizetendő:\\s+450 Ft");
        assertTrue(new String(bill.data, "windows-1250").contains("1P0" + shown + "\u001d(k"));
    }

    @Test
    public void sam4sSymbolLengthCountsTheBytesOfItsData() throws Exception {
        Sam4sBuilder builder = new Sam4sBuilder("GIANT-100", 0);
        int header = builder.getDataOutputStreamEx().size() + 1; // after the symbol's leading 0
        builder.addSymbol("Fizetendő", Sam4sBuilder.SYMBOL_QRCODE_MODEL, 0, 0, 0, 5);
        byte[] data = builder.getDataOutputStreamEx().toByteArray();
        assertEquals("Fizetendő".getBytes().length + 3, (data[header + 3] & 0xff) + (data[header + 4] & 0xff) * 256);
    }

    @Test
    public void unreachablePrinterLeavesErrorsThatSettingsReprints() throws Exception {
        printer.stop();
        TableMapActivity map = Tablet.tableMap(Tablet.install("print-reprint"), "2222").get();
        OrderTakerActivity ot = order(map, 4, 4);
        ot.findViewById(R.id.button_header_save).performClick();
        map = Tablet.next(ot, TableMapActivity.class).get();
        Tablet.waitFor(() -> "E".equals(printed("order_items")));
        Tablet.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null // the table map's unreachable printers
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("\nBar"));
        PaymentActivity pay = pay(order(map, 4));
        key(pay, KeypadButton.ENTER);
        Tablet.waitFor(() -> "E".equals(printed("bills")));

        map = Tablet.next(pay, TableMapActivity.class).get();
        map.findViewById(R.id.button_menu).performClick();
        SettingsActivity settings = Tablet.next(map, SettingsActivity.class).get();
        settings.findViewById(R.id.button_printers_settings).performClick();
        settings.findViewById(R.id.button_reprint_orders).performClick();
        reprintFirst(settings);
        Tablet.waitFor(() -> settings.getString(R.string.reprint_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("E", printed("order_items"));

        printer.start();
        reprintFirst(settings);
        job(EPSON, "Cola 0.33 l\\s+1");
        Tablet.waitFor(() -> "Y".equals(printed("order_items")));
        settings.findViewById(R.id.button_reprint_bills).performClick();
        reprintFirst(settings);
        job(EPSON, "Fizetendő:\\s+590 Ft");
        Tablet.waitFor(() -> "Y".equals(printed("bills")));
    }

    private static void reprintFirst(SettingsActivity settings) throws InterruptedException {
        RecyclerView list = settings.findViewById(R.id.reprint_list_view);
        Tablet.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }

    /** Opens the desk and taps the items by id; -n first shows category n. */
    private static OrderTakerActivity order(TableMapActivity map, int desk, int... items) throws Exception {
        map.getWindow().getDecorView().findViewWithTag("desk@" + desk).performClick();
        OrderTakerActivity ot = Tablet.next(map, OrderTakerActivity.class).get();
        View root = ot.getWindow().getDecorView();
        GridView carte = ot.findViewById(R.id.carte);
        // Loaders run in parallel and the last one sets the carte: a category tap waits for the carte before it.
        Tablet.waitFor(() -> carte.getAdapter() != null);
        for (int item : items) {
            String tag = item < 0 ? "categoryButton@" + -item : "itemText@" + item + "x";
            Tablet.waitFor(() -> Tablet.find(root, v -> v.hasOnClickListeners() && String.valueOf(v.getTag()).startsWith(tag)) != null);
            ListAdapter shown = carte.getAdapter();
            Tablet.find(root, v -> v.hasOnClickListeners() && String.valueOf(v.getTag()).startsWith(tag)).performClick();
            if (item < 0) {
                Tablet.waitFor(() -> carte.getAdapter() != shown);
            }
        }
        return ot;
    }

    private static PaymentActivity pay(OrderTakerActivity ot) {
        ot.findViewById(R.id.button_pay).performClick();
        return Tablet.next(ot, PaymentActivity.class).get();
    }

    private static void key(PaymentActivity p, KeypadButton key) {
        p.findViewById(R.id.mKeypadGrid).findViewWithTag(key).performClick();
    }

    /** Waits for a job on the port whose text matches the regex. */
    private PrinterStandIn.Job job(int port, String regex) throws InterruptedException {
        Tablet.waitFor(() -> !jobs(port, regex).isEmpty());
        return jobs(port, regex).get(0);
    }

    private List<PrinterStandIn.Job> jobs(int port, String regex) {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        List<PrinterStandIn.Job> found = new ArrayList<>();
        for (PrinterStandIn.Job job : printer.jobs()) {
            if (job.port == port && p.matcher(job.text()).find()) {
                found.add(job);
            }
        }
        return found;
    }

    /** The printed states of this tablet's rows of the table (the install's placeholder has none). */
    private static String printed(String table) {
        return DatabaseUtils.stringForQuery(SolneBexDBHelper.getInstance(App.getContext()).getReadableDatabase(),
                "SELECT group_concat(DISTINCT printed) FROM " + table + " WHERE device_id = ?", new String[]{App.getDeviceId_2()});
    }
}
