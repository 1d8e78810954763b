package unnamed;

public abstract class ProbeResult {

    public static Builder newBuilder() {
        return new ResultFactory.ResultFactoryBuilder().setTimestamp(0L);
    }

    public abstract ResultCode getResultCode();

    public abstract String getMessage();

    public abstract long getTimestamp();

    public static enum ResultCode {
        OK,
        BAD_CONFIG,
        AUTH_ERROR
    }

    public abstract static class Builder {

        public abstract Builder setResultCode(ResultCode resultCode);

        public abstract Builder setMessage(String message);

        public abstract Builder setTimestamp(long timestamp);

        public abstract ProbeResult build();
    }
}
