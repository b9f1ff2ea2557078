/*
 * Checks the XmlElement reader and how Settings maps a parsed document onto its fields. parse
 * wraps the text in a PushbackReader with room for two characters, which the XmlElement
 * constructor reads from directly, parsing one root element and its subtree.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PushbackReader;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

class SettingsTest {
    static XmlElement parse(String text) throws Exception {
        return new XmlElement(new PushbackReader(new StringReader(text), 2));
    }

    @Test
    void xmlElementReadsPrologAttributesTextAndChildren() throws Exception {
        // The prolog is skipped, and the whitespace-only text between elements becomes no child,
        // so r ends up with exactly three children.
        XmlElement root = parse("<?xml version=\"1.0\"?>\n<r>\n <a>x y</a>\n <b k=\"v\" n_2=\"&;i>\"/>\n <c><d/></c>\n</r>");
        assertEquals("r", root.tagName);
        assertEquals(3, root.children.size());
        XmlElement a = (XmlElement) root.children.get(0), b = (XmlElement) root.children.get(1);
        assertEquals("x y", a.text);
        assertEquals("v", b.attributes.get("k"));
        assertEquals("<i>", b.attributes.get("n_2")); // the entity's name is hidden, so "&;" is the one known entity
        assertEquals(1, ((XmlElement) root.children.get(2)).children.size());
        XmlElement escaped = parse("<r><a>x &; y</a></r>"); // the entity's character is text, not a tag
        assertEquals("x < y", ((XmlElement) escaped.children.get(0)).text);
        assertEquals(0, ((XmlElement) escaped.children.get(0)).children.size());
        // A closing tag that does not match, and input that does not start with a tag, both fail
        // with a RuntimeException.
        assertThrows(RuntimeException.class, () -> parse("<r><a></b></r>"));
        assertThrows(RuntimeException.class, () -> parse("r"));
    }

    @Test
    void settingsTakeTheChildrenByPosition() throws Exception {
        // Children are taken by position: a is classes, b typelib, c saveOnExit, d mappings, e
        // uuids and f classpath; without a sixth child, classpath stays null.
        Settings s = new Settings(parse("<s><a>p.A,p.B</a><b x=\"1\"/><c>true</c><d></d><e><u a=\"1\"/></e></s>"));
        assertEquals("p.A,p.B", s.classes.text);
        assertEquals("1", s.typelib.attributes.get("x"));
        assertEquals("true", s.saveOnExit.text);
        assertNull(s.classpath);
        assertEquals(0, s.mappings.size());
        assertEquals(1, s.uuids.size()); // one uuid entry; its attribute names are hidden
        assertEquals("/x/y.jar", new Settings(parse("<s><a/><b/><c/><d/><e/><f>/x/y.jar</f></s>")).classpath.text);
    }
}
