/*
 * Unit tests of RiskModel that write a small properties model into a temporary folder and load it.
 * They check the format check, the empty results for inputs that do not fit, and the blended score
 * worked out by hand.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RiskModelTest {
    @TempDir
    Path dir;

    /** Two features a window: the first one counts in the regression and points at the bad prototype. */
    private File model(String format) throws IOException {
        // The logistic and prototype scores each weigh 0.5, and the prototype vote uses a slope of
        // 1.
        StringBuilder text = new StringBuilder("format=" + format + "\nscore.logistic.weight=0.5\nscore.neighbor.weight=0.5\nscore.neighbor.slope=1\n");
        for (String window : new String[] {"short", "minute", "long"}) {
            // Each of the three windows gets the same numbers: mean 0,0, scale 1,2, coefficients
            // 1,0, intercept 0, one bad prototype at 1,0, and two good ones at 0,1 and 0,2 split
            // by '|'.
            text.append("window.").append(window).append(".mean=0,0\nwindow.").append(window).append(".scale=1,2\nwindow.")
                    .append(window).append(".coef=1,0\nwindow.").append(window).append(".intercept=0\nwindow.")
                    .append(window).append(".bad=1,0\nwindow.").append(window).append(".good=0,1|0,2\n");
        }
        return Files.writeString(dir.resolve("model.properties"), text).toFile();
    }

    private static double sigmoid(double value) {
        return 1 / (1 + Math.exp(-value));
    }

    @Test
    void refusesAnotherFormat() throws IOException {
        File file = model("other");
        // Only the format name used by the other tests loads; "other" throws.
        assertThrows(IllegalArgumentException.class, () -> RiskModel.load(file));
    }

    @Test
    void scoresNothingForAnUnknownWindowOrAnotherFeatureLength() throws IOException {
        RiskModel model = RiskModel.load(model("ppc-risk-model-v2-compact"));
        // "hour" is not a window in the file, and three values do not fit the two features, so
        // both give an empty OptionalDouble.
        assertTrue(model.score("hour", new double[2]).isEmpty());
        assertTrue(model.score("short", new double[3]).isEmpty());
    }

    @Test
    void blendsTheRegressionWithThePrototypeVote() throws IOException {
        RiskModel model = RiskModel.load(model("ppc-risk-model-v2-compact"));
        // z = (2, 0): the regression gives sigmoid(2); z lies on the bad prototype (cosine 1) and
        // across both good ones (cosine 0), so the vote is sigmoid(1 * (1 - 0)).
        assertEquals(0.5 * sigmoid(2) + 0.5 * sigmoid(1), model.score("minute", new double[] {2, 0}).getAsDouble(), 1e-12);
    }
}
