/*
 * Reads a theme from an XML stream and writes each value into the matching Theme constant, so
 * loaded values live in shared Theme state rather than in the loader. Subclasses pass their stream
 * to load, which checks the root tag, sets the OLD_THEME flag from a root attribute, then for each
 * Theme that has a key looks up a child node and parses one attribute according to its declared
 * type.
 */
package com.telsafen.android.theme;

import android.util.Log;

import com.telsafen.android.ui.XmlFile;

import java.io.IOException;
import java.io.InputStream;

public abstract class ThemeLoader {

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ThemeLoader() {}

    protected final boolean load(InputStream stream) {
        try {
            XmlFile.Node root = XmlFile.load(stream);
            // A missing root or a root with another tag rejects the stream before any Theme value
            // is touched.
            if ((root == null) || !root.Tag.equals(ThemeFile.ROOT_TAG))
                return false;

            // Reset first so a file without this attribute does not keep the flag from a
            // previously loaded theme.
            Theme.OLD_THEME.setBoolean(false);
            String value = root.getAttribute(Theme.OLD_THEME.attr.TAG);
            if (value != null) {
                try {
                    Theme.OLD_THEME.setBoolean(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    Log.e("ThemeLoader", "Float.parseFloat(\"" + value + "\" exception");
                }
            }

            // A value that is absent or fails to parse leaves that Theme unchanged and does not
            // make load return false.
            for (Theme attribute : Theme.values()) {
                if (attribute.key == null)
                    continue;

                XmlFile.Node node = root.getNode(attribute.key.TAG);
                if (node == null)
                    continue;

                value = node.getAttribute(attribute.attr.TAG);
                if (value == null)
                    continue;

                switch (attribute.attr.TYPE) {
                    case BOOLEAN:
                        try {
                            attribute.setBoolean(Integer.parseInt(value));
                        } catch (NumberFormatException e) {
                            Log.e("ThemeLoader", "Float.parseFloat(\"" + value + "\" exception");
                        }
                        break;
                    case SIZE:
                    case TEXT_SIZE:
                        try {
                            attribute.setSize(Float.parseFloat(value));
                        } catch (NumberFormatException e) {
                            Log.e("ThemeLoader", "Float.parseFloat(\"" + value + "\" exception");
                        }
                        break;
                    case COLOR:
                        // Hex digits after '#' are folded in four bits at a time, and any other
                        // character still shifts but adds nothing; for "#ff8000" the digits
                        // f,f,8,0,0,0 give 0xFF8000.
                        if (value.startsWith("#")) {
                            int color = 0;
                            for (int i = 1; i < value.length(); i++) {
                                color <<= 4;
                                int ch = value.charAt(i);
                                if ((ch >= 48) && (ch <= 57))
                                    color += (ch - 48);
                                else if ((ch >= 97) && (ch <= 102))
                                    color += (ch - 87);
                                else if ((ch >= 65) && (ch <= 70))
                                    color += (ch - 55);
                            }
                            attribute.setColor(color);
                        } else {
                            // Without a leading '#' the value is read as a signed decimal int.
                            try {
                                attribute.setColor(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                Log.e("ThemeLoader", "Integer.parseInt(\"" + value + "\" exception");
                            }
                        }
                        break;
                }
            }

        } catch (XmlFile.InvalidFormat | IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
