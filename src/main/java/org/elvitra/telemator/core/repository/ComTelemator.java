/*
 * Forwards each request to a Windows COM component through JACOB as an "ExecuteHttpJson" call. A
 * single Dispatcher, shared by all instances, is created on first use and opens the database with
 * "OpenDb". It keeps every COM step on one daemon executor thread. Each call restarts a keep-alive
 * timer; when the timer fires, when a call fails, or at JVM shutdown, close releases the
 * dispatcher so the next call builds a new one. Calls and close are serialized on one static lock.
 */
package org.elvitra.telemator.core.repository;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComException;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComTelemator implements Telemator {
    /**
     * Shared by all instances; each constructor overwrites it, so the last one built sets the
     * keep-alive for the shared dispatcher.
     */
    public static long TIMER_DELAY; // milliseconds
    static final Logger LOGGER = LoggerFactory.getLogger(ComTelemator.class);

    private static final AtomicLong counter = new AtomicLong(0);
    private static final Object lock = new Object();
    /**
     * One dispatcher for the whole process, created on first call and set back to null by close.
     */
    private static Dispatcher dispatcher;
    private final String databaseLocation;
    private final Timer timer;
    private TimerTask task;

    public ComTelemator(final String databaseLocation, final long keepAliveMillisec) {
        this.databaseLocation = databaseLocation;
        ComTelemator.TIMER_DELAY = keepAliveMillisec;

        final long id = counter.getAndIncrement();
        // The counter gives each timer thread its own name, such as "DispatcherCleaner 0" or
        // "DispatcherCleaner 1". The thread is a daemon, so it never holds the JVM open.
        this.timer = new Timer("DispatcherCleaner "+id, true);
        // Releases the COM object when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    @Override
    public String executeHttpJson(final String method, final String uri, final String json) throws TelematorException {
        synchronized (lock) {
            try {
                return getDispatcher().dispatch("ExecuteHttpJson", method, uri, json);
            } catch (final TelematorException | RuntimeException ex) {
                // Any failure tears down the dispatcher so the next call opens the database
                // afresh; the same exception is then rethrown.
                close();
                throw ex;
            }
        }
    }

    void close() {
        // Called by failed calls, the timer thread and the shutdown hook. The lock makes it wait
        // for a running call, and a repeat call finds nothing to release and only logs.
        synchronized (lock) {
            if (dispatcher != null) {
                LOGGER.trace("Closing dispatcher");
                dispatcher.close();
                dispatcher = null;
            }
            if (task != null) {
                LOGGER.trace("Cancelling dispatcher cleanup task");
                task.cancel();
                task = null;
            }
            LOGGER.debug("Closed Telespor COM object");
        }
    }

    private Dispatcher getDispatcher() throws TelematorException {
        if(dispatcher == null){
            synchronized(ComTelemator.class){
                if(dispatcher == null) {
                    // Assigned before OpenDb runs, so if opening fails the close in
                    // executeHttpJson still releases the object.
                    dispatcher = new Dispatcher();

                    LOGGER.debug("Creating Telespor COM object with database: {} with keepAlive time {}"
                            , databaseLocation
                            , TIMER_DELAY);

                    dispatcher.dispatch("OpenDb", databaseLocation, null);
                    LOGGER.debug("Created Telespor COM object with database: {} with keepAlive time {}"
                            , databaseLocation
                            , TIMER_DELAY);
                }
            }
        }

        // Runs on every call, so the keep-alive counts from the latest call.
        resetTimer();
        return dispatcher;
    }

    private void resetTimer(){
        if (task != null) {
            task.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                close();
            }
        };
        // With 10000 ms, calls at second 0 and second 9 close the dispatcher at second 19. A
        // negative delay makes schedule throw IllegalArgumentException.
        timer.schedule(task, TIMER_DELAY);
    }

    private static final class Dispatcher {
        private static final String PROG_ID = "Telemator.Document";
        // COM is initialized, used and released on this one thread, whichever thread calls.
        private static final ExecutorService comThread = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "Telemator COM");
            thread.setDaemon(true);
            return thread;
        });
        private final ActiveXComponent telemator;

        public Dispatcher() {
            // COM must be initialized on the COM thread before the ActiveX object is created.
            this.telemator = onComThread(() -> {
                ComThread.InitMTA(true);
                return new ActiveXComponent(PROG_ID);
            });
        }

        public String dispatch(final String name, final Object... attributes) throws TelematorException {
            try {
                ComTelemator.LOGGER.debug("Dispatching to Telespor COM: {}, {}", name, attributes);
                // ComException is unchecked, so onComThread rethrows it unwrapped and the catch
                // below sees it.
                final String content = onComThread(() -> translate(Dispatch.call(telemator, name, attributes)));
                ComTelemator.LOGGER.debug("Got result: {}", content);
                return content;

            } catch (final ComException ex) {
                // Newlines are flattened so the log entry and exception message stay on one line;
                // the HRESULT travels in the exception.
                final String message = ex.getMessage().replaceAll("\n", " ");
                ComTelemator.LOGGER.warn(message);
                throw new TelematorException(ex.getHResult(), message);
            }
        }

        public void close() {
            onComThread(() -> {
                telemator.safeRelease();
                ComThread.Release();
                ComThread.quitMainSTA();
                return null;
            });
        }

        private <T> T onComThread(final Callable<T> call) {
            try {
                // Blocks the caller until the COM thread has run the call.
                return comThread.submit(call).get();
            } catch (final ExecutionException ex) {
                // The calls throw no checked exception, so the cause is unchecked.
                if (ex.getCause() instanceof Error) {
                    throw (Error) ex.getCause();
                }
                throw (RuntimeException) ex.getCause();
            } catch (final InterruptedException ex) {
                // Restores the interrupt flag before wrapping, so callers further up can still see
                // it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            }
        }

        private String translate(final Variant variant) {
            final String translated = variant.getString();
            // Frees the native Variant once its string has been read.
            variant.safeRelease();
            return translated;
        }
    }

}
