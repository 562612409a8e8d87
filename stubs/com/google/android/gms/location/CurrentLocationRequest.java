// Stand-in for Google Play services' location API, which only talks to the phone's Play services:
// how a single current fix is asked for.
package com.google.android.gms.location;

public final class CurrentLocationRequest {
    final int priority;
    final long durationMillis;
    final long maxUpdateAgeMillis;

    private CurrentLocationRequest(Builder builder) {
        priority = builder.priority;
        durationMillis = builder.durationMillis;
        maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
    }

    public static final class Builder {
        private int priority;
        private long durationMillis;
        private long maxUpdateAgeMillis;

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        /**
         * Fields left unset stay 0 here, unlike the library's builder, which sets defaults.
         */
        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
