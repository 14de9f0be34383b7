/*
 * Stores the editable definition of a user-made solitaire and answers the game engine's per-pile
 * questions from it. Subclass constructors register editor fields, after the deck field added
 * here, through the addField and addTitle helpers; each field's isAvailable hides it unless other
 * fields hold certain values. setFields fills the shared name-to-value map from an XML node, and
 * setPrevState snapshots that map and the text attributes so getChanges can later tell rule edits
 * from attribute edits. save names the file, discards the demo when rules changed, writes through
 * prepareWriter and snapshots again. Engine queries take a pile group number, map it to a pile
 * kind through indexTable, and read field values for that kind.
 */
package com.telsafen.android.custom;

import android.text.Spanned;

import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.BitStack;
import com.telsafen.android.solitaires.CardOrder;
import com.telsafen.android.solitaires.CardsLayout;
import com.telsafen.android.solitaires.CloseRegion;
import com.telsafen.android.solitaires.Condition;
import com.telsafen.android.solitaires.CoordinateX;
import com.telsafen.android.solitaires.CoordinateY;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.RulesTextBuilder;
import com.telsafen.android.ui.XmlFile;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public abstract class CustomGame implements FieldValues {
    /**
     * Settings key for the most recent non-empty author, which the constructor uses to prefill the
     * author of a new game.
     */
    private static final String LAST_AUTHOR_KEY = "LAST_AUTHOR";

    public final BaseGameActivity activity;

    /**
     * Each prev* string is a snapshot taken by setPrevState; getChanges compares it with the
     * current value.
     */
    private String name = "";
    private String prevName = "";
    private String author;
    private String prevAuthor;
    private String comment = "";
    private String prevComment = "";
    /**
     * Null means the game has no file yet; getFileName and save create a unique name on demand.
     */
    private String fileName;
    /**
     * Written to the file only when greater than zero, so the default of -1 leaves the attribute
     * out.
     */
    private int publishId = -1;

    /**
     * Recorded demo data as a string; null means there is no demo, and save sets it back to null
     * whenever the rules change.
     */
    private String demo;

    /**
     * Every registered field in registration order, which is also the order the editor shows them
     * in.
     */
    final private Vector<EditorField> editorFields = new Vector<>();
    /**
     * Holds only values that were set through setField; a name missing here reads as the caller's
     * default in getField.
     */
    final private HashMap<String, FieldValue> fields = new HashMap<>();

    /**
     * Registered first in the constructor, so it comes before any field a subclass adds;
     * getDeckType reads it through this object's getValue rather than from the map.
     */
    final private EditorField deckType;

    private final static int ALL_SUITS_MASK = 0x0F;
    private final static int SPADES_MASK = 0x01;
    private final static int SPADES_DIAMONDS_MASK = 0x05;

    /**
     * Levels returned by getChanges; any rule difference gives CHANGED_RULES even when the text
     * attributes changed too.
     */
    final static int NOT_CHANGED = 0;
    private final static int CHANGED_ATTRIBUTES = 1;
    private final static int CHANGED_RULES      = 2;

    final static String NAME_ATTR     = "Name";
    final static String AUTHOR_ATTR   = "Author";
    final static String TYPE_ATTR     = "Type";
    final static String PUBLISH_ID_ATTR = "PublishId";
    final static String VERSION_ATTR  = "Version";
    final static String SOLITAIRE_TAG = "Solitaire";
    final static String COMMENT_TAG   = "Comment";
    final static String RULES_TAG     = "Rules";
    final static String DEMO_TAG      = "Demo";

    /**
     * Every save writes CURRENT_VERSION into the Version attribute of the root tag.
     */
    final static String GAME_EXTENSION = ".250sol";
    final static int VERSION_6 = 6;
    final static int CURRENT_VERSION = VERSION_6;

    /**
     * Stock locations accepted by getStockAndWasteRulesText; any other value places the stock at
     * the bottom center.
     */
    final static int PACK_AT_TOP = 0;
    final static int PACK_AT_BOTTOM = 1;
    final static int PACK_AT_RIGHT = 2;
    final static int PACK_AT_CENTER = 3;

    /**
     * Pile kinds stored in indexTable; the engine query methods switch on these.
     */
    final static int FOUNDATION_INDEX = 0;
    final static int FOUNDATION2_INDEX = 1;
    final static int TABLEAU_INDEX = 2;
    final static int WASTE_INDEX = 3;
    final static int JOKERS_INDEX = 4;
    final static int FREECELL_INDEX = 5;
    final static int RESERVE_INDEX = 6;
    final static int SECRET_INDEX = 7;
    final static int PYRAMID_INDEX = 8;

    final static int PYRAMID_INDEX_COUNT = 10;

    private final static int INDEX_COUNT = 18;

    /**
     * Maps a pile group number to one of the kind constants above, and indexCount is what
     * getPileGroupCount reports. The queries index the array directly, so a group number of
     * INDEX_COUNT or more throws ArrayIndexOutOfBoundsException.
     */
    int[] indexTable = new int[INDEX_COUNT];
    int indexCount;

    public CustomGame(BaseGameActivity base_activity) {
        activity = base_activity;
        // Both the current and the snapshot author start from the stored last author, so a new
        // game does not count as changed because of its author.
        prevAuthor = author = getSettings().getString(LAST_AUTHOR_KEY, "");

        deckType = new EditorField(this, "Desk", R.string.editor_deck_type, DESK_TYPE_VALUES);
        editorFields.add(deckType);

        // The field map is still empty at this point, so only the name, author and comment are
        // captured.
        setPrevState();
    }

    Settings getSettings() {
        return activity.settings;
    }

    /**
     * Clears the caller's vector and refills it with the fields that are currently visible,
     * keeping registration order; the result must be rebuilt whenever a value that controls
     * availability changes.
     */
    void getAvailableFields(Vector<EditorField> fields) {
        fields.clear();

        for (EditorField field : editorFields) {
            if (field.isAvailable()) {
                fields.add(field);
            }
        }
    }

    void addField(EditorField field) {
        editorFields.add(field);
    }

    /**
     * A title entry; setFields and prepareWriter skip any field whose getName returns null.
     */
    void addTitle(int title_id) {
        editorFields.add(new EditorField(this, title_id));
    }

    void addField(String name, int title_id) {
        editorFields.add(new EditorField(this, name, title_id));
    }

    void addField(String name, int title_id, int min_value, int max_value) {
        editorFields.add(new EditorField(this, name, title_id, min_value, max_value));
    }

    void addField(String name, int title_id, int[] values) {
        editorFields.add(new EditorField(this, name, title_id, values));
    }

    //-------------------------------------------------------------------------

    protected void addRedealField() {
        addField("Redeal", R.string.editor_redeal_count, 0, 5);
    }

    //-------------------------------------------------------------------------

    void addShuffleField() {
        // NumberOfShuffles is offered only while Shuffle is nonzero, and isEnableShuffle reads the
        // same toggle.
        addField("Shuffle", R.string.customize_shuffle_title);
        addField(new EditorField(this, "NumberOfShuffles", R.string.editor_number_of_shuffles, SHUFFLE_VALUES) {
            @Override
            boolean isAvailable() {
                return game.getField("Shuffle") != 0;
            }
        });
    }

    //-------------------------------------------------------------------------

    void addPackField(int[] open_values, int max_waste_count) {
        // The Waste value selects the stock mode: 0 is no stock, 1 deals to waste piles, 2 to the
        // tableau and 3 to the foundations, matching isPackPile and the stock rules text. PackDeal
        // applies to modes 1 and 2; PackRedeal and WasteCount apply only to mode 1.
        addTitle(RulesTextId.STOCK);

        addField("Waste", R.string.editor_pack_waste, open_values);

        addField(new EditorField(this, "PackDeal", R.string.editor_pack_open_count, 1, 5) {
            @Override
            boolean isAvailable() {
                int waste = game.getField("Waste");
                return (waste == 1) || (waste == 2);
            }
        });

        addField(new EditorField(this, "PackRedeal", R.string.editor_pack_round_count, PACK_REDEAL_VALUES) {
            @Override
            boolean isAvailable() {
                return game.getField("Waste") == 1;
            }
        });

        addField(new EditorField(this, "WasteCount", R.string.editor_waste_count, 1, max_waste_count) {
            @Override
            boolean isAvailable() {
                return game.getField("Waste") == 1;
            }
        });
   }

    //-------------------------------------------------------------------------

    protected int getTableauCount() {
        // Reads as 2 until the field has been set, which matches the lowest value the TableauCount
        // field allows.
        return getField("TableauCount", 2);
    }

    void addTableauSizeField() {
        // Every tableau field here is hidden when a subclass reports a figure tableau through
        // isTableauFigure.
        addField(new EditorField(this, "TableauCount", R.string.editor_tableau_count, 2, 20) {
            @Override
            boolean isAvailable() {
                return !game.isTableauFigure();
            }
        });

        // Start size modes, as getTableauStartSize uses them: 0 equal share or fixed size, 1
        // growing by one per pile, 2 shrinking by one per pile, 3 a size set for each pile. With
        // no stock the mode titles come from a separate list.
        addField(new EditorField(this, "TableauStartSizeType", R.string.editor_tableau_start_size_type) {

            @Override
            int[] getValueTitles() {
                return (game.getField("Waste") == 0) ? START_SIZE_TYPE_NO_PACK_VALUES : START_SIZE_TYPE_VALUES;
            }

            @Override
            boolean isAvailable() {
                return !game.isTableauFigure();
            }
        });

        addField(new EditorField(this, "TableauClosed", R.string.editor_tableau_open_title, CARDS_OPENED_VALUES) {
            @Override
            boolean isAvailable() {
                return !game.isTableauFigure();
            }
        });

        // The common size is hidden in mode 0 without a stock, where sizes come from the card
        // count, and in mode 3, where the per-pile fields take over.
        addField(new EditorField(this, "TableauStartSize", R.string.editor_tableau_start_size, 0, 20) {
            public int getTitleId() {
                return (game.getField("TableauStartSizeType") == 0) ?
                        R.string.editor_tableau_start_size:
                        R.string.editor_tableau_start_size_first;
            }

            @Override
            boolean isAvailable() {
                if (game.isTableauFigure()) return false;

                switch (game.getField("TableauStartSizeType")) {
                    case 0:
                        return game.getField("Waste") != 0;
                    case 3:
                        return false;
                    default:
                        return true;
                }
            }
        });

        // Twenty pairs of per-pile fields match the TableauCount limit of 20; each pair shows only
        // for piles below the current TableauCount.
        for (int i = 0; i < 20; i++) {
            addField(new PileSizeEditorField(this, i));
            addField(new CloseCardsEditorField(this, i));
        }
    }

    /**
     * Per-pile start size whose name, TableauStartSize followed by the pile number, is the key
     * read by getTableauStartSize in mode 3.
     */
    private static class PileSizeEditorField extends EditorField {
        final int mIndex;

        PileSizeEditorField(CustomGame game, int index) {
            super(game, "TableauStartSize"+ index, R.string.editor_tableau_start_size, 0, 20);
            mIndex = index;
        }

        @Override
        boolean isAvailable() {
            return !game.isTableauFigure() && (game.getField("TableauStartSizeType") == 3)
                                            && (mIndex < game.getField("TableauCount"));
        }

        @Override
        String getTitle() {
            return game.activity.getString(R.string.editor_tableau_i_start_size, mIndex + 1);
        }
    }

    /**
     * Per-pile bit mask of card positions, where bit i stands for card i+1 counted from the start
     * of the pile; getCloseRegion turns the same key into regions. It is shown only while
     * TableauClosed is 2.
     */
    private static class CloseCardsEditorField extends EditorField {
        final int mIndex;

        CloseCardsEditorField(CustomGame game, int index) {
            super(game, "TableauCloseCards"+index, R.string.editor_pile_i_closed_cards, 0, 0x7FFF);
            mIndex = index;
        }

        @Override
        void editCustomValue(CustomGameListAdapter adapter) {
            // The selection dialog is limited to the pile's current start size and is not opened
            // for an empty pile.
            int maxCard = game.getTableauStartSize(mIndex);
            String fieldName = getName();
            if (maxCard > 0)
                ClosedCardSelect.show(adapter, (fieldName == null) ? "" : fieldName, maxCard, getTitle());
        }

        @Override
        boolean isAvailable() {
            return !game.isTableauFigure()
                    && (game.getField("TableauClosed") == 2)
                    && (mIndex < game.getField("TableauCount"));
        }

        @Override
        String getTitle() {
            return game.activity.getString(R.string.editor_pile_i_closed_cards, mIndex + 1);
        }

        @Override
        boolean isCustom() {
            return true;
        }

        /**
         * Lists the set bits below the pile's start size as positions, joining runs into ranges
         * and ignoring bits at or above maxCard. For example, value 11 (bits 0, 1 and 3) with
         * maxCard 5 gives "1-2, 4".
         */
        @Override
        String getValueText() {
            int value = getValue();
            if (value == 0)
                return "-";

            StringBuilder builder = new StringBuilder();
            int bit = 0x01;
            int maxCard = game.getTableauStartSize(mIndex);
            for (int index = 0; index < maxCard; index++, bit <<= 1) {
                if ((value & bit) == 0)
                    continue;

                if (builder.length() > 0)
                    builder.append(", ");

                // Moves the bit to the next position before the inner loop tests it; the inner
                // loop then extends the run until a clear bit or maxCard.
                bit <<= 1;
                int begin = index + 1;
                int end = begin;
                for (index++; index < maxCard; index++, bit <<= 1) {
                    if ((value & bit) == 0)
                        break;

                    end++;
                }
                builder.append(begin);
                if (end > begin) {
                    builder.append('-');
                    builder.append(end);
                }
            }

            return builder.toString();
        }
    }

    //-------------------------------------------------------------------------

    public void setName(String name) {
        // Values are stored trimmed; a null argument throws NullPointerException, as the later
        // equals checks in getChanges also rely on non-null strings.
        this.name = name.trim();
    }

    public void setAuthor(String author) {
        this.author = author.trim();
        // An empty author is kept on the game but does not replace the stored last author.
        if (this.author.length() > 0)
            activity.settings.setString(LAST_AUTHOR_KEY, this.author);
    }

    void setComment(String comment) {
        this.comment = comment.trim();
    }

    void setPublishId(int id) {
        publishId = id;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The first call may also rename an unnamed game to "My game", because createNewFile does
     * that.
     */
    public String getFileName() {
        if (fileName == null)
            fileName = createNewFile();

        return fileName;
    }

    void setField(String field, int value) {
        // Updating an existing entry in place keeps its snapshot, so the edit shows in getChanges.
        // A new entry starts with equal value and snapshot, so a field first set after
        // setPrevState is not reported as a change.
        FieldValue fieldValue = fields.get(field);
        if (fieldValue != null)
            fieldValue.value = value;
        else
            fields.put(field, new FieldValue(value));
    }

    /**
     * Looks up one attribute per named editor field; a missing attribute leaves the current value
     * as it is, and a non-numeric one is logged and skipped.
     */
    void setFields(XmlFile.Node node, int version) {
        for (EditorField field : editorFields) {
            String field_name = field.getName();
            if (field_name != null) {
                String field_value = node.getAttribute(field_name);
                if (field_value != null)
                    try {
                        setField(field_name, Integer.parseInt(field_value));
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    int getField(String name, int default_value) {
        FieldValue value = fields.get(name);
        return (value != null) ? value.value : default_value;
    }

    int getField(String name) {
        return getField(name, 0);
    }

    /**
     * Hook for subclasses to adjust values after loading; it does nothing here.
     */
    void onLoaded(int version) {}

    /**
     * Must run after loading and after each successful save so that getChanges measures edits from
     * the last stored state.
     */
    void setPrevState() {
        prevName = name;
        prevAuthor = author;
        prevComment = comment;

        for (String name : fields.keySet()) {
            FieldValue value = fields.get(name);
            if (value != null) {
                value.prevValue = value.value;
            }
        }
    }

    /**
     * Only entries in the map are compared, so a field that was never set cannot mark the rules as
     * changed.
     */
    int getChanges() {
        for (String name : fields.keySet()) {
            FieldValue value = fields.get(name);
            if (value != null && value.prevValue != value.value)
                return CHANGED_RULES;
        }

        return (name.equals(prevName) && author.equals(prevAuthor) && comment.equals(prevComment)) ? NOT_CHANGED : CHANGED_ATTRIBUTES;
    }

    /**
     * Clearing the file name makes save create a fresh unique file and register the game with the
     * manager as a new one.
     */
    public boolean saveAsNew(CustomGameManager manager) {
        fileName = null;
        return save(manager);
    }

    /**
     * Builds a file name that does not exist yet in the app's private files directory. Slashes
     * become '-', the listed characters become '_', and a numeric suffix starting at 2 is added on
     * collision: "Klondike.250sol", then "Klondike2.250sol", then "Klondike3.250sol".
     */
    private String createNewFile() {
        String name = this.name.trim();

        String base_name;
        if (name.length() == 0) {
            this.name = "My game";
            base_name = "my_game";
        }
        else { //string may contain invalid file name characters
            base_name = name.replace('/', '-').replace('\\', '-');
            char[] invalid_chars = {'<', '>', '"', '"', '?', '!', '*', '$', '|'};
            for (char ch : invalid_chars)
                base_name = base_name.replace(ch, '_');
        }

        String file_name = base_name + GAME_EXTENSION;
        int index = 2;
        File file = activity.getFileStreamPath(file_name);
        while (file.exists()) {
            file_name = base_name + Integer.toString(index) + GAME_EXTENSION;
            file = activity.getFileStreamPath(file_name);
            index++;
        }
        return file_name;
    }

    /**
     * Produces a Solitaire element with version, name, author, type and optional publish id, then
     * an optional Comment, a Rules element and an optional Demo. Only fields that are available
     * and have a stored value are written, so values behind hidden fields are not kept in the
     * file.
     */
    CustomGameWriter prepareWriter() {
        CustomGameWriter writer = new CustomGameWriter();
        writer.openTag(SOLITAIRE_TAG);
        writer.setAttribute(VERSION_ATTR, CURRENT_VERSION);
        writer.setAttribute(NAME_ATTR, name);
        writer.setAttribute(AUTHOR_ATTR, author);
        writer.setAttribute(TYPE_ATTR, getRulesType().id);

        if (publishId > 0) writer.setAttribute(PUBLISH_ID_ATTR, publishId);

        if (comment.length() > 0) {
            writer.openTag(COMMENT_TAG);
            writer.setData(comment);
            writer.closeTag();
        }

        writer.openTag(RULES_TAG);
        Vector<String> fields = new Vector<>();
        for (EditorField field : editorFields) {
            String name = field.getName();
            if (name != null && field.isAvailable())
                fields.add(name);
        }
        // Sorting by name gives a fixed attribute order that does not depend on registration
        // order.
        Collections.sort(fields);

        for (String name : fields) {
            FieldValue value = this.fields.get(name);
            if (value != null)
                writer.setAttribute(name, value.value);
        }
        writer.closeTag();

        if (demo != null) {
            writer.openTag(DEMO_TAG);
            writer.setData(demo);
            writer.closeTag();
        }

        writer.closeTag();
        return writer;
    }

    public boolean save(CustomGameManager manager) {
        // Only an existing file is checked for changes; a new file is always written in full.
        boolean new_file = (fileName == null);

        if (new_file)
            fileName = createNewFile();
        else switch (getChanges()) {
            // A rule change makes the recorded demo and the manager's stored data for this file
            // stale, so both are dropped before the write; attribute-only changes just rewrite the
            // file.
            case CHANGED_RULES:
                demo = null;
                manager.resetGameData(fileName);
                break;
        }

        CustomGameWriter writer = prepareWriter();
        // On failure nothing is registered and no snapshot is taken, so the edits still count as
        // changes; the generated file name stays set.
        if (!writer.commit(activity, fileName))
            return false;

        if (new_file)
            manager.add(this);

        setPrevState();

        return true;
    }

    public int getRedealCount() {
        return getField("Redeal");
    }

    public boolean isEnableShuffle() {
        return getField("Shuffle") != 0;
    }

    public int getNumberOfShuffles() {
        return getField("NumberOfShuffles");
    }

    public boolean isNoWrap() {
        return getField("Wrap") == 0;
    }

    public boolean isPackUse() {
        return getField("Waste") != 0;
    }

    public int getPackOpen() {
        return getField("PackDeal", 1);
    }

    public int getPackRound() {
        // Stock rounds matter only in the deal-to-waste mode and read as 0 otherwise.
        return (getField("Waste") != 1) ? 0 : getField("PackRedeal");
    }

    public CardOrder getTrashRules(Game game) {
        return new CardOrder();
    }

    public boolean isFoundationPile(int index) {
        int pile_index = indexTable[index];
        return (pile_index == FOUNDATION_INDEX) || (pile_index == FOUNDATION2_INDEX);
    }

    /**
     * Waste piles always take stock cards; foundations do only in Waste mode 3, and the tableau
     * only in mode 2.
     */
    public boolean isPackPile(int index) {
        switch (indexTable[index]) {
            case FOUNDATION_INDEX:
            case FOUNDATION2_INDEX:
                return getField("Waste") == 3;

            case TABLEAU_INDEX:
                return getField("Waste") == 2;

            case WASTE_INDEX:
                return true;
        }

        return false;
    }

    /**
     * Cards can be taken from foundations only when FoundationRemove is nonzero; every other kind
     * returns 1.
     */
    public int getRemoveType(int index) {
        int pile_index = indexTable[index];
        if ((pile_index == FOUNDATION_INDEX) || (pile_index == FOUNDATION2_INDEX))
            return (getField("FoundationRemove") == 0) ? 0 : 1;

        return 1;
    }

    public int getAddType(int index) {
        switch (indexTable[index]) {
            case RESERVE_INDEX:
            case SECRET_INDEX:
            case WASTE_INDEX:
                return 0;
        }

        return 1;
    }

    /**
     * Only joker piles and free cells get their own add order; every other kind returns null.
     */
    public CardOrder getAddRules(Game game, int index) {
        switch (indexTable[index]) {
            case JOKERS_INDEX:
                return new CardOrder(game, 1, 1, true);

            case FREECELL_INDEX:
                return new CardOrder(game, 0, 0, true);
        }

        return null;
    }

    public int getAddSeriesType(int index) {
        return (indexTable[index] == TABLEAU_INDEX) ? getField("TableauSeriesType") : 0;
    }

    /**
     * For the tableau, TableauEmpty 0 gives 1, values 2 and 3 give 2, and any other value falls
     * through to 0.
     */
    public int getAddEmptyType(int index) {
        switch (indexTable[index]) {
            case FOUNDATION_INDEX:
            case FOUNDATION2_INDEX:
                return 2;

            case TABLEAU_INDEX:
                switch (getField("TableauEmpty")) {
                    case 0:
                        return 1;
                    case 2:
                    case 3:
                        return 2;
                }
                break;

            case JOKERS_INDEX:
                return 2;

            case FREECELL_INDEX:
                return 1;
        }

        return 0;
    }

    /**
     * Follows the same TableauEmpty cases as getAddEmptyType, so a value with no entry there also
     * returns 0 here.
     */
    public int getAddEmptyCard(int index) {
        switch (indexTable[index]) {
            case TABLEAU_INDEX:
                switch (getField("TableauEmpty")) {
                    case 0:
                        return 0x000F3FFF;

                    case 2:
                        return 0x000F0002;

                    case 3:
                        return 0x000F2000;
                }
                break;

            case JOKERS_INDEX:
                return 0x000F0001;

            case FREECELL_INDEX:
                return 0x000F3FFF;
        }

        return 0;
    }

    public int getFixedValue(int pile, int deck) {
        return 0;
    }

    /**
     * A foundation holds one 13-card suit sequence and a free cell holds one card; all other kinds
     * have no limit.
     */
    public int getMaxSize(int index) {
        switch (indexTable[index]) {
            case FOUNDATION_INDEX:
            case FOUNDATION2_INDEX:
                return 13;
            case FREECELL_INDEX:
                return 1;
        }
        return Integer.MAX_VALUE;
    }

    public boolean isEmptySource(int index) {
        return indexTable[index] == RESERVE_INDEX;
    }

    public boolean isFixedCard(int index) {
        return ((indexTable[index] == FOUNDATION_INDEX) || (indexTable[index] == FOUNDATION2_INDEX)) && (getField("FoundationFilled") != 0);
    }

    /**
     * Picks the suit of the n-th foundation. With a full deck index 5 gives suit 1. With two suits
     * the result alternates 0, 2, 0, 2, which are the bits set in SPADES_DIAMONDS_MASK. With one
     * suit it is always 0.
     */
    public int getFixedSuit(int index, int deck) {
        switch (getDeckType()) {
            case 0: //Standard French deck
            case 1: //French Deck with two Jokers
            case 2: //Two French decks (104 cards)
            case 3: //French Deck with four Jokers (108 cards)
            default:
                return deck % 4;

            case 4: //Two suits (52 cards)
            case 5: //Two suits (104 cards)
                return (deck % 2) * 2;

            case 6: //One suit (52 cards)
            case 7: //One suit (104 cards)
                return 0;
        }
    }

    /**
     * Tableau piles in mode 0 without a stock report 0 only when the cards split evenly: 52 cards
     * over 4 piles gives 0, over 7 piles 52 % 7 = 3 gives 1.
     */
    public int getStartSizeType(int index) {
        if (indexTable[index] != TABLEAU_INDEX)
            return 0;

        if (getField("TableauStartSizeType") != 0)
            return 1;

        return (getField("Waste") != 0) || (getMaxTableauCardCount() %  getField("TableauCount", 1) == 0) ? 0 : 1;
    }

    /**
     * In mode 0 without a stock the cards are shared out, with the first piles taking the
     * remainder: 52 cards over 7 piles gives 52 / 7 = 7 with remainder 3, so piles 0 to 2 get 8
     * and piles 3 to 6 get 7. Mode 1 with size 1 gives 1, 2, 3 and so on; mode 2 counts down and
     * stops at 0.
     */
    private int getTableauStartSize(int tableau) {
        int size = getField("TableauStartSize");
        switch (getField("TableauStartSizeType")) {
            case 0:
                if (getField("Waste") == 0) {
                    int max_size = getMaxTableauCardCount();
                    // The default of 1 applies only while TableauCount is unset; the editor field
                    // itself never goes below 2.
                    int count = getField("TableauCount", 1);
                    size = max_size / count;
                    if (tableau < max_size % count)
                        size++;
                }
                break;

            case 1:
                size += tableau;
                break;

            case 2:
                size -= tableau;
                if (size < 0)
                    size = 0;
                break;

            case 3:
                size = getField("TableauStartSize" + tableau);
                break;
        }
        return size;
    }

    public int getStartSize(int index, int pile) {
        switch (indexTable[index]) {
            case TABLEAU_INDEX:
                return getTableauStartSize(pile);

            case RESERVE_INDEX:
                return getField("ReserveSize");

            case SECRET_INDEX:
                return 1;

            case FREECELL_INDEX:
                return (getField("FreecellFilled") != 0) ? 1 : 0;
        }

        return 0;
    }

    /**
     * TableauClosed 1 gives 1 and 2 gives 4, the per-card mode whose cards come from
     * getCloseRegion; anything else, like an open reserve, gives 0.
     */
    public int getStartOpenState(int index) {
        switch (indexTable[index]) {
            case TABLEAU_INDEX:
                switch (getField("TableauClosed")) {
                    case 1:
                        return 1;
                    case 2:
                        return 4;
                }
                break;

            case RESERVE_INDEX:
                return (getField("ReserveClosed") != 0) ? 1 : 0;
        }

        return 0;
    }

    public CloseRegion[] getCloseRegion(int index, int pile) {
        // The key is TableauCloseCards followed by the pile number; an unset key reads as 0, and
        // other kinds get an empty array.
        return (indexTable[index] == TABLEAU_INDEX) ? CloseRegion.fromMask(getField("TableauCloseCards" + pile)) : new CloseRegion[0];
    }

    public abstract int getAutoplay();

    public CardOrder getStartCondition(Game game, int pile) {
        return null;
    }

    public int getVisibleType(int index) {
        switch (indexTable[index]) {
            case FOUNDATION_INDEX:
            case FOUNDATION2_INDEX:
                return 1;

            case FREECELL_INDEX:
                return 1;

            case TABLEAU_INDEX:
            case RESERVE_INDEX:
                return 0;

            case SECRET_INDEX:
                return 1;
        }

        return 2;
    }

    public boolean isEmptyAutoAdd(int index) {
        return false;
    }


    /* Getting information about the game */
    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    String getComment() {
        return comment;
    }

    public abstract CustomGameType getRulesType();

    public abstract void prepare();

    public int getPublishId() {
        return publishId;
    }

    int getDeckType() {
        return deckType.getValue();
    }

    /**
     * Counts copies of the selected card set: two full decks give 2 × 52 = 104, two suits of 26
     * cards give 2 for 52 cards and 4 for 104, and one suit of 13 cards gives 4 for 52 and 8 for
     * 104. Joker decks add their jokers on top, as getJokerCount shows.
     */
    public int getDeckCount() {
        switch (getDeckType()) {
            case 2: //Two French decks (104 cards)
            case 3: //French Deck with four Jokers (108 cards)
            case 4: //Two suits (52 cards)
                return 2;

            case 5: //Two suits (104 cards)
            case 6: //One suit (52 cards)
                return 4;

            case 7: //One suit (104 cards)
                return 8;
        }

        return 1; //Standard French deck
    }

    /**
     * One foundation per 13-card suit run: the 104-card and 108-card decks need 8, all others 4.
     */
    int getFoundationCount() {
        switch (getDeckType()) {
            case 2: //Two French decks (104 cards)
            case 3: //French Deck with four Jokers (108 cards)
            case 5: //Two suits (104 cards)
            case 7: //One suit (104 cards)
                return 8;
        }

        return 4;
    }

    int getCardCount() {
        switch (getDeckType()) {
            case 1: //French Deck with two Jokers
                return 54;

            case 2: //Two French decks (104 cards)
            case 5: //Two suits (104 cards)
            case 7: //One suit (104 cards)
                return 104;

            case 3: //French Deck with four Jokers (108 cards)
                return 108;
        }

        return 52;
    }

    public int getJokerCount() {
        switch (getDeckType()) {
            case 1: //French Deck with two Jokers
                return 2;

            case 3: //French Deck with four Jokers (108 cards)
                return 4;
        }

        return 0;
    }

    public int getDeckSuitMask() {
        switch (getDeckType()) {
            case 4: //Two suits (52 cards)
            case 5: //Two suits (104 cards)
                return SPADES_DIAMONDS_MASK;

            case 6: //One suit (52 cards)
            case 7: //One suit (104 cards)
                return SPADES_MASK;
        }

        return ALL_SUITS_MASK;
    }

    /**
     * Returns an empty stack when there is no demo, so callers need not check for null.
     */
    public BitStack getDemoStack() {
        return (demo != null) ? new BitStack(demo) : new BitStack();
    }

    public boolean hasDemo() {
        return demo != null;
    }

    public String getDemo() {
        return demo;
    }

    public void setDemo(String demo) {
        this.demo = demo;
    }

    public abstract Spanned getRulesText();

    /**
     * Adds nothing when there are no free cells; otherwise the count selects an entry of
     * RulesTextId.FREE_CELL, so it must not exceed that array's length.
     */
    void getFreecellsRulesText(RulesTextBuilder r, int freecell_count, int align_index, int condition) {
        if (freecell_count > 0) {
            r.startSection(RulesTextId.FREE_CELL[freecell_count - 1], (align_index == 0) ? RulesTextId.TOP_LEFT : RulesTextId.SECOND_LINE);
            r.addItem((freecell_count == 1) ? RulesTextId.ONLY_ONE_CARD_IN_PILE : RulesTextId.ONLY_ONE_CARD_IN_PILES);
            r.addItem(condition);
            r.addItem(RulesTextId.SPACES_FILLED_ANY);
            r.endSection();
        }
    }

    void getStockAndWasteRulesText(RulesTextBuilder r, int pack_type, int pack_location, int lines_count, int condition) {
        if (pack_type != 0) {
            int pos;
            if (pack_location == PACK_AT_TOP)
                pos = RulesTextId.TOP_RIGHT; //Stock pile is in the top
            else if (pack_location == PACK_AT_BOTTOM)
                pos = RulesTextId.BOTTOM_RIGHT; //Stock pile is in the bottom
            else if (pack_location == PACK_AT_RIGHT)
                pos = (lines_count == 0) ? RulesTextId.TOP_RIGHT : RulesTextId.SECOND_LINE_RIGHT; //Stock pile in on the right side
            else
                pos = RulesTextId.BOTTOM_CENTER;

            // PackDeal counts from 1, so subtracting one gives the array position; an out-of-range
            // value skips the whole stock section but not the waste section below.
            int deals_count = getPackOpen() - 1;
            if ((deals_count >= 0) && (deals_count < RulesTextId.DEALS_TO_WASTE.length)) {
                r.startSection(RulesTextId.STOCK, pos);

                switch (pack_type) {
                    case 1: //to waste
                        r.addItem((getField("WasteCount", 1) == 1) ? RulesTextId.DEALS_TO_WASTE[deals_count] : RulesTextId.DEALS_TO_EACH_WASTE[deals_count]);
                        int redeals_count = getPackRound();
                        if ((redeals_count >= 0) && (redeals_count < RulesTextId.STOCK_REDEALS.length))
                            r.addItem(RulesTextId.STOCK_REDEALS[redeals_count]);
                        break;

                    case 2: //to tableau
                        r.addItem(RulesTextId.DEALS_TO_TABLEAU[deals_count]);
                        break;

                    case 3: //to foundation
                        r.addItem(R.string.deals_to_foundation);
                        break;
                }
                r.endSection();
            }

            if (pack_type == 1) {
                // The waste count picks both the WASTE title entry and, with a single waste, its
                // place next to the stock; zero or less adds no waste section.
                int waste_count = getField("WasteCount", 1);
                if (waste_count <= 0)
                    return;

                if (pack_location == PACK_AT_TOP)
                    pos = RulesTextId.PREVIOUS_TO_STOCK;
                else if (pack_location == PACK_AT_RIGHT)
                    pos = RulesTextId.UNDER_STOCK;
                else
                    pos = (waste_count == 1) ? RulesTextId.PREVIOUS_TO_STOCK : RulesTextId.BOTTOM;

                r.startSection(RulesTextId.WASTE[waste_count - 1], pos);
                r.addItem(condition);
                r.endSection();
            }
        }
    }

    void getJokerPileRulesText(RulesTextBuilder builder, int position) {
        builder.startSection(RulesTextId.JOKER_PILE, position);
        builder.addItem(RulesTextId.BUILD_BY_JOKER);
        builder.addItem(RulesTextId.TOPMOST_JOKER);
        builder.addItem(RulesTextId.SPACE_JOKER);
        builder.endSection();
    }

    public int getGameType() {
        return 0;
    }

    /**
     * Returns how many entries of indexTable are in use.
     */
    public int getPileGroupCount() {
        return indexCount;
    }

    public abstract int getPileCount(int group);

    public abstract CoordinateX getPackX();

    public abstract CoordinateY getPackY();

    public abstract CardsLayout getPortraitLayout(int index);

    public abstract CardsLayout getLandscapeLayout(int index);

    public boolean isFinishPackNotEmpty() {
        return false;
    }

    public abstract CardOrder getSeriesOrder(Game game, int index);

    public abstract Condition getFinishCondition(Game game, int pile_index, Condition next);

    /**
     * Returns the next condition unchanged so that subclasses can add their own condition in front
     * of the chain.
     */
    public Condition getOpenCondition(Game game, int pile_index, Condition next) {
        return next;
    }

    public Condition getPileRemoveCondition(Game game, int pile_index, Condition next) {
        return next;
    }

    public Condition getAddCondition(Game game, int pile_index, Condition next) {
        return next;
    }

    public Condition getAddEmptyCondition(Game game, int pile_index, Condition next) {
        return next;
    }

    public abstract String getGamePurpose();

    public int getSeriesSize(Game game, int pile_index) {
        return 0;
    }


    public boolean isPutAnyCardOnJoker() {
        return false;
    }

    abstract int getMaxColumnCount();

    protected abstract int getMaxTableauCardCount();

    boolean isTableauFigure() {
        return false;
    }

    public int getStartLastCard(int pile_index) {
        return 0;
    }

    /**
     * A field's current value and its snapshot from the last setPrevState; the constructor sets
     * both equal.
     */
    private static class FieldValue {
        int value;
        int prevValue;

        FieldValue(int start_value) {
            value = start_value;
            prevValue = start_value;
        }
    }
}
