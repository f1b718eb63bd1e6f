package com.ralvelor.nfclib.utils;

import android.os.Environment;
import android.util.Log;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class for logging information.
 */
public final class NxpLogUtils implements ILogger {

    public static final String LOG_SEPARATOR_FIRST = "*+*";
    public static final String LOG_SEPARATOR_SECOND = "*-*";
    private static char[] charTable;
    private static long cryptoKey;

    private static File logFile;
    private static File storageDir = null;

    /**
     * The log data stored into the Array List.
     */
    private static ArrayList<String> logEntries = new ArrayList<String>();

    private static String logFilePath = null;

    private static String logDirPath = null;

    private static boolean debugEnabled = false;
    private static boolean infoEnabled = true;
    private static boolean warningEnabled = true;
    private static boolean errorEnabled = true;
	static {
		initScramble();
		enableLog();
	}
    /**
     * Returns the log file path.
     */
    public static String getLogFilePath() {
        if (logFilePath == null) {
            return logDirPath;
        }
        return logFilePath;
    }

    /**
     * Sets the log file path.
     */
    public static void setLogFilePath(String logFilePath) {

        NxpLogUtils.logFilePath = logFilePath;
        if(!(logFilePath.lastIndexOf(unscrambleString('\uf338',0, 1).intern()) == -1)){
        	if(NxpLogUtils.logFilePath.lastIndexOf(unscrambleString('\uf338',0, 1).intern()) == NxpLogUtils.logFilePath.length()-1) {
		         NxpLogUtils.logFilePath = NxpLogUtils.logFilePath.substring(0, NxpLogUtils.logFilePath.length()-1);
      }
      } else if (NxpLogUtils.logFilePath.lastIndexOf(unscrambleString('\0',1, 1).intern()) != -1) {
        	if(NxpLogUtils.logFilePath.lastIndexOf(unscrambleString('\0',1, 1).intern()) == NxpLogUtils.logFilePath.length()-1) {
		         NxpLogUtils.logFilePath = NxpLogUtils.logFilePath.substring(0, NxpLogUtils.logFilePath.length()-1);
      }
      }
    }

    /**
     * Disables the info level.
     */
    public static void disableLog() {
        infoEnabled = false;
    }

    /**
     * Enables the info level.
     */
    public static void enableLog() {
        infoEnabled = true;
    }

    private static String currentTimestamp() {
       SimpleDateFormat sdfDate = new SimpleDateFormat(unscrambleString('\0',2, 23).intern(), Locale.US);
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static void dumpLogsToTextFile() {
        try {
            File dir;
            String fileName = unscrambleString('\u7ed5',25, 11).intern();

            if (logFilePath != null) {
                dir = new File(logFilePath);
                logFile = new File(logFilePath + File.separator + fileName);

            } else {

                if (storageDir == null) {
                    storageDir = Environment.getExternalStorageDirectory();
                }
                dir = new File(storageDir.getPath() + File.separator + unscrambleString('\0',36, 10).intern());
                logFile = new File(dir, fileName);
                logDirPath = dir.getAbsolutePath();
            }

            if (!dir.exists()) {
                dir.mkdir();
            }

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                }
            }

            Process process = Runtime.getRuntime().exec(unscrambleString('\u45b7',46, 9).intern());
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
            }

