/*
 * Parses XML bytes into a tree of Node objects, each holding a tag, attributes, children and text.
 * On Android 7.0 and later, load first runs the platform SAX parser with this class as the
 * handler: startElement builds nodes on the nodes stack, characters appends text to the top node,
 * and endElement pops it. If that path fails, finds no element, or the platform is older, the byte
 * constructor runs a hand-written scanner over the UTF-8-decoded text. The scanner keeps pos, line
 * and lineStart for error messages; currentNode is the open element and the stack holds its
 * ancestors. Malformed input ends in InvalidFormat.
 */
package com.telsafen.android.ui;

import android.os.Build;
import android.util.Log;

import com.telsafen.android.solitaires.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlFile extends DefaultHandler {
    /**
     * A Node's content collects all text directly inside the element in document order, including
     * text that lies between its child elements.
     */
    public static class Node {
        private final HashMap<String, String> attributes = new HashMap<>();
        /**
         * Children, kept in document order.
         */
        private final Vector<Node> nodes = new Vector<>();
        private final StringBuilder content = new StringBuilder();
        public final String Tag;

        Node(String tag) {
            Tag = tag;
        }

        public String getAttribute(String name) {
            return attributes.get(name);
        }

        public String getAttribute(String name, String def) {
            String res = getAttribute(name);
            return res != null ? res : def;
        }

        /**
         * Returns the first direct child with exactly this tag, or null. Deeper descendants are
         * not searched.
         */
        public Node getNode(String tag) {
            for (Node node : nodes) {
                if (node.Tag.equals(tag))
                    return node;
            }
            return null;
        }

        /**
         * Returns a new array each time, so changing the array does not change this node's
         * children.
         */
        public Node[] getNodes() {
            Node[] list = new Node[nodes.size()];
            nodes.toArray(list);
            return list;
        }

        public String getContent() {
            return content.toString();
        }
    }

    public static class InvalidFormat extends Exception {
        private InvalidFormat(String message) {
            super(message);
        }
    }

    /**
     * Set by whichever parser path opens the first top-level element. load returns this field.
     */
    private Node mRootNode;
    /**
     * Stays null in the SAX constructor. Only the fallback scanner uses data, size, pos, line and
     * lineStart.
     */
    private final char[] data;
    private final int size;
    /**
     * line is 1-based, and lineStart is the index just after the last newline passed. Only
     * skipSpaces advances these two, so a newline inside text or a tag does not change them.
     */
    private int pos, line, lineStart;
    private Node currentNode;
    /**
     * In the scanner this stack holds the ancestors of currentNode, not currentNode itself. In SAX
     * mode it holds every open element, with the innermost on top.
     */
    private final Stack<Node> nodes;

    /**
     * Used only as a SAX handler. The final fields that the scanner needs are left empty.
     */
    private XmlFile() {
        mRootNode = null;
        data = null;
        nodes = new Stack<>();
        pos = 0;
        size = 0;
        line = 1;
        lineStart = 0;
        currentNode = null;
    }

    private XmlFile(byte[] file) throws InvalidFormat {
        mRootNode = null;
        nodes = new Stack<>();
        pos = 0;
        line = 1;
        lineStart = 0;
        currentNode = null;

        // A null result is treated as undecodable input.
        String text = Utils.utf8ToString(file);
        if (text == null)
            throw new InvalidFormat("Invalid xml file");


        // CRLF and then any lone CR become LF, so skipSpaces only has to count '\n'. For example,
        // "a\r\nb\rc" becomes "a\nb\nc".
        text = text.replace("\r\n", "\n");
        data = text.replace('\r', '\n').toCharArray();

        size = data.length;

        // Most look-ahead reads data[pos + k] without a bounds check. A truncated document
        // therefore runs past the end, and that exception is reported here as an unexpected end of
        // file.
        try {
            parse();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw new InvalidFormat("Unexpected end of file");
        }

        // Input with no element at all, such as only a comment or a processing instruction, leaves
        // the root unset.
        if (mRootNode == null)
            throw new InvalidFormat("Empty xml file");
    }

    /**
     * The file stream is closed by the stream overload.
     */
    public static Node load(File file) throws IOException, InvalidFormat {
        return load(new FileInputStream(file));
    }

    /**
     * Reads available() bytes in a single read. A shorter read is logged, not thrown. The stream
     * is closed here in every case, so the caller must not reuse it.
     */
    public static Node load(InputStream stream) throws IOException, InvalidFormat {
        int len = stream.available();
        byte[] data = new byte[len];
        if (stream.read(data) != len) {
            Log.e("XmlFile.Node.load", "Incomplete reading of data");
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any SAX error is printed and control falls through to the scanner, which then reports
        // the problem as InvalidFormat with a line and position. A SAX run that finds no element
        // also falls through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                XmlFile handler = new XmlFile();
                SAXParser parser = factory.newSAXParser();
                parser.parse(new ByteArrayInputStream(data), handler);
                if (handler.mRootNode != null)
                    return handler.mRootNode;
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }
        }

        // The constructor throws for undecodable, truncated or element-free input, so the root
        // returned here is never null.
        XmlFile file = new XmlFile(data);

        return file.mRootNode;
    }

    /**
     * Same two-stage path as the stream overload, working on an in-memory array.
     */
    public static Node load(byte[] data) throws InvalidFormat {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                XmlFile handler = new XmlFile();
                SAXParser parser = factory.newSAXParser();
                parser.parse(new ByteArrayInputStream(data), handler);
                if (handler.mRootNode != null)
                    return handler.mRootNode;
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }
        }

        XmlFile file = new XmlFile(data);

        return file.mRootNode;
    }

    /**
     * Builds a message with the line number, the column (pos - lineStart), the text of the current
     * line and a caret under the column. For example, with the line "<a b=1>" and pos on '1', the
     * column is 5, so five spaces are written and then '^'.
     */
    private InvalidFormat createInvalidFormatException(String message) {
        int len = pos - lineStart;

        // lineEnd is a length counted from lineStart, not an absolute index. It starts at the
        // column and grows to the next newline or to the end of the data.
        int lineEnd = len;
        while ((lineStart + lineEnd < size) && (data[lineStart + lineEnd] != '\n'))
            lineEnd++;

        StringBuilder builder = new StringBuilder(message);
        builder.append("\nLine: ");
        builder.append(line);
        builder.append("; Position: ");
        builder.append(len);
        builder.append("\n");
        // Tabs become spaces so that the one-space-per-column caret line stays aligned.
        builder.append(new String(data, lineStart, lineEnd).replace('\t', ' '));
        builder.append("\n");
        for (int i = 0; i < len; i++)
            builder.append(' ');
        builder.append('^');

        return new InvalidFormat(builder.toString());
    }

    /**
     * A single pass over data. A '<' dispatches on the next character: closing tag, comment or
     * CDATA, processing instruction, or opening tag. Any other character is text, with entities
     * decoded inline.
     */
    private void parse() throws InvalidFormat {
        skipSpaces();

        while (pos < size) {
            char ch = data[pos];
            if (ch == '<') {
                // Kept so that errors about a closing tag point at its '<'.
                int start = pos;
                pos++;
                switch (data[pos]) {
                    case '/':
                        if (currentNode == null) {
                            pos = start;
                            throw createInvalidFormatException("Unexpected closing tag");
                        }
                        pos++;
                        String tag = parseTag();
                        // The closing tag must match the open element exactly and be followed
                        // directly by '>'. For example, "</a >" fails, because parseTag stops at
                        // the space.
                        if (!currentNode.Tag.equals(tag) || (data[pos] != '>')) {
                            pos = start;
                            throw createInvalidFormatException("Unexpected closing tag. Needs </" + currentNode.Tag + ">.");
                        }
                        pos++;
                        // Popping restores the parent. An empty stack means the root has closed,
                        // so later text is dropped, and a later top-level element would replace
                        // mRootNode.
                        if (nodes.empty()) {
                            currentNode = null;
                        } else { currentNode = nodes.pop(); }
                        break;
                    case '!':
                        pos++;
                        // A comment is skipped up to the first "-->". An unterminated comment runs
                        // off the array and surfaces as the end-of-file error.
                        if (data[pos] == '-' && data[pos + 1] == '-') {
                            pos = pos + 2;
                            while (true) {
                                if ((data[pos] == '-') && (data[pos + 1] == '-') && (data[pos + 2] == '>')) {
                                    pos = pos + 3;
                                    break;
                                } else pos++;
                            }
                        } else if ((data[pos] == '[') && (data[pos + 1] == 'C') && (data[pos + 2] == 'D')
                                && (data[pos + 3] == 'A') && (data[pos + 4] == 'T') && (data[pos + 5] == 'A')
                                && (data[pos + 6] == '[')) {
                            // CDATA is copied verbatim into the open element, with no entity
                            // decoding, up to "]]>".
                            pos = pos + 7;
                            while (true) {
                                if ((data[pos] == ']') && (data[pos + 1] == ']') && (data[pos + 2] == '>')) {
                                    pos = pos + 3;
                                    break;
                                }
                                if (currentNode != null) currentNode.content.append(data[pos]);
                                pos++;
                            }
                        } else {
                            throw createInvalidFormatException("Invalid format");
                        }
                        break;
                    // Processing instructions, such as the XML declaration, are skipped without
                    // being read.
                    case '?':
                        pos++;
                        parseProcessingInstruction();
                        break;
                    default:
                        // The new element becomes a child of currentNode, and currentNode is
                        // pushed so its closing tag can restore it. The first top-level element
                        // becomes the root.
                        Node node = new Node(parseTag());
                        if (currentNode != null) {
                            nodes.push(currentNode);
                            currentNode.nodes.add(node);
                        } else {
                            mRootNode = node;
                        }
                        currentNode = node;
                        parseAttributes();
                        // A self-closing "<x/>" restores the parent at once. Otherwise pos steps
                        // over '>' and skipSpaces drops any whitespace right after the opening
                        // tag, so that whitespace never reaches content.
                        if ((data[pos] == '/') && (data[pos + 1] == '>')) {
                            if (nodes.empty()) {
                                currentNode = null;
                            } else {
                                currentNode = nodes.pop();
                            }
                            pos = pos + 2;
                        } else {
                            pos++;
                            skipSpaces();
                        }
                }
                // Skips the text handling below, so '<' is never stored as content.
                continue;
            } else {
                // pos now points at the character after ch, which is what the entity switch
                // inspects.
                pos++;
                // The last character of the text is dropped at end of data
                if (pos >= size)
                    return;

                // A recognised entity replaces ch and moves pos past its ';'. An unknown one, such
                // as "&nbsp;", leaves ch as '&', and the rest is then read as ordinary text, so it
                // is stored unchanged.
                if (ch == '&') {
                    switch (data[pos]) {
                        // len counts the characters before ';'. For example, "&#x41;" parses "41"
                        // in base 16 and "&#65;" parses "65" in base 10; both give 'A'. The char
                        // cast keeps only the low 16 bits.
                        case '#':
                            pos++;
                            int len = 0;
                            while (data[pos + len] != ';')
                                len++;

                            try {
                                ch = switch (data[pos]) {
                                    case 'x', 'X' -> (char) Integer.parseInt(new String(data, pos + 1, len - 1), 16);
                                    default -> (char) Integer.parseInt(new String(data, pos, len), 10);
                                };
                            } catch (NumberFormatException e) {
                                if (currentNode != null) {
                                    currentNode.content.append("&#");
                                    for (int i = 0; i < len; i++)
                                        currentNode.content.append(data[pos + i]);
                                    ch = ';';
                                }
                            }
                            // Skips the reference body and its ';'.
                            pos += len + 1;
                            break;
                        case 'l':
                            if ((data[pos+1] == 't') && (data[pos+2] == ';')) {
                                pos += 3;
                                ch = '<';
                            }
                            break;
                        case 'g':
                            if ((data[pos+1] == 't') && (data[pos+2] == ';')) {
                                pos += 3;
                                ch = '>';
                            }
                            break;
                        case 'a':
                            if ((data[pos+1] == 'm') && (data[pos+2] == 'p') && (data[pos+3] == ';')) {
                                pos += 4;
                                ch = '&';
                            } else if ((data[pos+1] == 'p') && (data[pos+2] == 'o') && (data[pos+3] == 's') && (data[pos+4] == ';')){
                                pos += 5;
                                ch = '\'';
                            }
                            break;
                        case 'q':
                            if ((data[pos+1] == 'u') && (data[pos+2] == 'o') && (data[pos+3] == 't') && (data[pos+4] == ';')) {
                                pos += 5;
                                ch = '"';
                            }
                            break;
                    }
                }

                // Text outside any element, before the root opens or after it closes, is dropped.
                if (currentNode != null) {
                    currentNode.content.append(ch);
                }
            }
        }
    }

    /**
     * Called only by parseProcessingInstruction.
     */
    private void checkPos() throws InvalidFormat {
        if (pos >= size) {
            throw new InvalidFormat("Unexpected end of file");
        }
    }

    /**
     * A name must start with ':', '_' or a letter, and may go on with digits, '-' and '.'. pos is
     * left on the first character after the name. For example, "item-2 a='1'" returns "item-2"
     * with pos on the space.
     */
    private String parseTag() throws InvalidFormat {
        char ch = data[pos];
        if (!((ch == ':') || (ch == '_') || Character.isLetter(ch))) {
            throw createInvalidFormatException("Invalid format");
        }
        int start = pos;
        while (true) {
            pos++;
            ch = data[pos];
            if (!((ch == ':') || (ch == '_') || (ch == '-') || (ch == '.') || ((ch >= '0') && (ch <= '9')) || Character.isLetter(ch))) {
                break;
            }
        }
        return new String(data, start, pos - start);
    }

    /**
     * Reads pairs of name and quoted value until '>' or "/>", leaving pos on that character for
     * parse. A name with no '=' adds no entry. A repeated name keeps its last value. A value ends
     * at the first matching quote, so the other quote kind may appear inside it.
     */
    private void parseAttributes() throws InvalidFormat {
        while (true) {
            skipSpaces();
            char ch = data[pos];
            if (ch == '>' || (ch == '/') && (data[pos + 1] == '>')) {
                break;
            }
            String name = parseTag();
            skipSpaces();
            if (data[pos] == '=') {
                pos++;
                skipSpaces();
                ch = data[pos];
                if(ch != '\'' && ch != '"') {
                    throw createInvalidFormatException("Invalid value of attribute");
                }
                char quote = ch;
                int start = pos + 1;
                do {
                    pos++;
                    ch = data[pos];
                } while (ch != quote);

                // Entities in attribute values are decoded separately, because the text scanner's
                // inline decoding only runs on element text.
                String value = convertText(new String(data, start, pos - start));
                pos++;
                if (currentNode != null) {
                    currentNode.attributes.put(name, value);
                }
            }
        }
    }

    /**
     * Decodes the same named and numeric entities as parse, but on a String. Unknown or malformed
     * references are written back unchanged. For example, "a&lt;b&amp;c" gives "a<b&c", while
     * "x&amp" with no ';' copies "&amp" as is and stops.
     */
    private String convertText(String text) {
        int position = text.indexOf('&');
        if (position < 0)
            return text;

        try {
            StringBuilder res = new StringBuilder();
            int len = text.length();

            int start = 0;
            int end;
            while (position >= 0) {
                if (start < position)
                    res.append(text.substring(start, position));

                end = text.indexOf(';', position + 1);
                if (end < 0) {
                    res.append(text.substring(position));
                    // The rest is already copied, so start is set to -1 to skip the tail append
                    // below.
                    start = end;
                    break;
                }

                String entity = text.substring(position + 1, end);
                switch(text.charAt(position + 1)) {
                    case '#':
                        try {
                            // entity excludes '&' and ';', so for "&#x41;" it is "#x41" and
                            // substring(2) is "41". An empty "&#;" throws here, and the handler at
                            // the end returns the text undecoded.
                            switch(entity.charAt(1)) {
                                case 'x', 'X' ->
                                        res.append((char) Integer.parseInt(entity.substring(2), 16));
                                default -> res.append((char) Integer.parseInt(entity.substring(1)));
                            }

                        } catch (NumberFormatException e) {
                            res.append('&')
                                    .append(entity)
                                    .append(';');
                        }
                        break;
                    case 'l' :
                        if (entity.equals("lt"))
                            res.append('<');
                        else
                            res.append('&')
                                    .append(entity)
                                    .append(';');
                        break;
                    case 'g' :
                        if (entity.equals("gt"))
                            res.append('>');
                        else
                            res.append('&')
                                    .append(entity)
                                    .append(';');
                        break;
                    case 'a' :
                        if (entity.equals("apos"))
                            res.append('\'');
                        else if (entity.equals("amp"))
                            res.append('&');
                        else
                            res.append('&')
                                    .append(entity)
                                    .append(';');
                        break;
                    case 'q' :
                        if(entity.equals("quot"))
                            res.append('"');
                        else
                            res.append('&')
                                    .append(entity)
                                    .append(';');
                        break;
                    default:
                        res.append('&')
                                .append(entity)
                                .append(';');
                        break;
                }
                // Decoding resumes after ';' at the next '&'.
                start = end + 1;
                position = text.indexOf('&', start);
            }

            if ((start >= 0) && (start < len))
                res.append(text.substring(start));
            return res.toString();
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Skips to the first "?>". If none is found, the read runs off the end and is reported as an
     * unexpected end of file.
     */
    private void parseProcessingInstruction() throws InvalidFormat {
        while (true) {
            checkPos();

            if ((data[pos] == '?') && (data[pos + 1] == '>')) {
                pos += 2;
                break;
            }

            pos++;
        }
    }

    /**
     * Skips spaces, tabs and newlines only, counting each newline for error messages. This relies
     * on the CR normalisation done in the constructor.
     */
    private void skipSpaces() {
        while (pos < size) {
            switch (data[pos]) {
                case ' ':
                case '\t':
                    pos++;
                    break;
                case '\n':
                    line++;
                    lineStart = pos+1;
                    pos++;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * The tag is the qualified name as the parser reports it. Attributes whose name or value is
     * null are left out.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attr) {
        Node node = new Node(qName);
        for (int i = 0; i < attr.getLength(); i++) {
            String name =  attr.getQName(i);
            String value = attr.getValue(i);
            if ((name != null) && (value != null)) {
                node.attributes.put(name, value);
            }
        }

        // The first element opened becomes the root.
        if (mRootNode == null) {
            mRootNode = node;
        }

        // The new node is attached to its parent on the stack before being pushed.
        if (!nodes.empty()) {
            nodes.peek().nodes.add(node);
        }

        nodes.push(node);
    }

    @Override
    public void endElement (String uri, String localName, String qName) {
        // The tag is not checked, because the SAX parser itself enforces matching start and end
        // tags.
        nodes.pop();
    }

    /**
     * One run of text may arrive in several calls, and appending joins them. Here, unlike the
     * scanner, whitespace after an opening tag is kept, and entities arrive already decoded.
     */
    @Override
    public void characters(char[] ch,int start, int length) {
        if (!nodes.empty()) {
            nodes.peek().content.append(ch, start, length);
        }
    }
}
