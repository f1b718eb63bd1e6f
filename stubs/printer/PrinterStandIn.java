package printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the receipt printers (a device): takes raw ESC/POS jobs on 127.0.0.1, port 9100
 * (Epson path) and 6001 (Sam4s path), keeps each job's bytes in a file and prints its text.
 */
public class PrinterStandIn {
    public static final int EPSON_PORT = 9100;
    public static final int SAM4S_PORT = 6001;

    private static final Charset TEXT_CHARSET = Charset.forName("windows-1250");

    /** One received job: the port it came in on and its bytes. */
    public static class Job {
        public final int port;
        public final byte[] data;

        Job(int port, byte[] data) {
            this.port = port;
            this.data = data;
        }

        public String text() {
            return PrinterStandIn.text(data);
        }
    }

    private final File dir;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Job> jobs = new ArrayList<>();

    public PrinterStandIn(File dir) {
        this.dir = dir;
    }

    public void start() throws IOException {
        dir.mkdirs();
        for (int port : new int[]{EPSON_PORT, SAM4S_PORT}) {
            final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            servers.add(server);
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        new Thread(() -> receive(server.getLocalPort(), client)).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }, "printer-" + port);
            accept.setDaemon(true);
            accept.start();
        }
    }

    public void stop() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        servers.clear();
    }

    /** The jobs received so far, in order of their end. */
    public List<Job> jobs() {
        synchronized (jobs) {
            return new ArrayList<>(jobs);
        }
    }

    /** Waits until at least count jobs have arrived and returns them. */
    public List<Job> waitForJobs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (jobs) {
            while (jobs.size() < count && System.currentTimeMillis() < end) {
                jobs.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(jobs);
        }
    }

    private void receive(int port, Socket client) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket s = client; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                job.write(buffer, 0, n);
            }
        } catch (IOException e) {
            System.out.println("printer " + port + ": " + e);
        }
        if (job.size() == 0) {
            return;
        }
        synchronized (jobs) {
            jobs.add(new Job(port, job.toByteArray()));
            File file = new File(dir, String.format("job-%03d-%d.bin", jobs.size(), port));
            try (OutputStream out = new FileOutputStream(file)) {
                job.writeTo(out);
            } catch (IOException e) {
                System.out.println("printer " + port + ": " + e);
            }
            System.out.println("---- printer " + port + ": " + job.size() + " bytes, " + file + "\n" + text(job.toByteArray()) + "\n----");
            jobs.notifyAll();
        }
    }

    /**
     * The printable text of an ESC/POS job: commands and their parameters and image or symbol
     * data are skipped, other control bytes but the line feed dropped, the rest Windows-1250.
     */
    public static String text(byte[] b) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xff;
            if (c == 0x1b && i + 1 < b.length) {
                i += 2 + escArgs(b[i + 1] & 0xff);
            } else if (c == 0x1d && i + 1 < b.length) {
                i += 2 + gsArgs(b, i);
            } else if (c == 0x1c) {
                i += 4; // FS p n m: stored logo
            } else {
                if (c == '\n' || c >= 0x20) {
                    text.write(c);
                }
                i++;
            }
        }
        return new String(text.toByteArray(), TEXT_CHARSET);
    }

    private static int escArgs(int cmd) {
        switch (cmd) {
            case '@': case 'L': case 'S': case 0x0c: case '2':
                return 0;
            case '$': case '\\':
                return 2;
            case 'p':
                return 3;
            case 'W':
                return 8;
            default:
                return 1;
        }
    }

    private static int gsArgs(byte[] b, int i) {
        int cmd = b[i + 1] & 0xff;
        switch (cmd) {
            case 'V': // cut: GS V m, or GS V m n for m 65/66
                return (u(b, i + 2) == 65 || u(b, i + 2) == 66) ? 2 : 1;
            case 'v': // raster image: GS v 0 m xL xH yL yH data
                return 6 + (u(b, i + 4) + 256 * u(b, i + 5)) * (u(b, i + 6) + 256 * u(b, i + 7));
            case '*': // downloaded bit image: GS * x y data
                return 2 + u(b, i + 2) * u(b, i + 3) * 8;
            case '(': // GS ( fn pL pH data
                return 3 + u(b, i + 3) + 256 * u(b, i + 4);
            case 'k': // barcode: GS k m data NUL, or GS k m n data for m >= 65
                if (u(b, i + 2) >= 65) {
                    return 2 + u(b, i + 3);
                }
                int end = i + 3;
                while (end < b.length && b[end] != 0) {
                    end++;
                }
                return end - i - 1;
            default:
                return 1;
        }
    }

    private static int u(byte[] b, int i) {
        return i < b.length ? b[i] & 0xff : 0;
    }

    /** Starts the stand-in until the process ends: {@code java -cp target/classes printer.PrinterStandIn [dir]}. */
    public static void main(String[] args) throws IOException, InterruptedException {
        PrinterStandIn printer = new PrinterStandIn(new File(args.length > 0 ? args[0] : "target/printed"));
        printer.start();
        System.out.println("printer stand-in on 127.0.0.1:" + EPSON_PORT + " (Epson) and :" + SAM4S_PORT + " (Sam4s), jobs in " + printer.dir);
        Thread.currentThread().join();
    }
}
