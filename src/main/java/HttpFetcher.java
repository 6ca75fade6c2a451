/*
 * Single background thread that performs one HTTP GET at a time and keeps the result for polling.
 * startFetch starts the worker, and request stores a URL and wakes it. The worker calls fetch
 * outside the monitor, then returns the state to idle unless fetch marked it failed; callers poll
 * isReady, isFailed, getResult and getResponseCode. The shared state int is Integer.MIN_VALUE for
 * not started, 0 idle, 1 busy, MIN_VALUE+1 failed, and 2147483646 ends the loop. Headers added
 * with addHeader apply to the next fetch only.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class HttpFetcher extends Thread {
    private static HttpFetcher instance = new HttpFetcher();

    private int state;
    private String url;
    private Object result;
    private String contentType;
    private int contentLength; // expected length, -1 if unknown
    private int responseCode;
    private String userAgent = null;
    private String extraHeader = null;
    private String accept = null;
    private Vector headerNames = new Vector();
    private Vector headerValues = new Vector();

    private HttpFetcher() {
        this.state = Integer.MIN_VALUE; // worker not started
    }

    public static HttpFetcher getInstance() {
        return instance;
    }

    /**
     * Does nothing when the worker already counts as active.
     */
    public final void startFetch() {
        if (this.isActive()) {
            return;
        }

        this.start();
        this.state = 0; // idle
    }

    /**
     * Active covers every state strictly between not-started and the loop-ending value, so idle,
     * busy and failed all count.
     */
    public final synchronized boolean isActive() {
        if (state > Integer.MIN_VALUE && state < 2147483646) {
            return true;
        }
        return false;
    }

    /**
     * True while active and neither idle nor failed, which in practice means busy with a fetch.
     */
    public final synchronized boolean isReady() {
        if (isActive() && this.state != 0 && this.state != -2147483647) {
            return true;
        }
        return false;
    }

    public final synchronized boolean isFailed() {
        return this.state == -2147483647; // failed
    }

    public final synchronized void setUserAgent(String data) {
        this.userAgent = data;
    }

    public final synchronized void setAccept(String data) {
        this.accept = data;
    }

    public final synchronized void addHeader(String name, String value) {
        headerNames.addElement(name);
        headerValues.addElement(value);
    }

    /**
     * Returns -1 without queuing while a fetch is busy. Otherwise it stores the URL and wakes the
     * worker; after a failure this retries, and before startFetch the URL is stored but nothing
     * runs.
     */
    public final synchronized int request(String url) {
        if (isReady()) {
            return -1;
        }

        this.url = url;
        wakeWorker(1);
        return 0;
    }

    /**
     * Null while busy. Otherwise this is the last fetch result: a String for text types, an Image
     * for image types, a byte array for other or missing types, the Location value for a redirect,
     * or null after a failure or an empty body.
     */
    public final synchronized Object getResult() {
        if (isReady()) {
            return null;
        }

        return this.result;
    }

    public final synchronized int getResponseCode() {
        return responseCode;
    }

    /**
     * Puts the worker in the busy state (1) and notifies its wait in run.
     */
    private synchronized void wakeWorker(int newState) {
        if (!isActive()) {
            // worker not running
            return;
        }

        this.state = 1; // busy
        notify();
    }

    // Main worker loop, performs HTTP requests
    public final void run() {
        while (this.state != 2147483646) {
            switch (this.state) {
            case 1: // busy
                try {
                    this.result = fetch(url); // perform fetch, the monitor left free for the status calls
                    synchronized (this) {
                        // A failure state set inside fetch is kept, so isFailed can report it.
                        if (!isFailed()) {
                            this.state = 0; // back to idle
                        }
                    }
                } catch (Exception ex) {}
                break;
            }

            synchronized (this) {
                try {
                    // Checking the state under the monitor keeps a request made during the fetch
                    // from being lost, since its notify would find nobody waiting.
                    if (this.state != 1) { // no request came in meanwhile
                        wait();
                    }
                } catch (InterruptedException ex) {}
            }
        }
    }

    // fetch the result of the specified url via http get
    private Object fetch(String url) {
        // Sets the state to failed and returns null on a response that is neither OK nor a
        // redirect, or on any exception; the finally block closes the stream and connection.
        HttpConnection http = null;
        InputStream in = null;
        try {
            http = (HttpConnection) Connector.open(url, Connector.READ);
            http.setRequestMethod("GET");

            // provide host header
            String s = url;

            int i;
            if ((i = url.indexOf("://")) > 0) {
                s = s.substring(i + 3); // remove protocol
            }
            if ((i = s.indexOf('@')) > 0) {
                s = s.substring(i + 1); // remove credentials
            }
            if ((i = s.indexOf('/')) > 0) {
                s = s.substring(0, i); // remove path
            }

            http.setRequestProperty("Host", s);

            if (userAgent != null) {
                http.setRequestProperty("User-agent", userAgent);
            }
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }

            for (int i2 = 0; i2 < headerNames.size(); ++i2) {
                http.setRequestProperty((String) headerNames.elementAt(i2),
                        (String) headerValues.elementAt(i2));
            }

            // Extra headers are dropped after being applied, so each addHeader call affects one
            // request; user agent and accept stay set.
            headerNames.removeAllElements();
            headerValues.removeAllElements();

            responseCode = http.getResponseCode();

            byte[] data;
            switch (responseCode) {
            case HttpConnection.HTTP_OK: // response accepted -> download
                // A Content-length of 0 returns null without failing. An unknown length, or one
                // above half the free heap, gets a buffer of half the free heap and the body is
                // cut at that size: with 400000 bytes free, a body of unknown length reads at most
                // 200000 bytes.
                contentLength = http.getHeaderFieldInt("Content-length", -1);

                if (contentLength == 0) {
                    return null;
                }

                long available = Runtime.getRuntime().freeMemory() / 2L;
                if (contentLength < 0 || contentLength > available) {
                    data = new byte[(int) available];
                } else {
                    data = new byte[contentLength];
                }

                contentType = http.getHeaderField("Content-type");

                // open input stream, if failed fetch has failed
                if ((in = http.openInputStream()) == null) {
                    state = -2147483647; // failed
                    return null;
                }

                // read data
                int bytesRead = 0;
                int b;

                while (bytesRead < data.length && (b = in.read()) >= 0) {
                    data[bytesRead++] = (byte) b;
                }

                // only the bytes read
                byte[] read = new byte[bytesRead];
                System.arraycopy(data, 0, read, 0, bytesRead);
                data = read;

                if (contentType == null) {
                    // raw data
                    return data;
                }
                // Text is decoded with the platform default encoding.
                if (contentType.startsWith("text/")
                        || contentType.equals("text/xml")) {
                    // text data
                    return new String(data, 0, bytesRead);
                }
                if (contentType.startsWith("image/")) {
                    // create image from data
                    return Image.createImage(data, 0, bytesRead);
                }

                // raw data in other format
                return data;

            case HttpConnection.HTTP_MOVED_PERM: // redirect
            case HttpConnection.HTTP_MOVED_TEMP:
            case HttpConnection.HTTP_SEE_OTHER:
            case HttpConnection.HTTP_TEMP_REDIRECT:
                // Redirects are not followed; the Location header becomes the result and the state
                // returns to idle.
                return http.getHeaderField("Location");
            default:
                state = -2147483647; // failed
                break;
            }
        } catch (Exception ex2) {
            state = -2147483647; // failed
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (http != null) {
                    http.close();
                }
            } catch (IOException ix) {}
        }

        return null;
    }
}
