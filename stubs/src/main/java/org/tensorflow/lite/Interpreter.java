/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite): its native library is
 * built for Android only, so `new Interpreter` fails on this JVM. This plain class comes first on the
 * test and example classpath and has the members the SDK calls. It computes each output from the
 * input and the model: a stand-in model is a list of little-endian float pairs (a, b), one pair per
 * output channel, and each output value is clamp(a * m + b, 0, 1), where m is the mean input value
 * over the part of the image that the output cell covers (the whole image for float[1][C], one cell
 * of the grid for float[1][R][R][C], one pixel of the R x R map for a ByteBuffer output).
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Interpreter {
    public static class Options {
        /**
         * The flag is ignored in this stub, whereas TensorFlow Lite's Options uses it to turn the
         * XNNPACK delegate on or off.
         */
        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }
    }

    private final float[] pairs;

    /** Reads the whole buffer (whatever its position, as TensorFlow Lite does); refuses anything but float pairs. */
    public Interpreter(ByteBuffer model, Options options) {
        // Any ByteBuffer is accepted here, unlike TensorFlow Lite, which rejects a model buffer
        // that is neither direct nor a MappedByteBuffer.
        ByteBuffer bytes = model.duplicate().clear().order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.capacity() == 0 || bytes.capacity() % 8 != 0) {
            throw new IllegalArgumentException("not a stand-in model: " + bytes.capacity() + " bytes are no list of float pairs");
        }
        pairs = new float[bytes.capacity() / 4];
        bytes.asFloatBuffer().get(pairs);
        for (float value : pairs) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("not a stand-in model: coefficient " + value);
            }
        }
    }

    /** input: a FloatBuffer of a square image, 3 channels per pixel. */
    public void run(Object input, Object output) {
        FloatBuffer in = ((FloatBuffer) input).duplicate().rewind();
        int side = (int) Math.round(Math.sqrt(in.remaining() / 3.0));
        if (side == 0 || side * side * 3 != in.remaining()) {
            throw new IllegalArgumentException("input is no square 3-channel image: " + in.remaining() + " floats");
        }
        int grid, channels;
        if (output instanceof float[][] out) {
            grid = 1;
            channels = out[0].length;
        } else if (output instanceof float[][][][] out) {
            grid = out[0].length;
            channels = out[0][0][0].length;
        } else if (output instanceof ByteBuffer out) {
            grid = (int) Math.round(Math.sqrt(out.capacity() / 4.0));
            channels = 1;
        } else {
            throw new IllegalArgumentException("unsupported output " + output);
        }
        if (channels * 2 != pairs.length || grid > side) {
            throw new IllegalArgumentException("the model has " + pairs.length / 2 + " output channels, the output " + channels + " in a grid of " + grid);
        }
        // Mean input value per cell of the grid x grid output.
        double[] means = new double[grid * grid];
        int[] counts = new int[grid * grid];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int i = (y * side + x) * 3, cell = y * grid / side * grid + x * grid / side;
                means[cell] += in.get(i) + in.get(i + 1) + in.get(i + 2);
                counts[cell] += 3;
            }
        }
        for (int cell = 0; cell < means.length; cell++) {
            means[cell] /= counts[cell];
            for (int c = 0; c < channels; c++) {
                float value = (float) Math.max(0, Math.min(1, pairs[2 * c] * means[cell] + pairs[2 * c + 1]));
                if (output instanceof float[][] out) {
                    out[0][c] = value;
                } else if (output instanceof float[][][][] out) {
                    out[0][cell / grid][cell % grid][c] = value;
                } else {
                    ((ByteBuffer) output).putFloat(cell * 4, value);
                }
            }
        }
    }
}
