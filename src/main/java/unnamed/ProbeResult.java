/*
 * Immutable value with an optional result code, an optional message and a timestamp, implemented
 * by AutoValue. newBuilder presets the timestamp to 0, so build succeeds even when the required
 * primitive timestamp is never set.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ProbeResult {

    public static Builder newBuilder() {
        return new AutoValue_ProbeResult.Builder().setTimestamp(0L);
    }

    @Nullable
    public abstract ResultCode getResultCode();

    @Nullable
    public abstract String getMessage();

    public abstract long getTimestamp();

    public static enum ResultCode {
        OK,
        BAD_CONFIG,
        AUTH_ERROR
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder setResultCode(ResultCode resultCode);

        public abstract Builder setMessage(String message);

        public abstract Builder setTimestamp(long timestamp);

        public abstract ProbeResult build();
    }
}
