/*
 * Holds a message with a string key and a long timestamp on top of GeneratedMessageBase, with
 * presence bits in bitField. Callers get a Builder from newBuilder, whose chained setKey and
 * setTimestamp write into the wrapped instance through the static assign hooks. dynamicMethod
 * answers the base class's requests for instances, builders, message info, the default instance
 * and a lazily created parser.
 */
package unnamed;

public final class StatusMessage extends GeneratedMessageBase implements MessageLiteOrBuilder {
   private static final StatusMessage DEFAULT_INSTANCE;
   /**
    * Presence bits: 1 marks key as set, 2 marks timestamp.
    */
   private int bitField;
   private String key = "";
   private long timestamp;
   private static volatile MessageParser PARSER;

   /**
    * Builders start from DEFAULT_INSTANCE, which the static block creates and registers when the
    * class loads.
    */
   public static StatusMessage.Builder newBuilder() {
      return (StatusMessage.Builder)DEFAULT_INSTANCE.createBuilder();
   }

   /**
    * The timestamp is a primitive, so unlike setKey there is no null check, and any value
    * including 0 sets the presence bit.
    */
   private final void setTimestamp(long timestamp) {
      this.bitField |= 2;
      this.timestamp = timestamp;
   }

   private final void setKey(String key) {
      // A null key throws before either the bit or the field changes.
      if (key == null) {
         throw new NullPointerException();
      } else {
         this.bitField |= 1;
         this.key = key;
      }
   }

   public static StatusMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object dynamicMethod(int method, Object arg0, Object arg1) {
      // The table maps the 1-based method code to a case number. Mapped values with no case below
      // throw UnsupportedOperationException.
      switch(StatusMessageMethodToInvoke.methodToInvoke[method - 1]) {
      case 1:
         return new StatusMessage();
      case 2:
         return new StatusMessage.Builder((StatusMessageMethodToInvoke)null);
      case 3: {
         Object[] objects = new Object[]{"", "", ""};
         return GeneratedMessageBase.newMessageInfo(DEFAULT_INSTANCE, "", objects);
      }
      case 4:
         return DEFAULT_INSTANCE;
      case 5: {
         MessageParser parser = PARSER;
         // Double-checked locking on the volatile PARSER, so concurrent first calls end up sharing
         // a single parser.
         if (parser == null) {
            synchronized (StatusMessage.class) {
               parser = PARSER;
               if (parser == null) {
                  parser = new GeneratedMessageBase.DefaultParser(DEFAULT_INSTANCE);
                  PARSER = parser;
               }
            }
         }
         return parser;
      }
      case 6:
         return (byte)1;
      case 7:
         return null;
      default:
         throw new UnsupportedOperationException();
      }
   }

   static {
      StatusMessage defaultInstance = new StatusMessage();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageBase.registerDefaultInstance(StatusMessage.class, DEFAULT_INSTANCE);
   }

   public static void assignTimestamp(StatusMessage message, long timestamp) {
      message.setTimestamp(timestamp);
   }

   public static void assignKey(StatusMessage message, String key) {
      message.setKey(key);
   }

   public static final class Builder extends GeneratedMessageBase.GeneratedBuilder implements MessageLiteOrBuilder {
      public Builder() {
         super(StatusMessage.getDefaultInstance());
      }

      /**
       * Each setter calls the base builder's ensureMutable first and returns this for chaining, as
       * in newBuilder().setKey(k).setTimestamp(t).
       */
      public final StatusMessage.Builder setTimestamp(long timestamp) {
         this.ensureMutable();
         StatusMessage.assignTimestamp((StatusMessage)this.instance, timestamp);
         return this;
      }

      public final StatusMessage.Builder setKey(String key) {
         this.ensureMutable();
         StatusMessage.assignKey((StatusMessage)this.instance, key);
         return this;
      }

      /**
       * Used by dynamicMethod case 2, which passes null. The argument is ignored.
       */
      public Builder(StatusMessageMethodToInvoke methods) {
         this();
      }
   }
}
