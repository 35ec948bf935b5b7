/*
 * Checks MatrixUtils on small matrices with known answers.
 */
package top.evmera.gatemc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MatrixUtilsTest {
    @Test
    void normalizesEachColumnAndZeroesAConstantOne() {
        double[][] out = MatrixUtils.zscoreNormalizeByColumns(new double[][] {{1, 0.1}, {3, 0.1}, {2, 0.1}}, 1e-8);
        // Column one holds 1, 3 and 2: the mean is 2 and the population deviation is sqrt(2/3), so
        // 1 becomes -sqrt(1.5). The constant 0.1 column becomes zeros.
        assertArrayEquals(new double[][] {{-Math.sqrt(1.5), 0}, {Math.sqrt(1.5), 0}, {0, 0}}, out);
    }

    @Test
    void padsWithZeroRowsOrSamplesEvenlyKeepingTheEnds() {
        assertArrayEquals(new double[][] {{7}, {0}, {0}}, MatrixUtils.padOrDownsample(new double[][] {{7}}, 3));
        // Five rows to three take indices i*4/2, which are 0, 2 and 4.
        assertArrayEquals(new double[][] {{1}, {3}, {5}}, MatrixUtils.padOrDownsample(new double[][] {{1}, {2}, {3}, {4}, {5}}, 3));
        // When one row is asked for, the last row is kept.
        assertArrayEquals(new double[][] {{5}}, MatrixUtils.padOrDownsample(new double[][] {{1}, {5}}, 1));
    }
}
