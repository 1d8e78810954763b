/*
 * Exercises the protobuf-style message classes. Builders must not change a message after it is
 * built. Each default instance must answer the dynamicMethod codes for its default instance, a new
 * mutable instance, its parser, the memoized initialization flag and its message info. The parser
 * must walk the wire format and reject truncated or malformed input, and the empty repeated list
 * must be a shared read-only singleton.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;

/** Protobuf-style messages answer dynamicMethod and build through their builders. */
public class GeneratedMessageTest {

    @Test
    public void builderSetsWhatItSetsAndABuiltMessageNeverChanges() {
        // createBuilder on the default instance returns a generic builder, hence the cast;
        // hasEnabled stays false because only the name was set.
        ClientInfo.Builder builder = (ClientInfo.Builder) ClientInfo.getDefaultInstance().createBuilder();
        builder.setName("alice");
        assertTrue(builder.hasName());
        assertFalse(builder.hasEnabled());
        ClientInfo first = (ClientInfo) builder.build();
        assertEquals("alice", first.getName());
        assertTrue(first.hasName());

        // Setting after build() goes on with a copy.
        ClientInfo second = (ClientInfo) builder.setName("bob").build();
        // first still reads alice after the second setName, so the already built message was not
        // changed.
        assertEquals("alice", first.getName());
        assertEquals("bob", second.getName());
        // The default instance is untouched by builders: its name reads as the empty string and
        // hasName is false.
        assertEquals("", ClientInfo.getDefaultInstance().getName());
        assertFalse(ClientInfo.getDefaultInstance().hasName());
        assertSame(ClientInfo.getDefaultInstance(), second.getDefaultInstanceForType());

        // Even a fresh builder produces a new object rather than handing out the shared default
        // instance.
        StatusMessage status = (StatusMessage) StatusMessage.newBuilder().setKey("k").setTimestamp(5).build();
        assertNotSame(StatusMessage.getDefaultInstance(), status);
        try {
            // setKey refuses null at once with NullPointerException, before build is ever called.
            StatusMessage.newBuilder().setKey(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void everyMessageAnswersTheMethodNumbersThroughItsCaseMap() {
        GeneratedMessageBase[] defaults = {ProtoMessage.getDefaultInstance(), StatusMessage.getDefaultInstance(),
                ClientInfo.getDefaultInstance(), NetworkSettings.getDefaultInstance(), SessionInfo.getDefaultInstance()};
        for (GeneratedMessageBase message : defaults) {
            assertSame(message, message.dynamicMethod(GeneratedMessageBase.GET_DEFAULT_INSTANCE, null, null));
            // NEW_MUTABLE_INSTANCE must give a distinct object of the same class, while GET_PARSER
            // must return the same parser on both calls.
            Object fresh = message.dynamicMethod(GeneratedMessageBase.NEW_MUTABLE_INSTANCE, null, null);
            assertEquals(message.getClass(), fresh.getClass());
            assertNotSame(message, fresh);
            assertSame(message, message.createBuilder().getDefaultInstanceForType());
            assertSame(message.dynamicMethod(GeneratedMessageBase.GET_PARSER, null, null),
                    message.dynamicMethod(GeneratedMessageBase.GET_PARSER, null, null));
            // The memoized flag must come back as the byte 1, not an int or Boolean, for every
            // message in the list.
            assertEquals((byte) 1, message.dynamicMethod(GeneratedMessageBase.GET_MEMOIZED_IS_INITIALIZED, null, null));
            assertTrue(message.dynamicMethod(GeneratedMessageBase.BUILD_MESSAGE_INFO, null, null)
                    instanceof GeneratedMessageBase.MessageInfo);
        }
        assertTrue(ProtoMessage.getDefaultInstance().createBuilder() instanceof ProtoMessage.Builder);
        assertTrue(SessionInfo.getDefaultInstance().createBuilder() instanceof SessionInfo.Builder);
    }

    @Test
    public void parserSkipsWellFormedFieldsAndRefusesBrokenOnes() throws IOException {
        // The parser is reached only through dynamicMethod; the cast shows it is a MessageParser.
        MessageParser parser = (MessageParser) StatusMessage.getDefaultInstance().dynamicMethod(GeneratedMessageBase.GET_PARSER, null, null);
        // field 1 "k" (length-delimited), field 2 = 300 (varint), field 3 fixed32.
        byte[] good = {0x0a, 0x01, 'k', 0x10, (byte) 0xac, 0x02, 0x1d, 1, 2, 3, 4};
        // 0x0a is field 1 with wire type 2 and length 1; 0x10 is field 2 as a varint, where 0xac
        // 0x02 gives 0x2c + 2*128 = 300; 0x1d is field 3 with wire type 5, followed by four bytes.
        assertTrue(parser.parseFrom(good) instanceof StatusMessage);
        // Each input breaks differently: a length of 5 with one byte left, a varint whose 0x80
        // continuation bit has no next byte, tag 0 naming no field, and 0x0b, field 1 with wire
        // type 3, which this parser refuses.
        byte[][] bad = {{0x0a, 0x05, 'k'}, {0x10, (byte) 0x80}, {0x00, 0x01}, {0x0b}};
        for (byte[] data : bad) {
            try {
                parser.parseFrom(data);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void emptyRepeatedListIsSharedAndUnmodifiable() {
        // emptyProtobufList hands back one shared instance, so add must throw instead of changing
        // a list that every caller holds.
        RepeatedField list = GeneratedMessageBase.emptyProtobufList();
        assertSame(list, GeneratedMessageBase.emptyProtobufList());
        assertTrue(list.isEmpty());
        assertFalse(list.isModifiable());
        try {
            list.add("x");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
