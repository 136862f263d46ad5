/*
 * Checks that RootElementGenerator builds an Element tree from a file or a stream, and the Element
 * accessors for children by tag, attributes by index and name, parent links and text nodes.
 */
package com.solrinix.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Test;

public class RootElementGeneratorTest {
    /**
     * A root with two attributes and three children, two of them item, one of which holds text.
     */
    private static final String XML = "<root a=\"1\" b=\"x\"><item id=\"i1\">text</item><item id=\"i2\"/><other/></root>";

    @Test
    public void layoutFromFileAndStream() throws Exception {
        File file = File.createTempFile("layout", ".xml");
        try {
            Files.write(file.toPath(), XML.getBytes("UTF-8"));
            Element root = RootElementGenerator.fromXml(file);
            assertEquals("root", root.getTagName());
            assertEquals(3, root.getChildrenCount());
            assertEquals(2, root.getChildrenCount("item"));
            // The iterator yields only the item children, in document order.
            Iterator<Element> items = root.getChildren("item");
            items.next();
            assertEquals("i2", items.next().getAttributeValue("id"));
            assertEquals(2, root.getAttributesCount());
            // Attribute indexes follow document order, so index 1 is b.
            assertEquals("b", root.getAttribute(1).getName());
            assertEquals("x", root.getAttribute(1).getValue());
            assertEquals("1", root.getAttributeValue("a"));
            assertNull(root.getAttributeValue("c"));
            assertSame(root, root.getChild(2).getParent());
            // With the file overload the text under the first item yields no child.
            assertEquals(0, root.getChild("item").getChildrenCount());
        } finally {
            file.delete();
        }

        // false keeps text, so the first item gets a child tagged TAG_TEXT.
        Element root = RootElementGenerator.fromXml(new ByteArrayInputStream(XML.getBytes("UTF-8")), false);
        Element text = root.getChild("item").getChild(Element.TAG_TEXT);
        assertEquals("text", text.getTagValue());
        assertFalse(root.getChild("item").existsChild(null));
        // existsChild(null) is false for the item, whose only child is text, and true for the
        // root.
        assertTrue(root.existsChild(null));
    }
}
