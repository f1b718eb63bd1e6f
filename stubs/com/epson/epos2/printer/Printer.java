package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Small replacement of the vendor's ePOS2 SDK (not on Maven Central): the add* calls build ESC/POS
 * commands in a buffer, sendData writes them raw over TCP to "TCP:host" (port 9100) or
 * "TCP:host:port". Text is Windows-1250 (code page 45, set by addTextLang): Hungarian letters, €.
 */
public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int MODEL_ANK = 0;
    public static final int LANG_EN = 0;
    public static final int FONT_A = 0;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int COLOR_1 = 1;
    public static final int CUT_FEED = 1;

    // error statuses of this replacement
    private static final int ERR_PARAM = 1;
    private static final int ERR_CONNECT = 2;
    private static final int ERR_ILLEGAL = 5;

    private static final int DEFAULT_PORT = 9100;
    private static final int DEFAULT_TIMEOUT = 15000;
    private static final int TEXT_CODE_PAGE = 45;
    private static final Charset TEXT_CHARSET = Charset.forName("windows-1250");
    private static final int ESC = 0x1b;
    private static final int GS = 0x1d;

    private final ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
    private volatile ReceiveListener receiveListener;
    private Socket socket;
    private int errorStatus;

    /**
     * series and lang are ignored here. The ePOS2 SDK uses them to pick the printer model and the
     * text language.
     */
    public Printer(int series, int lang, Context context) throws Epos2Exception {
    }

    public synchronized void connect(String target, int timeout) throws Epos2Exception {
        // Only "TCP:" targets are accepted here. The SDK also connects to "BT:" and "USB:"
        // targets.
        if (target == null || !target.startsWith("TCP:")) {
            throw fail(ERR_PARAM, null);
        }
        closeSocket();
        String address = target.substring(4);
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        try {
            String host = colon < 0 ? address : address.substring(0, colon);
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
            s.connect(new InetSocketAddress(host, port), timeout == PARAM_DEFAULT ? DEFAULT_TIMEOUT : timeout);
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw fail(ERR_CONNECT, e);
        }
        socket = s;
        errorStatus = 0;
    }

    public synchronized void disconnect() throws Epos2Exception {
        closeSocket();
    }

    /**
     * Writes the command buffer (which stays as it is), then tells the listener set at this call
     * from another thread.
     */
    public synchronized void sendData(int timeout) throws Epos2Exception {
        // The timeout argument is ignored here. The SDK waits up to that long for the printer to
        // answer.
        if (socket == null) {
            throw fail(ERR_ILLEGAL, null);
        }
        try {
            OutputStream out = socket.getOutputStream();
            commandBuffer.writeTo(out);
            out.flush();
        } catch (IOException e) {
            closeSocket();
            throw fail(ERR_CONNECT, e);
        }
        final ReceiveListener listener = receiveListener;
        final PrinterStatusInfo status = getStatus();
        if (listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onPtrReceive(Printer.this, 0, status, null);
                }
            }).start();
        }
    }

    public synchronized PrinterStatusInfo getStatus() {
        int connected = socket != null ? TRUE : FALSE;
        // Here online is just a copy of connection. The SDK reports the printer's own online
        // state.
        return new PrinterStatusInfo(connected, connected, errorStatus);
    }

    public void clearCommandBuffer() {
        commandBuffer.reset();
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    public void addTextFont(int font) {
        command(ESC, 'M', font);
    }

    public void addLineSpace(int linespc) {
        command(ESC, '3', linespc);
    }

    /**
     * Every language is printed from the Windows-1250 code page here.
     */
    public void addTextLang(int lang) {
        command(ESC, 't', TEXT_CODE_PAGE);
    }

    public void addTextSize(int width, int height) {
        command(GS, '!', (width - 1) << 4 | (height - 1));
    }

    public void addTextAlign(int align) {
        command(ESC, 'a', align);
    }

    public void addHPosition(int x) {
        command(ESC, '$', x & 0xff, x >> 8);
    }

    public void addTextStyle(int reverse, int ul, int em, int color) {
        command(GS, 'B', reverse, ESC, '-', ul, ESC, 'E', em);
    }

    public void addText(String data) {
        byte[] text = data.getBytes(TEXT_CHARSET);
        commandBuffer.write(text, 0, text.length);
    }

    public void addFeedUnit(int unit) {
        command(ESC, 'J', unit);
    }

    /**
     * Feeds to the cutting position and cuts (CUT_FEED, the only type used).
     */
    public void addCut(int type) {
        command(GS, 'V', 65, 0);
    }

    /**
     * Prints the given area of the bitmap as a GS v 0 raster image, a pixel black when it is
     * opaque and darker than mid-grey; color, mode, halftone, brightness and compress are not used.
     */
    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) {
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        data.getPixels(pixels, 0, width, x, y, width, height);
        command(GS, 'v', '0', 0, rowBytes & 0xff, rowBytes >> 8, height & 0xff, height >> 8);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < rowBytes; col++) {
                int bits = 0;
                for (int bit = 0; bit < 8 && col * 8 + bit < width; bit++) {
                    int p = pixels[row * width + col * 8 + bit];
                    if (p >>> 24 >= 128 && (p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114 < 128000) {
                        bits |= 0x80 >> bit;
                    }
                }
                commandBuffer.write(bits);
            }
        }
    }

    /**
     * Prints data as a QR code (model 2, the only symbol used) of modules size dots wide, error
     * correction M; a backslash in data comes doubled. width and height do not apply to QR codes.
     */
    public void addSymbol(String data, int type, int level, int width, int height, int size) {
        byte[] symbol = data.replace("\\\\", "\\").getBytes(TEXT_CHARSET);
        command(GS, '(', 'k', 4, 0, '1', 'A', '2', 0);
        command(GS, '(', 'k', 3, 0, '1', 'C', size);
        command(GS, '(', 'k', 3, 0, '1', 'E', '1');
        command(GS, '(', 'k', (symbol.length + 3) & 0xff, (symbol.length + 3) >> 8, '1', 'P', '0');
        commandBuffer.write(symbol, 0, symbol.length);
        command(GS, '(', 'k', 3, 0, '1', 'Q', '0');
    }

    private void command(int... bytes) {
        for (int b : bytes) {
            commandBuffer.write(b);
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    private Epos2Exception fail(int status, Exception cause) {
        errorStatus = status;
        Epos2Exception e = new Epos2Exception(status);
        e.initCause(cause);
        return e;
    }
}
