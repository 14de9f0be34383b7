/*
 * Loads a playing-card deck from a zip archive, reading its manifest.xml and serving card, suit
 * and joker bitmaps from that archive on request. The constructor opens the archive and feeds the
 * manifest to a SAX parser with this object as the handler, so startElement records image entry
 * names and their pixel sizes while the archive is open. Once parsing ends, the archive is closed.
 * Each later bitmap request reopens the file through loadBitmap and scales the decoded image to
 * the size the caller asks for.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CardDataFile extends CardDataResources implements ContentHandler {

    /**
     * Suits are indexed in SUIT_TAGS order, so index 0 is spades and index 3 is hearts.
     */
    private static final int SUIT_COUNT = 4;

    /**
     * Card values are indexed in VALUE_TAGS order, from ace at 0 to king at 12.
     */
    private static final int VALUE_COUNT = 13;

    private static final String MANIFEST_FILE = "manifest.xml";

    private static final String TAG_DESK = "desk";
    private static final String TAG_SUBSTRATE = "substrate";
    private static final String TAG_JOKER = "joker";
    private static final String TAG_AUTHOR = "author";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_HOMEPAGE = "home";
    private static final String TAG_TITLE = "title";

    private static final String TAG_SUIT = "suit";
    private static final String TAG_SPADES = "spades";
    private static final String TAG_CLUBS = "clubs";
    private static final String TAG_DIAMONDS = "diamonds";
    private static final String TAG_HEARTS = "hearts";

    private static final String[] SUIT_TAGS =
            { TAG_SPADES, TAG_CLUBS, TAG_DIAMONDS, TAG_HEARTS };

    private static final String TAG_ACE = "ace";
    private static final String TAG_TWO = "two";
    private static final String TAG_THREE = "three";
    private static final String TAG_FOUR = "four";
    private static final String TAG_FIVE = "five";
    private static final String TAG_SIX = "six";
    private static final String TAG_SEVEN = "seven";
    private static final String TAG_EIGHT = "eight";
    private static final String TAG_NINE = "nine";
    private static final String TAG_TEN = "ten";
    private static final String TAG_JACK = "jack";
    private static final String TAG_QUEEN = "queen";
    private static final String TAG_KING = "king";

    private static final String[] VALUE_TAGS = {TAG_ACE, TAG_TWO, TAG_THREE, TAG_FOUR,
            TAG_FIVE, TAG_SIX, TAG_SEVEN, TAG_EIGHT, TAG_NINE, TAG_TEN, TAG_JACK, TAG_QUEEN, TAG_KING};

    /**
     * Records an image entry's name and pixel size, measured once while the manifest is parsed, so
     * that suit images can be sorted and chosen without decoding them in full.
     */
    private static class ResourceImage implements Comparable<ResourceImage> {
        final String mFilename;
        final int mWidth;
        final int mHeight;

        /**
         * Throws when the entry is missing or its size cannot be read, so every instance has a
         * positive width and height. Callers catch this and skip the image.
         */
        ResourceImage(ZipFile zipFile, String filename) throws Exception {
            mFilename = filename;
            ZipEntry entry = zipFile.getEntry(filename);
            if (entry != null) {
                InputStream stream = zipFile.getInputStream(entry);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, which fills outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                mWidth = options.outWidth;
                mHeight = options.outHeight;
                if ((mWidth <= 0) || (mHeight <= 0))
                    throw new CardDataException("Invalid bitmap");
            } else throw new CardDataException("File not found");
        }

        /**
         * Orders by height and then by width, so a sorted suit list runs from the shortest image
         * up to the tallest, with narrower images first among equal heights.
         */
        @Override
        public int compareTo(ResourceImage another) {
            if (mHeight == another.mHeight)
                return mWidth - another.mWidth;

            return mHeight - another.mHeight;
        }
    }

    /**
     * Card face images are indexed [suit][value]. An entry stays null when the manifest names no
     * usable file for that card.
     */
    private final ResourceImage[][] mPictureFile = new ResourceImage[SUIT_COUNT][VALUE_COUNT];
    /**
     * Each suit's images are sorted by compareTo. A suit stays null when none of its listed files
     * could be read.
     */
    private final ResourceImage[][] mSuitFile = new ResourceImage[SUIT_COUNT][];
    private ResourceImage mJokerFile = null;
    /**
     * Stays 0 when the desk element has no substrate attribute.
     */
    private int mSubstrateColor;

    private String mAuthor;
    private String mEmail;
    private String mHomePage;
    private String mTitle;

    private final File mFile;
    private final Context mContext;
    /**
     * Non-null only while the constructor parses the manifest. startElement reads entries through
     * it, so the handler callbacks depend on running inside that parse.
     */
    private ZipFile mZipFile;

    public CardDataFile(Context context, File file) throws Exception {
        mContext = context;
        mFile = file;
        // A parse failure propagates out of the constructor, but the finally block still closes
        // the archive.
        mZipFile = new ZipFile(mFile);
        try {
            ZipEntry manifest = mZipFile.getEntry(MANIFEST_FILE);
            if (manifest == null)
                throw new Exception(MANIFEST_FILE + " not found.");

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();

            xmlReader.setContentHandler(this);
            xmlReader.parse(new InputSource(mZipFile.getInputStream(manifest)));
        } finally {
            try {
                mZipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mZipFile = null;
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Accepts "#" plus hex digits, comma-separated components or a plain decimal int, and keeps
     * the given default when a number fails to parse. Any result whose top byte is zero is made
     * opaque, so "#FF0000" gives 0x00FF0000 and then 0xFFFF0000.
     */
    private int stringToColor(String str, int color) {
        try {
            if ((str != null) && (str.length() > 0)) {
                if (str.charAt(0) == '#')
                    color = (int) Long.parseLong(str.substring(1), 16);
                else if (str.indexOf(',') > 0) {
                    int value = 0;
                    Scanner scanner = new Scanner(str);
                    scanner.useDelimiter(",");
                    while (scanner.hasNext()) {
                        String s = scanner.next();
                        int n;
                        // A component containing a dot is read as a fraction of 255, so 0.5
                        // becomes 127 after truncation.
                        if (s.indexOf('.') >= 0)
                            n = (int) (Float.parseFloat(s) * 255);
                        else
                            n = Integer.parseInt(s);

                        // Each component shifts in as the next low byte, so "255,128,0" builds
                        // 0xFF8000, which becomes 0xFFFF8000 once the alpha rule applies.
                        value = (value << 8) | (n & 0xFF);
                    }
                    color = value;
                } else
                    color = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if ((color & 0xFF000000) == 0)
            color |= 0xFF000000;

        return color;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    /**
     * Tag names are matched without regard to case. The desk element supplies the joker, the
     * substrate colour and the text fields, and a suit element supplies that suit's size variants
     * and its card faces. Any other element is ignored.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase(TAG_DESK)) {
            int index = atts.getIndex(TAG_JOKER);
            if (index >= 0) {
                try {
                    // A joker entry that is missing or unreadable is logged, and mJokerFile keeps
                    // its earlier value.
                    mJokerFile = new ResourceImage(mZipFile, atts.getValue(index));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            index = atts.getIndex(TAG_SUBSTRATE);
            if (index >= 0)
                mSubstrateColor = stringToColor(atts.getValue(index), 0xFFFFFFFF);

            index = atts.getIndex(TAG_AUTHOR);
            if (index >= 0)
                mAuthor = atts.getValue(index);

            index = atts.getIndex(TAG_EMAIL);
            if (index >= 0)
                mEmail = atts.getValue(index);

            index = atts.getIndex(TAG_HOMEPAGE);
            if (index >= 0)
                mHomePage = atts.getValue(index);

            index = atts.getIndex(TAG_TITLE);
            if (index >= 0)
                mTitle = atts.getValue(index);

        } else {
            for (int suit = 0; suit < SUIT_COUNT; suit++) {
                if (localName.equalsIgnoreCase(SUIT_TAGS[suit])) {
                    // The suit attribute lists several image files separated by semicolons, for
                    // example different sizes of the same pip. Any file that cannot be read is
                    // dropped from the list.
                    int index = atts.getIndex(TAG_SUIT);
                    if (index >= 0) {
                        String str = atts.getValue(index);
                        if (str != null) {
                            Scanner scanner = new Scanner(str);
                            scanner.useDelimiter(";");
                            Vector<ResourceImage> s = new Vector<ResourceImage>();
                            while (scanner.hasNext()) {
                                try {
                                    s.add(new ResourceImage(mZipFile, scanner.next()));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            if (s.size() > 0) {
                                mSuitFile[suit] = new ResourceImage[s.size()];
                                // Sorting here lets getSuit scan the list in order of height and
                                // width.
                                Collections.sort(s);
                                s.toArray(mSuitFile[suit]);
                            }
                        }
                    }

                    for (int value = 0; value < VALUE_COUNT; value++) {
                        index = atts.getIndex(VALUE_TAGS[value]);
                        if (index >= 0) {
                            try {
                                mPictureFile[suit][value] =
                                        new ResourceImage(mZipFile, atts.getValue(index));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // A tag matches at most one suit, so the search stops after the first match.
                    break;
                }
            }
        }
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getHomePage() {
        return mHomePage;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Opens the archive afresh on each call because the constructor has already closed the shared
     * one. It returns null when the name is null, the entry is absent or decoding fails. When the
     * options only request bounds, the result is null, but the sizes are written into the options.
     */
    private Bitmap loadBitmap(String filename, BitmapFactory.Options options) {
        if (filename == null)
            return null;

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(mFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            ZipEntry entry = zipFile.getEntry(filename);
            if (entry != null) {
                InputStream stream = zipFile.getInputStream(entry);

                return (options == null ) ?
                       BitmapFactory.decodeStream(stream) :
                       BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private Bitmap scaleImage(Bitmap image, int new_width, int new_height) {
        int width = image.getWidth();
        int height = image.getHeight();

        Matrix matrix = new Matrix();
        // The axes scale separately, so callers work out the aspect-preserving height or width
        // themselves.
        matrix.postScale(((float) new_width) / width, ((float) new_height / height));
        return Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
    }

    /**
     * Scales the face to the requested width and keeps the aspect ratio. A 200×300 image asked for
     * at width 100 becomes 100×150, which is then passed to makeTransparentAngle with the given
     * angle.
     */
    @Override
    public Bitmap getPicture(final int card, final int suit, final int width, final int angle) {
        if (mPictureFile[suit][card] == null)
            return null;

        Bitmap photo = loadBitmap(mPictureFile[suit][card].mFilename, null);
        if (photo == null)
            return null;

        if (photo.getWidth() != width)
            photo = scaleImage(photo, width, photo.getHeight() * width / photo.getWidth());

        makeTransparentAngle(photo, angle);
        return photo;
    }

    /**
     * Reads only the bounds of each card face and returns the tallest height any of them would
     * have once scaled to the given width. For example, 200×300 at width 100 gives 150. The result
     * is 0 when there are no faces.
     */
    @Override
    public int getMaxPictureHeight(int width) {
        int result = 0;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        for (int suit = 0; suit < SUIT_COUNT; suit++)
            for (int value = 0; value < VALUE_COUNT; value++)
                if (mPictureFile[suit][value] != null) {
                    // The sizes are reset on each pass so that a failed read does not leave the
                    // previous card's size in the options.
                    options.inJustDecodeBounds = true;
                    options.outWidth = 0;
                    options.outHeight = 0;
                    loadBitmap(mPictureFile[suit][value].mFilename, options);
                    if ((options.outHeight > 0) && (options.outWidth > 0)) {
                        int h = options.outHeight * width / options.outWidth;
                        if (h > result)
                            result = h;
                    }
                }

        return result;
    }

    /**
     * Looks first for a stored variant of exactly the requested height that fits within the width,
     * and returns it unscaled. Failing that, it scales the variant whose width is nearest the
     * request. Returns null when the suit has no images or the chosen file cannot be decoded.
     */
    @Override
    public Bitmap getSuit(int suit, int width, int height) {
        if ((mSuitFile[suit] == null) || (mSuitFile[suit].length == 0))
            return null;

        int distance = Math.abs(mSuitFile[suit][0].mWidth - width);
        ResourceImage nearestImage = mSuitFile[suit][0];

        for (int i = 0; i < mSuitFile[suit].length; i++) {
            if (mSuitFile[suit][i].mHeight == height) {
                if (mSuitFile[suit][i].mWidth <= width)
                    return loadBitmap(mSuitFile[suit][i].mFilename, null);

                // Because the list is sorted, earlier entries are narrower variants of the same
                // height or shorter images. The first one that fits the width is returned
                // unscaled.
                for (int j = i - 1; j >= 0; j--)
                    if (mSuitFile[suit][j].mWidth <= width)
                        return loadBitmap(mSuitFile[suit][j].mFilename, null);
            }

            int dst = Math.abs(mSuitFile[suit][i].mWidth - width);
            if (dst < distance) {
                distance = dst;
                nearestImage = mSuitFile[suit][i];
            }
        }

        Bitmap suitBitmap = loadBitmap(nearestImage.mFilename, null);
        if (suitBitmap == null)
            return null;

        // The image is first scaled to the requested height. If that makes it too wide, it is
        // scaled to the width instead. For example, a 40×60 image asked for at 25×30 becomes
        // 20×30.
        if (suitBitmap.getHeight() != height) {
            int new_width = suitBitmap.getWidth() * height / suitBitmap.getHeight();
            if (new_width <= width)
                return scaleImage(suitBitmap, new_width, height);

            return scaleImage(suitBitmap, width, suitBitmap.getHeight() * width / suitBitmap.getWidth());
        }

        return suitBitmap;
    }

    /**
     * Returns the joker unscaled when its height matches and it fits the width. Otherwise it is
     * scaled to the requested height, or to the width when that height would make it too wide,
     * with the aspect ratio kept in both cases.
     */
    @Override
    public Bitmap getJoker(int width, int height) {
        if (mJokerFile == null)
            return null;

        Bitmap jokerBitmap = loadBitmap(mJokerFile.mFilename, null);
        if (jokerBitmap == null)
            return null;

        if ((jokerBitmap.getHeight() == height) && (jokerBitmap.getWidth() <= width))
            return jokerBitmap;

        int new_width = jokerBitmap.getWidth() * height / jokerBitmap.getHeight();

        if (new_width <= width)
            return scaleImage(jokerBitmap, new_width, height);

        return scaleImage(jokerBitmap, width, jokerBitmap.getHeight() * width / jokerBitmap.getWidth());
    }

    @Override
    public int getSubstrateColor() {
        return mSubstrateColor;
    }
}
