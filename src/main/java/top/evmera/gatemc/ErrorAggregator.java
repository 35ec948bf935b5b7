/*
 * Throttles repeated failure warnings per key. The first failure of a key logs a warning at once,
 * later failures are only counted, and a reminder carrying the count is logged at most once an
 * hour. recovered() drops the key and logs one info line. Methods are synchronized because async
 * tasks call them.
 */
package top.evmera.gatemc;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

final class ErrorAggregator {
    private static final long REMINDER_MILLIS = Duration.ofHours(1).toMillis();
    private final Logger logger;
    private final Map<String, State> states = new HashMap<>();

    ErrorAggregator(Logger logger) {
        this.logger = logger;
    }

    synchronized void failed(String key, String summary, Throwable error) {
        long now = System.currentTimeMillis();
        State state = states.computeIfAbsent(key, ignored -> new State());
        state.count++;
        String detail = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        // A zero timestamp marks a key that has never been reported.
        if (state.lastReportedAt == 0L) {
            logger.warning(summary + ": " + detail + "（同类错误将合并提示）");
            state.lastReportedAt = now;
        } else if (now - state.lastReportedAt >= REMINDER_MILLIS) {
            logger.warning(summary + "仍未恢复，期间共失败 " + state.count + " 次，最近错误: " + detail);
            state.lastReportedAt = now;
            state.count = 0;
        }
    }

    synchronized void recovered(String key, String summary) {
        State state = states.remove(key);
        // Only keys that failed since the last recovery log, so repeated successes stay silent.
        if (state != null) logger.info(summary + "已恢复。");
    }

    private static final class State {
        long lastReportedAt;
        int count;
    }
}
