/*
 * Checks three small value types. SearchResult takes its fields from a JSON string and keeps that
 * string. ProbeResult's builder defaults to timestamp 0 and a null result code. TypeKey equality,
 * hash and text depend on qualifier and type, with the Default marker standing for no qualifier.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Search results, probe results and type keys hold what they were given. */
public class LibraryValuesTest {

    @Test
    public void searchResultReadsEachField() throws Exception {
        String raw = "{\"title\":\"T\",\"hit\":\"3\",\"snippet\":\"some text\",\"url\":\"http://127.0.0.1/x\"}";
        SearchResult result = new SearchResult(raw);
        assertEquals("T", result.title);
        assertEquals("3", result.hit);
        assertEquals("some text", result.snippet);
        assertEquals("http://127.0.0.1/x", result.url);
        // rawJson equals the input text exactly, so it can be handed on unchanged.
        assertEquals(raw, result.rawJson);
    }

    @Test
    public void probeResultBuilderStartsAtTimestampZero() {
        // A builder with nothing set still builds, giving timestamp 0 and a null result code.
        ProbeResult empty = ProbeResult.newBuilder().build();
        assertEquals(0L, empty.getTimestamp());
        assertNull(empty.getResultCode());
        ProbeResult result = ProbeResult.newBuilder().setResultCode(ProbeResult.ResultCode.AUTH_ERROR)
                .setMessage("denied").setTimestamp(42L).build();
        assertEquals(ProbeResult.ResultCode.AUTH_ERROR, result.getResultCode());
        assertEquals("denied", result.getMessage());
        assertEquals(42L, result.getTimestamp());
    }

    @Test
    public void typeKeyWithoutQualifierUsesTheDefaultMarker() {
        // forType equals create with the Default marker in both equals and hashCode, so either
        // form finds the same key.
        assertEquals(TypeKey.create(TypeKey.Default.class, String.class), TypeKey.forType(String.class));
        assertEquals(TypeKey.forType(String.class).hashCode(), TypeKey.create(TypeKey.Default.class, String.class).hashCode());
        // A real qualifier such as Deprecated makes a different key for the same type.
        assertNotEquals(TypeKey.create(Deprecated.class, String.class), TypeKey.forType(String.class));
        assertEquals("java.lang.String", TypeKey.forType(String.class).toString());
        // toString leaves out the Default marker but puts a real qualifier first, as @ and its
        // class name.
        assertEquals("@java.lang.Deprecated java.lang.String", TypeKey.create(Deprecated.class, String.class).toString());
    }
}
