/*
 * Tests TextCodec and ItemList directly, without the emulator.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import jase.ItemList;
import jase.TextCodec;

import org.junit.Test;

/** The text rules that opening and saving a pack rest on. */
public class RulesTest {

    @Test
    public void textIsReadAsUtf8OnlyWhenItIsValidUtf8AndElseAsCp1251() throws Exception {
        String text = "Смайл ЁёЄєІіЇїҐґ :-)";
        assertEquals(text, TextCodec.decodeText(text.getBytes("UTF-8")));
        assertEquals(text, TextCodec.decodeText(TextCodec.encodeText(text)));
        // A lone 0xD0 starts a two-byte UTF-8 sequence that never ends, so the bytes are read as
        // cp1251 instead.
        assertEquals("aР", TextCodec.decodeText(new byte[] {'a', (byte) 0xD0}));
        assertEquals("", TextCodec.decodeText(new byte[0]));
        assertEquals("smile \uD83D\uDE00", TextCodec.decodeText("smile \uD83D\uDE00".getBytes("UTF-8")));
    }

    @Test
    public void identifiersSplitOnCommaSpaceAndReplaceTheOldOnes() {
        ItemList list = new ItemList("smile", 0);
        list.add("old");
        // The old item is dropped, not kept.
        list.splitItems(":), :(, ;)");
        assertArrayEquals(new String[] {":)", ":(", ";)"}, list.toArray());
        assertEquals(":), :(, ;)", list.joinItems());
    }
}
