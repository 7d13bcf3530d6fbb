package app.audio.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * Bitrate choices per encoder. A BitrateOption is a table of values that a seek bar walks through
 * by position: kbps for CBR and ABR, a quality level for VBR.
 */
public final class BitrateTables {
    private static final int[] MP3_KBPS = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] AAC_KBPS = {32, 48, 64, 96, 128, 160, 192, 256, 320};

    public static Map<BitrateMode, BitrateOption> getMp3BitrateOptions() {
        final Map<BitrateMode, BitrateOption> options = new EnumMap<>(BitrateMode.class);
        options.put(BitrateMode.CBR, new BitrateOption(MP3_KBPS, 192));
        options.put(BitrateMode.ABR, new BitrateOption(MP3_KBPS, 192));
        // LAME's VBR levels, 0 being the best quality.
        options.put(BitrateMode.VBR, new BitrateOption(new int[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0}, 2));
        return options;
    }

    public static Map<BitrateMode, BitrateOption> getAacBitrateOptions() {
        final Map<BitrateMode, BitrateOption> options = new EnumMap<>(BitrateMode.class);
        options.put(BitrateMode.CBR, new BitrateOption(AAC_KBPS, 128));
        options.put(BitrateMode.VBR, new BitrateOption(new int[]{1, 2, 3, 4, 5}, 4));
        return options;
    }

    public enum BitrateMode {
        CBR, ABR, VBR
    }

    public static class BitrateOption {
        private final int[] values;
        private final int defaultValue;

        BitrateOption(int[] values, int defaultValue) {
            this.values = values;
            this.defaultValue = defaultValue;
        }

        public int maxProgress() {
            return values.length - 1;
        }

        public int valueAt(int progress) {
            return values[progress];
        }

        public int defaultProgress() {
            return progressFor(defaultValue);
        }

        /**
         * The position whose value is nearest, the lower one on a tie. For example, 100 kbps in
         * the MP3 table gives the position of 96.
         */
        public int progressFor(int value) {
            int best = 0;
            for (int i = 1; i < values.length; i++) {
                if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) {
                    best = i;
                }
            }
            return best;
        }
    }

    /**
     * What the converter receives: the mode and a kbps or quality value, not a position.
     */
    public static class BitrateSetting {
        public final BitrateMode mode;
        public final int value;

        public BitrateSetting(BitrateMode mode, int value) {
            this.mode = mode;
            this.value = value;
        }

        @Override
        public String toString() {
            return mode + " " + value;
        }
    }
}
