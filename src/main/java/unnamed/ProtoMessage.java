/*
 * A protobuf-lite style message with a string, a flag and a repeated list, whose behaviour comes
 * from dynamicMethod. That method maps a 1-based operation number through
 * ProtoMessageMethodToInvoke.methodCases and returns, by case, a new instance, a builder, message
 * info, the default instance, a shared parser, an initialized marker or null. The default instance
 * is created and registered with the base class in the static block, and builders start from it.
 */
package unnamed;

public final class ProtoMessage extends GeneratedMessageBase implements MessageLiteOrBuilder {
   private int bitField;
   private String stringValue;
   private boolean enabled;
   private RepeatedField repeatedList;
   private static final ProtoMessage DEFAULT_INSTANCE;
   private static volatile MessageParser PARSER;

   /**
    * Fields start non-null, so a fresh message never returns null from getStringValue.
    */
   public ProtoMessage() {
      this.stringValue = "";
      this.repeatedList = GeneratedMessageBase.emptyProtobufList();
   }

   public static final ProtoMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public final String getStringValue() {
      return this.stringValue;
   }

   @Override
   public final Object dynamicMethod(int method, Object arg1, Object arg2) {
      MessageParser parser;
      // The table is indexed with method - 1, so an operation number below 1 or past the table
      // throws ArrayIndexOutOfBoundsException before the switch is reached.
      switch(ProtoMessageMethodToInvoke.methodCases[method - 1]) {
      case 1:
         return new ProtoMessage();
      case 2:
         return new Builder((ProtoMessageMethodToInvoke)null);
      case 3:
         String empty = "";
         Object[] objects = new Object[]{"", empty, null, null, null};
         objects[2] = empty;
         objects[3] = RepeatedEntry.class;
         objects[4] = empty;
         return GeneratedMessageBase.newMessageInfo(DEFAULT_INSTANCE, "", objects);
      case 4:
         return DEFAULT_INSTANCE;
      case 5:
         // Double-checked locking: PARSER is volatile so a parser published by one thread is seen
         // in full by others, and the second read inside the lock stops two threads from each
         // creating one.
         parser = PARSER;
         if (parser == null) {
            synchronized(ProtoMessage.class) {
               parser = PARSER;
               if (parser == null) {
                  parser = (MessageParser)(new GeneratedMessageBase.DefaultParser(DEFAULT_INSTANCE));
                  PARSER = parser;
               }
            }
         }

         return parser;
      case 6:
         // Case 6 reports the message as initialized whatever its field values are.
         return (byte)1;
      case 7:
         return null;
      default:
         throw new UnsupportedOperationException();
      }
   }

   static {
      // The default instance comes from the ordinary constructor, so it carries the same starting
      // field values as any fresh message.
      ProtoMessage instance = new ProtoMessage();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageBase.registerDefaultInstance(ProtoMessage.class, instance);
   }

   /**
    * The marker constructor lets dynamicMethod case 2 create a builder by passing null.
    */
   public static final class Builder extends GeneratedMessageBase.GeneratedBuilder implements MessageLiteOrBuilder {
      public Builder() {
         super(ProtoMessage.getDefaultInstance());
      }

      public Builder(ProtoMessageMethodToInvoke constructorMarker) {
         this();
      }
   }
}
