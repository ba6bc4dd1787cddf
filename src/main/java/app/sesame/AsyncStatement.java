package app.sesame;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a statement on one background thread, in the order the statements were given.
 */
public class AsyncStatement<T extends Statement> {
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncStatement");
        thread.setDaemon(true);
        return thread;
    });
    private final T statement;

    public AsyncStatement(T statement) {
        this.statement = statement;
    }

    public void run() {
        QUEUE.execute(statement::execute);
    }
}