            OutputStream outputStream = new FileOutputStream(logFile);
            try {
                outputStream.write(log.toString().getBytes());
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void save() {
        File dir;
        String fileName = unscrambleString('\u54ec',55, 12).intern();

        if (logFilePath != null) {
            dir = new File(logFilePath);
            logFile = new File(logFilePath + File.separator + fileName);
        } else {
            if (storageDir == null) {
                storageDir = Environment.getExternalStorageDirectory();
            }
            dir = new File(storageDir.getPath() + File.separator + unscrambleString('\0',36, 10).intern());
            logFile = new File(dir, fileName);
            logDirPath = dir.getAbsolutePath();
        }


        if (!dir.exists()) {
            dir.mkdir();
        }
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
            }
        }
        try {
            writeLogXml();
        } catch (Exception e) {
        }
    }

    private static void writeLogXml() {
        Document doc;
        Element docEle, logRow;
        try {


            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = db.newDocument();

            //build root element
             docEle = doc.createElement(unscrambleString('\0',67, 4).intern());
            doc.appendChild(docEle);

            // each entry takes three list slots: timestamp, tag, message
            for (int i = 0; i < logEntries.size() - 2; i += 3) {

                logRow = doc.createElement(unscrambleString('\ua792',71, 9).intern());
                docEle.appendChild(logRow);

                Element timeStamp = doc.createElement(unscrambleString('\0',80, 9).intern());
                timeStamp.appendChild(doc.createTextNode(String.valueOf(logEntries.get(i))));
                logRow.appendChild(timeStamp);

                Element level = doc.createElement(unscrambleString('\0',89, 9).intern());
                level.appendChild(doc.createTextNode(String.valueOf(logEntries.get(i + 1))));
                logRow.appendChild(level);

                Element message = doc.createElement(unscrambleString('\u9339',98, 8).intern());
                message.appendChild(doc.createTextNode(String.valueOf(logEntries.get(i + 2))));
                logRow.appendChild(message);
            }


            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer;

            transformer = tf.newTransformer();
            transformer.setOutputProperty(unscrambleString('\0',106, 8).intern(), unscrambleString('\u9aca',114, 10).intern());
            transformer.setOutputProperty(unscrambleString('\0',124, 41).intern(), unscrambleString('\u871e',165, 1).intern());
            transformer.setOutputProperty(unscrambleString('\ub4a0',166, 6).intern(), unscrambleString('\0',172, 3).intern());
            DOMSource source = new DOMSource(doc);

            try (FileWriter fw = new FileWriter(logFile)) {
                StreamResult result = new StreamResult(fw);
                transformer.transform(source, result);
            } catch (IOException e) {
            }
        } catch (TransformerException tfe) {
        } catch (ParserConfigurationException e) {
        }
    }

    public static ArrayList<String> getLogDump() {

        ArrayList<String> dump = new ArrayList<String>();

        unscrambleString('\ua792',71, 9).intern();
        unscrambleString('\0',80, 9).intern();
        unscrambleString('\0',89, 9).intern();
        unscrambleString('\u9339',98, 8).intern();


        StringBuffer sb = new StringBuffer();

        File dir;


        // the folder save() wrote to; none before a save without a set path
        if (getLogFilePath() == null) {
            return dump;
        }
        dir = new File(getLogFilePath());

        try {
            File logFile = new File(dir, unscrambleString('\u54ec',55, 12).intern());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document document = dBuilder.parse(logFile);

            document.getDocumentElement().normalize();
            NodeList logRows = document.getElementsByTagName(unscrambleString('\ua792',71, 9).intern());

            for (int i = 0; i < logRows.getLength(); i++) {
                Element row = (Element) logRows.item(i);

                String timestamp = ((Element) row.getElementsByTagName(unscrambleString('\0',80, 9).intern()).item(0)).getChildNodes()
                        .item(0).getNodeValue();

                sb.append(timestamp+unscrambleString('\u0093',175, 3).intern());
                String loglevel = ((Element) row.getElementsByTagName(unscrambleString('\0',89, 9).intern()).item(0)).getChildNodes()
                        .item(0).getNodeValue();

                sb.append(loglevel+unscrambleString('\u6362',178, 3).intern());
                String message = ((Element) row.getElementsByTagName(unscrambleString('\u9339',98, 8).intern()).item(0)).getChildNodes()
                        .item(0).getNodeValue();

                sb.append(message);
                dump.add(sb+System.getProperty(unscrambleString('\ufee5',181, 14).intern()));
                sb.delete(0, sb.length());
            }
        } catch (SAXException | ParserConfigurationException | IllegalArgumentException | IOException e) {
        }
        return dump;
    }

    /**
     * Send a {@link android.util.Log.#DEBUG} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * Send a {@link android.util.Log.#DEBUG} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception. This exception will be logged.
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Send an {@link android.util.Log.#INFO} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        if (infoEnabled) {
            Log.i(tag, msg);
            logEntries.add(currentTimestamp());
            logEntries.add(tag);
            logEntries.add(msg);
		}
        else {
           Log.i(tag, msg);
        }
    }

    /**
     * Send an {@link android.util.Log.#INFO} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception. This exception will be logged.
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (!infoEnabled) {
            Log.i(tag, msg, tr);
            return;
        }
        Log.i(tag, msg, tr);
        logEntries.add(currentTimestamp());
        logEntries.add(tag);
        logEntries.add(msg);
    }

    /**
     * Send a {@link android.util.Log.#ERROR} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        logEntries.add(currentTimestamp());
        logEntries.add(tag);
        logEntries.add(msg);
    }

    /**
     * Send a {@link android.util.Log.#ERROR} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception. This exception will be logged.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        logEntries.add(currentTimestamp());
        logEntries.add(tag);
        logEntries.add(msg);
    }

    /**
     * Send a {@link android.util.Log.#VERBOSE} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        if (!infoEnabled) {
            Log.v(tag, msg);
		} else {
            Log.v(tag, msg);
            logEntries.add(currentTimestamp());
            logEntries.add(tag);
            logEntries.add(msg);
        }
    }

    /**
     * Send a {@link android.util.Log.#VERBOSE} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception. This exception will be logged.
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (!infoEnabled) {
            Log.v(tag, msg, tr);
        } else {
            Log.v(tag, msg, tr);
            logEntries.add(currentTimestamp());
            logEntries.add(tag);
            logEntries.add(msg);
        }
    }

    /**
     * Send a {@link android.util.Log.#WARN} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (infoEnabled) {
            Log.w(tag, msg);
            logEntries.add(currentTimestamp());
            logEntries.add(tag);
            logEntries.add(msg);
        }
        else {
            Log.w(tag, msg);
        }
    }

    /**
     * Send a {@link android.util.Log.#WARN} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param tr  An exception to log
     */
    public static void w(String tag, Throwable tr) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, tr);
        }
    }

    /**
     * Send a {@link android.util.Log.#WARN} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static void w(String tag, String msg, Throwable tr) {
        if(infoEnabled) {
            Log.w(tag, msg, tr);
            logEntries.add(currentTimestamp());
            logEntries.add(tag);
            logEntries.add(msg);
        }
        else {
            Log.w(tag, msg, tr);
        }
    }

    /**
     * Send a {@link android.util.Log.#ASSERT} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void wtf(String tag, String msg) {
        if(!infoEnabled) {
            Log.wtf(tag, msg);
		}
        else {
            Log.wtf(tag, msg);
            logEntries.add(currentTimestamp());
            logEntries.add(tag);
            logEntries.add(msg);
        }
    }

    /**
     * Send a {@link android.util.Log.#ASSERT} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param tr  An exception to log
     */
    public static void wtf(String tag, Throwable tr) {
        Log.wtf(tag, tr);
    }

    /**
     * Send a {@link android.util.Log.#ASSERT} log message and log the exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static void wtf(String tag, String msg, Throwable tr) {
        if (!infoEnabled) {
            Log.wtf(tag, msg, tr);
		}
        else {
            Log.wtf(tag, msg, tr);
            logEntries.add(currentTimestamp());
            logEntries.add(tag);
            logEntries.add(msg);
        }
    }

    @Override
    public final void enableLogging(LogLevel logLevel) {
		switch (logLevel) {
		case DEBUG:
			debugEnabled = true;
		return;
		case INFO:
			infoEnabled = true;
		break;
		case WARNING:
			warningEnabled = true;
		return;
		case ERROR:
			errorEnabled = true;
		return;
		default:
		return;
		}

	}

    @Override
    public final void disableLogging(LogLevel logLevel) {
		switch (logLevel) {
		case DEBUG:
			debugEnabled = false;
		return;
		case INFO:
		infoEnabled = false;
		return;
		case WARNING:
			warningEnabled = false;
		return;
		case ERROR:
			errorEnabled = false;
		return;
		default:
		return;
		}


    }


    @Override
    public final boolean isLoggingEnabled(LogLevel logLevel) {
		switch (logLevel) {
		case DEBUG: {
			return debugEnabled;
		}
		case INFO:
			return infoEnabled;
		case WARNING: {
			return warningEnabled;
		}
		case ERROR:
			return errorEnabled;
		default:
		return false;
		}
    }

    @Override
    public final void log(LogLevel logLevel, String tag, String text) {
        switch (logLevel) {
        case DEBUG:
			if (debugEnabled)
			{
			    Log.d(tag, text);
			}
		break;
		case INFO:
			Log.i(tag, text);
		break;
		case WARNING:
			Log.w(tag, text);
		break;
		case ERROR:
			Log.e(tag, text);
		break;
		}

    }
    @Override
    public final void log(LogLevel logLevel, String tag, String text, Throwable exception) {
		switch (logLevel) {
		case DEBUG:
			if (debugEnabled)
			{
			    Log.d(tag, text, exception);
			}
		break;
		case INFO:
			Log.i(tag, text, exception);
		break;
		case WARNING:
			Log.w(tag, text, exception);
		break;
		case ERROR:
			Log.e(tag, text, exception);
		break;
		}
		return;

    }

	@Override
	public final void logHexValue(LogLevel level, String tag, byte[] value) {



	}

	@Override
	public final void logAsciiValue(LogLevel level, String tag, byte[] value) {



	}

	@Override
	public final void logBinaryValue(LogLevel level, String tag, byte[] value) {



	}

    private static String unscrambleString(char salt, int start, int length) {

        char[] buffer = new char[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = (char) (charTable[start + i] ^ i * cryptoKey ^ salt);
        }
	        return new String(buffer);

    }

    static void initScramble() {
        charTable = new char[] {};
        cryptoKey = 98084360992753950L;

      }

}
