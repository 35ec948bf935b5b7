/*
 * Checks ErrorAggregator's log throttling through an anonymous Logger whose records are captured.
 * A failure under a key is logged once, repeats stay silent until an hour after the last report,
 * and a recovery is logged and resets the key so the next failure shows at once.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ErrorAggregatorTest {
    @Test
    void logsTheFirstFailureThenAnHourlyReminderThenTheRecovery() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getAnonymousLogger();
        // Parent handlers are off, so only the handler below sees records and logged holds only
        // this test's messages.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        ErrorAggregator errors = new ErrorAggregator(logger);
        // Recovering a key that never failed logs nothing, as the later count of 1 shows.
        errors.recovered("ws", "WS");
        errors.failed("ws", "WS failed", new IOException("refused"));
        errors.failed("ws", "WS failed", new IOException("refused"));
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).startsWith("WS failed: refused"));

        // An hour passes since the first report.
        Field states = ErrorAggregator.class.getDeclaredField("states");
        states.setAccessible(true);
        Object state = ((Map<?, ?>) states.get(errors)).get("ws");
        // The fields are looked up by name, so renaming states or lastReportedAt in
        // ErrorAggregator breaks this test.
        Field reportedAt = state.getClass().getDeclaredField("lastReportedAt");
        reportedAt.setAccessible(true);
        // Moving the last report back by an hour and a millisecond passes the hourly gap without
        // waiting.
        reportedAt.setLong(state, reportedAt.getLong(state) - 3_600_001L);
        errors.failed("ws", "WS failed", new IllegalStateException());
        assertEquals(2, logged.size());
        // The reminder counts all three failures. An exception with no message is named by its
        // class.
        assertTrue(logged.get(1).contains("共失败 3 次") && logged.get(1).endsWith("IllegalStateException"), logged.get(1));

        errors.recovered("ws", "WS");
        errors.failed("ws", "WS failed", new IOException("again"));
        // The recovery is logged before the new failure, which is then reported at once like a
        // first one.
        assertEquals("WS已恢复。", logged.get(2));
        assertTrue(logged.get(3).startsWith("WS failed: again"));
    }
}
