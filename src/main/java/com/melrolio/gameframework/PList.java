/*
 * Parses a plist loaded through GameFramework.loadResource into plain Java collections held in
 * root. load resets the state and records the source folder. When the trimmed text begins with
 * '<', it walks the XML with a pull parser, recursing through parseValue for each element. Any
 * other data goes to loadBinaryImpl, which always throws here. getDict then casts the first
 * top-level value, so callers must load first and expect a dict there.
 */
package com.melrolio.gameframework;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A property list: XML plist text (dict, array, string, integer, real, true, false) parsed into
 * HashMap, ArrayList, String, Integer, Double and Boolean. Other bytes go to loadBinaryImpl.
 */
public class PList {

    public enum SourceType {
        /**
         * NATIVE is the only source type load sets.
         */
        NATIVE
    }

    /** The top-level objects of the loaded file. */
    protected final ArrayList<Object> root = new ArrayList<Object>();

    private SourceType sourceType;
    private String sourceDir;

    /**
     * Loads the file of that name through GameFramework.loadResource; the files it names are
     * looked up in its folder.
     */
    public void load(String name) throws Exception {
        byte[] data = GameFramework.loadResource(name);
        // When loadResource gives null, load throws before reset, so the results of an earlier
        // load stay untouched.
        if (data == null) {
            throw new FileNotFoundException(name);
        }
        reset();
        sourceType = SourceType.NATIVE;
        // For example, "ui/menu.plist" gives "ui", while "menu.plist" has no parent and gives ".".
        String dir = new File(name).getParent();
        sourceDir = dir == null ? "." : dir;

        // Decoded as UTF-8 only to check the first character; the binary path gets the raw bytes.
        // strip lets leading whitespace before '<' still count as XML.
        String text = new String(data, StandardCharsets.UTF_8).strip();
        if (text.startsWith("<")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            // nextTag skips whitespace and stops on the plist start tag; it throws if text comes
            // first.
            parser.nextTag(); // <plist>
            // Every child of plist is kept in order, so root may hold several values. The loop
            // ends at the plist end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                root.add(parseValue(parser));
            }
        } else {
            loadBinaryImpl(data);
        }
    }

    /** Reads the value whose start tag the parser stands on, up to its end tag. */
    private Object parseValue(XmlPullParser parser) throws Exception {
        switch (parser.getName()) {
            case "dict": {
                HashMap<String, Object> dict = new HashMap<String, Object>();
                // Each entry is a key element read by nextText; nextTag then moves to the value's
                // start tag. A repeated key keeps the later value.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String key = parser.nextText();
                    parser.nextTag();
                    dict.put(key, parseValue(parser));
                }
                return dict;
            }
            case "array": {
                ArrayList<Object> array = new ArrayList<Object>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    array.add(parseValue(parser));
                }
                return array;
            }
            case "integer":
                // trim allows whitespace around the number. A value outside int range, such as
                // 3000000000, throws NumberFormatException out of load.
                return Integer.valueOf(parser.nextText().trim());
            case "real":
                return Double.valueOf(parser.nextText().trim());
            case "true":
            case "false": {
                // The tag name itself is the value. nextTag then steps to the empty element's end
                // tag, so the caller's loop carries on from there.
                Boolean value = Boolean.valueOf(parser.getName());
                parser.nextTag();
                return value;
            }
            default: // string, and the text of any other element
                return parser.nextText();
        }
    }

    /**
     * Package-private and not final, so a subclass in this package can override it; as shown it
     * always throws.
     */
    void loadBinaryImpl(byte[] data) throws Exception {
        throw new UnsupportedOperationException("binary plist");
    }

    void reset() {
        root.clear();
        sourceType = null;
        sourceDir = null;
    }

    /** The top dictionary. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getDict() {
        // Throws IndexOutOfBoundsException when nothing was loaded, and ClassCastException when
        // the first value is not a dict.
        return (HashMap<String, Object>) root.get(0);
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getSourceDir() {
        return sourceDir;
    }
}
