package com.jalvelio.util.setting;

/**
 * The validators of the user settings.
 */
public final class Validators {
    private Validators() {
    }

    /** Accepts any value; null gives the default. */
    public static class DefaultValidator<T> implements Validator<T> {
        private final T defaultValue;

        public DefaultValidator(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public T validate(T value) {
            return value != null ? value : defaultValue;
        }
    }

    /** Null gives the default; a value out of range is brought to the nearest bound. */
    public static class MinMaxIntValidator implements Validator<Integer> {
        private final int min;
        private final int max;
        private final int defaultValue;

        public MinMaxIntValidator(int min, int max, int defaultValue) {
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
        }

        @Override
        public Integer validate(Integer value) {
            return value == null ? defaultValue : Math.max(min, Math.min(max, value));
        }
    }

    /** Null gives the default; a value out of range is brought to the nearest bound. */
    public static class MinMaxLongValidator implements Validator<Long> {
        private final long min;
        private final long max;
        private final long defaultValue;

        public MinMaxLongValidator(long min, long max, long defaultValue) {
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
        }

        @Override
        public Long validate(Long value) {
            return value == null ? defaultValue : Math.max(min, Math.min(max, value));
        }
    }
}
