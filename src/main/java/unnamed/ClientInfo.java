/*
 * Holds a message with a name, two booleans and a count on top of GeneratedMessageBase. Presence
 * of set fields is kept as bits in bitField. The nested Builder edits its wrapped instance through
 * the static assignName hook. dynamicMethod answers the base class's requests for new instances,
 * builders, message info, the shared default instance and a lazily created parser.
 */
package unnamed;

public final class ClientInfo extends GeneratedMessageBase implements MessageLiteOrBuilder {
   private static final ClientInfo DEFAULT_INSTANCE;
   /**
    * Presence bits: 2 for name, 4 for enabled, 8 for visible. Each getter returns the stored field
    * value whatever its bit says.
    */
   private int bitField;
   private String name = "";
   private boolean enabled;
   private boolean visible;
   private int count;
   /**
    * Created on first request in dynamicMethod case 5. It is volatile so the double-checked lock
    * there publishes a fully built parser to other threads.
    */
   private static volatile MessageParser PARSER;

   private final void setName(String name) {
      // Rejects null before touching any state, so hasName never turns true for a null value and a
      // failed call leaves the message unchanged.
      if (name == null) {
         throw new NullPointerException();
      } else {
         this.bitField |= 2;
         this.name = name;
      }
   }

   public static ClientInfo getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public final String getName() {
      return this.name;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final boolean hasName() {
      return (this.bitField & 2) != 0;
   }

   public final boolean hasEnabled() {
      return (this.bitField & 4) != 0;
   }

   public final boolean hasVisible() {
      return (this.bitField & 8) != 0;
   }

   public final int getCount() {
      return this.count;
   }

   @Override
   public final Object dynamicMethod(int method, Object arg0, Object arg1) {
      // The table maps the base class's method code (1-based, hence method - 1) to a case number.
      // Mapped values with no case below throw UnsupportedOperationException.
      switch(ClientInfoMethodToInvoke.methodToInvoke[method - 1]) {
      case 1:
         return new ClientInfo();
      case 2:
         return new ClientInfo.Builder((ClientInfoMethodToInvoke)null);
      case 3: {
         Object[] objects = new Object[]{"", "", "", "", ""};
         return GeneratedMessageBase.newMessageInfo(DEFAULT_INSTANCE, "", objects);
      }
      case 4:
         return DEFAULT_INSTANCE;
      case 5: {
         MessageParser parser = PARSER;
         // Double-checked locking: a thread that loses the race finds the parser stored by the
         // winner under the class lock and returns that one instead of creating a second.
         if (parser == null) {
            synchronized (ClientInfo.class) {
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
      // Creates and registers the default instance when the class loads, so dynamicMethod case 4
      // and the no-argument Builder constructor always find it set.
      ClientInfo defaultInstance = new ClientInfo();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageBase.registerDefaultInstance(ClientInfo.class, DEFAULT_INSTANCE);
   }

   /**
    * Gives Builder access to the private setter. A null name throws NullPointerException and
    * leaves bitField and name unchanged.
    */
   public static void assignName(ClientInfo message, String name) {
      message.setName(name);
   }

   public static final class Builder extends GeneratedMessageBase.GeneratedBuilder implements MessageLiteOrBuilder {
      public Builder() {
         super(ClientInfo.getDefaultInstance());
      }

      public final boolean isVisible() {
         return ((ClientInfo)this.instance).isVisible();
      }

      public final boolean hasName() {
         return ((ClientInfo)this.instance).hasName();
      }

      public final boolean hasEnabled() {
         return ((ClientInfo)this.instance).hasEnabled();
      }

      public final boolean hasVisible() {
         return ((ClientInfo)this.instance).hasVisible();
      }

      public final int getCount() {
         return ((ClientInfo)this.instance).getCount();
      }

      public final ClientInfo.Builder setName(String name) {
         // Calls the base builder's ensureMutable before writing to instance, then returns this so
         // setter calls can be chained.
         this.ensureMutable();
         ClientInfo.assignName((ClientInfo)this.instance, name);
         return this;
      }

      public final String getName() {
         return ((ClientInfo)this.instance).getName();
      }

      public final boolean isEnabled() {
         return ((ClientInfo)this.instance).isEnabled();
      }

      /**
       * Used by dynamicMethod case 2, which passes null. The argument is ignored and the builder
       * starts from the default instance.
       */
      public Builder(ClientInfoMethodToInvoke methods) {
         this();
      }
   }
}
