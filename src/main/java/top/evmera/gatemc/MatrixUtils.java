package top.evmera.gatemc;

/**
 * Matrix helpers for SessionStats: rows are slices, columns are the per-slice features.
 */
final class MatrixUtils {
    private MatrixUtils() {}

    /**
     * Each column becomes (value - mean) / standard deviation over the rows. A column whose
     * deviation is below eps does not vary, so it becomes all zeros rather than rounding noise.
     */
    static double[][] zscoreNormalizeByColumns(double[][] matrix, double eps) {
        double[][] out = new double[matrix.length][];
        for (int i = 0; i < matrix.length; i++) out[i] = new double[matrix[i].length];
        int columns = matrix.length == 0 ? 0 : matrix[0].length;
        for (int j = 0; j < columns; j++) {
            double mean = 0;
            for (double[] row : matrix) mean += row[j];
            mean /= matrix.length;
            double variance = 0;
            for (double[] row : matrix) variance += (row[j] - mean) * (row[j] - mean);
            double std = Math.sqrt(variance / matrix.length);
            for (int i = 0; i < matrix.length; i++) out[i][j] = std < eps ? 0 : (matrix[i][j] - mean) / std;
        }
        return out;
    }

    /**
     * Brings the matrix to exactly the given number of rows. Fewer rows are followed by zero rows,
     * which SessionStats counts as inactive; more rows are sampled evenly, keeping the first and
     * the last.
     */
    static double[][] padOrDownsample(double[][] matrix, int rows) {
        int columns = matrix.length == 0 ? 0 : matrix[0].length;
        double[][] out = new double[rows][];
        for (int i = 0; i < rows; i++) {
            if (matrix.length <= rows) out[i] = i < matrix.length ? matrix[i].clone() : new double[columns];
            else out[i] = matrix[rows == 1 ? matrix.length - 1 : (int) ((long) i * (matrix.length - 1) / (rows - 1))].clone();
        }
        return out;
    }
}
