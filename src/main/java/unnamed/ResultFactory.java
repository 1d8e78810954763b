package unnamed;

/**
 * The ProbeResult that ProbeResult.newBuilder() builds: result code, message and timestamp as
 * set. The result code and message may stay unset (null); the timestamp must be set.
 */
final class ResultFactory extends ProbeResult {
    private final ResultCode resultCode;
    private final String message;
    private final long timestamp;

    private ResultFactory(ResultCode resultCode, String message, long timestamp) {
        this.resultCode = resultCode;
        this.message = message;
        this.timestamp = timestamp;
    }

    @Override
    public ResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ProbeResult{resultCode=" + resultCode + ", message=" + message + ", timestamp=" + timestamp + "}";
    }

    static final class ResultFactoryBuilder extends ProbeResult.Builder {
        private ResultCode resultCode;
        private String message;
        private Long timestamp;

        @Override
        public ProbeResult.Builder setResultCode(ResultCode resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        @Override
        public ProbeResult.Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        @Override
        public ProbeResult.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public ProbeResult build() {
            if (timestamp == null) {
                throw new IllegalStateException("Missing required property: timestamp");
            }
            return new ResultFactory(resultCode, message, timestamp);
        }
    }
}
