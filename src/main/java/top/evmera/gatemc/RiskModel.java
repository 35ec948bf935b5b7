/*
 * Scores a feature vector with one of three per-window models, "short", "minute" and "long", read
 * from a properties file. load parses the file, and the private constructor checks the format tag
 * and reads for each window the standardization vectors, logistic coefficients, intercept and two
 * prototype sets. score standardizes the feature, blends a logistic probability with a similarity
 * margin against the prototypes, and returns their weighted sum. A missing or non-numeric key
 * makes construction throw, so a model that loads has all three windows.
 */
package top.evmera.gatemc;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Properties;

public final class RiskModel {
    private final Map<String, WindowModel> windows = new HashMap<>();
    private final double logisticWeight;
    private final double neighborWeight;
    private final double neighborSlope;

    private record WindowModel(
            double[] mean, double[] scale, double[] coef, double intercept,
            double[][] bad, double[][] good) {}

    private RiskModel(Properties p) {
        // Rejects any file whose format property is not exactly this tag, before any other key is
        // read.
        if (!"ppc-risk-model-v2-compact".equals(p.getProperty("format")))
            throw new IllegalArgumentException("Unsupported model format");
        logisticWeight = number(p, "score.logistic.weight");
        neighborWeight = number(p, "score.neighbor.weight");
        neighborSlope = number(p, "score.neighbor.slope");
        for (String name : List.of("short", "minute", "long")) {
            String base = "window." + name;
            windows.put(name, new WindowModel(
                    vector(p, base + ".mean"),
                    vector(p, base + ".scale"),
                    vector(p, base + ".coef"),
                    number(p, base + ".intercept"),
                    prototypes(p, base + ".bad"),
                    prototypes(p, base + ".good")));
        }
    }

    /** Loads a compact v2 risk model from a properties file. */
    public static RiskModel load(File file) throws IOException {
        Properties p = new Properties();
        try (FileReader reader = new FileReader(file)) { p.load(reader); }
        return new RiskModel(p);
    }

    /** Returns the model score for the named window, or empty if the window is unknown or the feature length differs. */
    public OptionalDouble score(String window, double[] feature) {
        WindowModel m = windows.get(window);
        // The feature must have as many values as the window's mean vector; otherwise the result
        // is empty instead of an exception.
        if (m == null || feature.length != m.mean.length)
            return OptionalDouble.empty();
        double[] z = new double[feature.length];
        double linear = m.intercept;
        for (int i = 0; i < feature.length; i++) {
            // Standardizes each value as (x - mean) / scale; for example x = 5, mean = 3 and scale
            // = 2 give z = 1, which adds 1 × coef to the linear term.
            z[i] = (feature[i] - m.mean[i]) / m.scale[i];
            linear += z[i] * m.coef[i];
        }
        double logistic = sigmoid(linear);
        // Positive when z is more similar to the bad prototypes than to the good ones;
        // neighborSlope stretches this margin before the sigmoid maps it into (0, 1).
        double margin = top3Cosine(z, m.bad) - top3Cosine(z, m.good);
        double neighbor = sigmoid(neighborSlope * margin);
        // The weights are used as given, so the result stays within [0, 1] only when they are
        // non-negative and sum to at most 1.
        return OptionalDouble.of(logisticWeight * logistic + neighborWeight * neighbor);
    }

    /**
     * Mean cosine similarity of x to its three closest prototypes, or to all of them when the set
     * holds fewer than three; an empty set gives 0.
     */
    private static double top3Cosine(double[] x, double[][] set) {
        double[] top = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] y : set) {
            double dot = 0, nx = 0, ny = 0;
            for (int i = 0; i < x.length; i++) {
                dot += x[i] * y[i]; nx += x[i] * x[i]; ny += y[i] * y[i];
            }
            // The 1e-12 floor avoids dividing by zero when x or a prototype is all zeros, in which
            // case the dot product is 0 and the similarity is 0.
            double value = dot / Math.max(1e-12, Math.sqrt(nx) * Math.sqrt(ny));
            // Shifts the running best values down so that top[0] >= top[1] >= top[2] holds after
            // each prototype.
            if (value > top[0]) { top[2] = top[1]; top[1] = top[0]; top[0] = value; }
            else if (value > top[1]) { top[2] = top[1]; top[1] = value; }
            else if (value > top[2]) top[2] = value;
        }
        // Unfilled slots still hold -Double.MAX_VALUE, so only the slots that were filled are
        // averaged.
        int count = Math.min(3, set.length);
        double total = 0;
        for (int i = 0; i < count; i++) total += top[i];
        return total / Math.max(1, count);
    }

    private static double sigmoid(double value) {
        // Clamps the input to [-35, 35] before exponentiating.
        value = Math.max(-35.0, Math.min(35.0, value));
        return 1.0 / (1.0 + Math.exp(-value));
    }

    private static double number(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null) throw new IllegalArgumentException("Missing model key: " + key);
        return Double.parseDouble(value);
    }

    private static double[] vector(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("Missing model vector: " + key);
        // Comma-separated doubles; Double.parseDouble ignores surrounding whitespace, so "1, 2"
        // parses.
        String[] fields = value.split(",");
        double[] out = new double[fields.length];
        for (int i = 0; i < fields.length; i++) out[i] = Double.parseDouble(fields[i]);
        return out;
    }

    private static double[][] prototypes(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("Missing model prototypes: " + key);
        // Rows are separated by "|", escaped because split takes a regex, and values within a row
        // by commas.
        String[] rows = value.split("\\|");
        double[][] out = new double[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] fields = rows[i].split(",");
            out[i] = new double[fields.length];
            for (int j = 0; j < fields.length; j++) out[i][j] = Double.parseDouble(fields[j]);
        }
        return out;
    }
}
