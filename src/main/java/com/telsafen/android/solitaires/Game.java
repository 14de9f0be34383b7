/*
 * Holds one solitaire layout (pack, pile groups and a flat array of all their piles) and builds it
 * either from a custom game description or by reading packed rule bits in a fixed order. Card
 * moves between piles and the pack either run immediately or start a CardAnimation that finishes
 * the move, and both paths end by running an optional GameAction. Layout and repaint are requested
 * through two flags that correctAndRedrawIfNeed consumes, recomputing positions only once card
 * sizes exist. Dealing, redealing and shuffling reset piles, refill the pack and hand off to
 * DealAction, which steps through the piles by index. Subclasses supply the shuffle and redeal
 * hooks, the swipe handler and the toolbar.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitaires.animation.CardAnimation;
import com.telsafen.android.solitaires.animation.CardMoveAnimation;
import com.telsafen.android.solitaires.animation.CardsMoveAnimation;
import com.telsafen.android.solitaires.animation.CardsMoveFromPackAnimation;
import com.telsafen.android.solitaires.animation.CardsMoveToPackAnimation;
import com.telsafen.android.storage.Storage;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;
import com.telsafen.android.ui.SwipeGestureHandler;
import com.telsafen.android.ui.Toolbar;

import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

public abstract class Game implements Command.Listener, SwipeGesture.Listener {

    /**
     * Autoplay levels. getAutoplayType maps the user setting onto these, and a rule value above 1
     * (AUTOPLAY_TWO or AUTOPLAY_ALL) also turns on isUseCardLock in both constructors.
     */
    public static final int AUTOPLAY_DISABLED = 0;
    public static final int AUTOPLAY_TWO = 2;
    public static final int AUTOPLAY_ALL = 3;

    /**
     * Pack round count at or above which getCustomizeMask treats the rounds as unlimited and
     * offers no unlimited-round option.
     */
    static final int UNLIMITED_PACK_ROUND = 11;

    /**
     * Screen types chosen in setScreenSize: landscape when the view is at least ten normal card
     * widths wide.
     */
    private static final int SCREEN_NORMAL = 0;
    static final int SCREEN_LANDSCAPE = 1;

    /**
     * Set by setScreenSize; correctPackAndPiles centres pyramid layouts between its top and
     * bottom.
     */
    public final Rect screen = new Rect(); //Размеры игрового поля

    /**
     * Null until setScreenSize has a positive size, and again after releaseCardData; draw and
     * correctAndRedrawIfNeed skip layout work while it is null.
     */
    private CardData cardData;

    /**
     * Set by needCorrect and the move methods; cleared only after correctPackAndPiles has run with
     * card data present.
     */
    private boolean isNeedCorrect;

    /**
     * Cleared by draw and by correctAndRedrawIfNeed after it has invalidated the view.
     */
    private boolean isNeedRedraw;

    public final Pack pack; //Колода

    final PileGroup[] groups; //Группа куч

    final Pile[] piles; //Массив всех куч в игре

    final GameView gameView; //Виджет игры, вызывает перерисовку поля

    final GameActivity activity;

    /**
     * Emptied at the start of every dealStart call.
     */
    final CardList trash = new CardList();

    /**
     * Number of bits used for a pile group index. The custom constructor computes it from the
     * group count; the built-in one reads it from the rule bits.
     */
    final int indexSize;

    final int gameType; //Тип пасьянса

    /**
     * Touch tolerance and extra drawing offset in pixels: 16 and 2 units multiplied by the
     * activity scale, truncated. At scale 1.5 they are 24 and 3.
     */
    final int TOUCH_AREA;
    final int ADDITION_OFFSET;

    /**
     * Number of groups flagged as foundations, not the number of foundation piles.
     */
    private final int foundationGroupCount; //Количество ячеек которые есть группы foundation-куч
    final Pile[] foundations; //Все кучи foundation
    final Pile[] notFoundations; //Кучи не входящие в группу foundation

    /**
     * True exactly when redealCount is above zero.
     */
    final boolean isEnableRedeal; //Флаг включения сдачи пулы

    final int redealCount; //Количество пулов

    private final boolean isEnableMirror; //Флаг зеркальной раскладки

    final boolean isDealByOne; //Флаг сдачи по одной карте в каждую кучу

    /**
     * Only game type 1 read from rule bits gets real rules; other built-in types get a default
     * CardOrder, and custom games take theirs from the description.
     */
    final CardOrder trashRule; //Правила какие карты можно выкладывать в trash

    private final int autoplayType; //Тип автовыкладывания карт в ячейки

    /**
     * Derived from the rule's autoplay type, not from the user's autoplay setting.
     */
    final boolean isUseCardLock;  //Флаг блокировки уже перемещённых карт

    final boolean isNoWrap; //Флаг запрещающий перемещать стопку карт с последней
    // на первую и обратно

    private boolean isDeal = false; //Идёт раздача карт

    /**
     * Either SCREEN_NORMAL or SCREEN_LANDSCAPE; selects which group layout correctPackAndPiles
     * reads.
     */
    int screenType; //Тип экрана (нормальный или широкий)

    /**
     * Reset to 0 by dealStart and increased once per redealStart.
     */
    int redealCurrent; //Текущее количество пулов

    /**
     * When set, redealStart returns the collected cards to the pack without reshuffling them.
     */
    private final boolean isRedealNotDeal;

    /**
     * Painted after the piles and before any running animation.
     */
    AdditionalDraw additionalDraw = null;

    /**
     * At most one animation is kept; draw drops it once its draw call reports completion, and
     * fastFinishAnimation drops it early.
     */
    private CardAnimation cardAnimation;

    private boolean isStarted = false;

    final GameListElement gameInfo; //Информация об игре

    public final Object cardSync = new Object();

    /**
     * Builds the game from a custom description; prepare() runs before any rule value is read, and
     * piles are flattened in group order so DealAction and draw see them group by group.
     */
    public Game(GameActivity activity, GameView gameView, CustomGameFile info) throws CustomGameException {
        System.gc();
        final float scale = activity.getScale();

        this.activity = activity;
        this.gameView = gameView;
        TOUCH_AREA = (int) (16f * scale);
        ADDITION_OFFSET = (int) (2f * scale);

        CustomGame game = info.getGame(activity);
        game.prepare();

        gameInfo = info;
        gameType = game.getGameType();
        // Custom games always allow mirroring, never deal one card per pile and never keep redealt
        // cards unshuffled.
        isEnableMirror = true;
        redealCount = game.getRedealCount();
        isEnableRedeal = redealCount > 0;
        isDealByOne = false;
        isRedealNotDeal = false;
        autoplayType = game.getAutoplay();
        isNoWrap = game.isNoWrap();
        isUseCardLock = autoplayType > 1;
        trashRule = game.getTrashRules(this);

        pack = new Pack(this, game);
        // Finds the smallest bit count whose range exceeds the group count, starting at 1. For 3
        // groups: 1<<1 = 2 is not above 3, so it becomes 2; 1<<2 = 4 is, so indexSize stays 2.
        int indexSize = 1;
        int groupsCount = game.getPileGroupCount();
        while ((1 << indexSize) <= groupsCount)
            indexSize++;

        this.indexSize = indexSize;
        groups = new PileGroup[groupsCount];

        Vector<Pile> founds = new Vector<>();
        Vector<Pile> notFounds = new Vector<>();
        int pileCount = 0;
        int foundGroupCount = 0;
        // Creates the groups in number order, totals their piles for the flat array and files each
        // group's piles under foundations or the rest.
        for (int no = 0; no < groupsCount; no++) {
            groups[no] = new PileGroup(no, this, game);
            pileCount += groups[no].piles.length;
            if (groups[no].isFoundation) {
                Collections.addAll(founds, groups[no].piles);
                foundGroupCount++;
            } else
                Collections.addAll(notFounds, groups[no].piles);
        }

        foundations = Utils.pileVectorToArray(founds);
        notFoundations = Utils.pileVectorToArray(notFounds);

        foundationGroupCount = foundGroupCount;

        // Flat array in group order, then pile order within a group; dealing walks it by index.
        piles = new Pile[pileCount];
        int i = 0;
        for (PileGroup group : groups)
            for (Pile pile : group.piles) {
                piles[i] = pile;
                i++;
            }
    }

    /**
     * Builds a built-in game from its packed rule bits. Each getFlag/getInt call consumes bits, so
     * the reads must stay in this exact order, including those whose values are discarded;
     * skipping or reordering one shifts every later field.
     */
    public Game(GameActivity activity, GameView gameView, BuiltinGameInfo info) throws IOException {
        System.gc();
        final float scale = activity.getScale();

        this.activity = activity;
        this.gameView = gameView;
        TOUCH_AREA = (int) (16f * scale);
        ADDITION_OFFSET = (int) (2f * scale);

        BitStack stack = info.getRuleStack(activity);

        // Starts decoding from the first bit, whatever earlier reads of this stack have done.
        stack.ResetPos();

        gameInfo = info;
        gameType = info.Type;
        // The flag after the mirror flag and the following integer fields are read only to advance
        // the position.
        isEnableMirror = stack.getFlag();
        if (isEnableMirror)
            stack.getFlag();
        //Пропускаем неиспользуемые поля правил
        stack.getInt(1);
        if (stack.getFlag())
            stack.getInt(1);
        isDealByOne = stack.getFlag(); //isDealByOne

        isEnableRedeal = stack.getFlag();
        if (isEnableRedeal) {
            // Stored value plus one, read only when redeal is enabled; otherwise no redeal bits
            // are present.
            redealCount = stack.getIntF(3, 4) + 1;
            isRedealNotDeal = stack.getFlag();
        } else {
            redealCount = 0;
            isRedealNotDeal = false;
        }

        // Type 1 fixes autoplay off, wrap allowed and no card lock, and reads trash rules next;
        // other types read a 2-bit autoplay type and a no-wrap flag instead.
        if (gameType == 1) {
            autoplayType = Game.AUTOPLAY_DISABLED;
            isNoWrap = false;
            isUseCardLock = false;
            trashRule = new CardOrder(this, stack);
        } else {
            autoplayType = stack.getInt(2);
            isNoWrap = stack.getFlag();

            isUseCardLock = autoplayType > 1;
            trashRule = new CardOrder();
        }

        // The pack reads its own fields next, then come the index width and the group count.
        pack = new Pack(this, stack);
        indexSize = stack.getIntF(2, 4) + 1;
        // Group count stored minus one in indexSize bits, so at least one group always exists.
        int groupsCount = stack.getInt(indexSize) + 1;
        groups = new PileGroup[groupsCount];

        Vector<Pile> founds = new Vector<>();
        Vector<Pile> notFounds = new Vector<>();
        int pileCount = 0;
        int foundGroupCount = 0;
        for (int no = 0; no < groupsCount; no++) {
            groups[no] = new PileGroup(no, this, stack);
            pileCount += groups[no].piles.length;
            if (groups[no].isFoundation) {
                Collections.addAll(founds, groups[no].piles);
                foundGroupCount++;
            } else
                Collections.addAll(notFounds, groups[no].piles);
        }

        foundations = Utils.pileVectorToArray(founds);
        notFoundations = Utils.pileVectorToArray(notFounds);
        foundationGroupCount = foundGroupCount;

        piles = new Pile[pileCount];
        int i = 0;
        for (PileGroup group : groups)
            for (Pile pile : group.piles) {
                piles[i] = pile;
                i++;
            }
    }

    /**
     * Wraps a finish action posted to the view so any correction or redraw that the action
     * requested is flushed right after it runs.
     */
    private class RunnableAndRedraw implements Runnable {

        private final Runnable mRunnable;

        RunnableAndRedraw(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            if (mRunnable != null)
                mRunnable.run();

            correctAndRedrawIfNeed();
        }
    }

    /**
     * Only type 0 games autoplay. User setting 0 disables it, 2 forces AUTOPLAY_ALL, and any other
     * value keeps the rule's type; with setting 1 and a rule of AUTOPLAY_TWO the result is 2.
     */
    int getAutoplayType() {
        if (gameType != 0)
            return Game.AUTOPLAY_DISABLED;

        int autoplay = activity.get(EnumKey.AUTOPLAY);
        return (autoplay == 0) ?
                Game.AUTOPLAY_DISABLED :
                (autoplay == 2) ?
                        Game.AUTOPLAY_ALL :
                        autoplayType;
    }

    /**
     * True when the game offers no such option; otherwise follows the user flag. The base class
     * offers none, so here the result is true.
     */
    boolean isEqualSuitAutoplay() {
        return !isEqualSuitAutoplayOption() ||
                activity.get(Flag.EQUAL_SUIT_AUTOPLAY);
    }

    boolean isEqualSuitAutoplayOption() {
        return false;
    }

    /**
     * Ignores non-positive sizes. With a normal card width of 100, a width of 1000 picks landscape
     * and 999 does not. A measuring CardData (last argument false) is built first, and the full
     * one replaces the stored data, releasing the old one, only when the card width or height
     * changed; layout and any running animation are then adapted.
     */
    public void setScreenSize(int width, int height) {
        if ((width > 0) && (height > 0)) {
            int normWidth = CardData.getNormalWidth(activity);
            int normType = width >= (normWidth * 10) ?
                    SCREEN_LANDSCAPE :
                    SCREEN_NORMAL;
            screen.set(0, 0, width, height);
            screenType = normType;

            int grid = getGrid(normType == SCREEN_LANDSCAPE);
            // getGrid packs the vertical grid into the high 16 bits and the horizontal into the
            // low 16.
            int vGrid = grid >> 16;
            int hGrid = grid & 0xffff;

            CardData cardData = new CardData(activity, width, height, vGrid, hGrid, false);
            if ((this.cardData == null) || (this.cardData.width != cardData.width) || (this.cardData.height != cardData.height)) {//Размер изменился

                if (this.cardData != null)
                    this.cardData.release();

                this.cardData = new CardData(activity, width, height, vGrid, hGrid, true);
            }

            correctPackAndPiles();

            if (cardAnimation != null)
                cardAnimation.resize();
        }
    }

    /**
     * Empty by default.
     */
    void setExclusionRect(View view) {
    }

    /**
     * Releasing first makes setScreenSize see null card data and rebuild it even when the size is
     * unchanged.
     */
    void updateCardData() {
        int width = screen.width();
        int height = screen.height();
        if ((width > 0) && (height > 0)) {
            releaseCardData();
            setScreenSize(width, height);
            isNeedRedraw = true;
        }
    }

    private void releaseCardData() {
        if (cardData != null) {
            cardData.release();
            cardData = null;
            isNeedRedraw = true;
        }
    }

    /**
     * Starts from a grid picked by game ID (5 by 8 by default) and lets any group enlarge it; the
     * vertical count is capped at 10. With a group asking for 7 across and 12 down the result is
     * (10 << 16) + 7.
     */
    private int getGrid(boolean landscapePileGroup) {
        int hGrid, vGrid;
        switch (gameInfo.getID()) {
            case 1024:
            case 2308:
                hGrid = 6;
                vGrid = 10;
                break;
            case 2055:
                hGrid = 5;
                vGrid = 9;
                break;
            default:
                hGrid = 5;
                vGrid = 8;
        }

        for (PileGroup group : groups) {
            int grid = group.getGrid(landscapePileGroup);
            int hg = grid & 0xffff;
            int vg = grid >> 16;
            if (hg > hGrid)
                hGrid = hg;
            if (vg > vGrid)
                vGrid = vg;
        }

        return ((vGrid <= 10 ? vGrid : 10) << 16) + hGrid;
    }

    /**
     * Normally the pack is painted under the piles; during a deal it is painted after them so it
     * appears on top. The animation is painted last and discarded when its draw returns true.
     */
    public void draw(Canvas canvas) {
        if (cardData != null) {
            if (!isDeal)
                pack.draw(canvas, cardData);

            for (Pile pile : piles)
                pile.draw(canvas, cardData);

            if (isDeal)
                pack.draw(canvas, cardData);
        }

        if (additionalDraw != null)
            additionalDraw.additionalDraw(canvas);

        if (cardAnimation != null) {
            if (cardAnimation.draw(canvas))
                cardAnimation = null;
        }

        isNeedRedraw = false;
    }

    /**
     * With animation on, CardMoveAnimation performs the move and false is returned only if
     * creating or starting it throws. Otherwise the card at position no is removed, locked if it
     * came from a foundation, and appended when index is at or past the target size or inserted at
     * index. The finish action is posted, so it runs after this call returns.
     */
    final boolean moveCard(Pile from, int no, Pile to, int index, GameAction finish) {
        if (isEnableAnimation()) {
            try {
                cardAnimation = new CardMoveAnimation(this, from, no, to, index, finish);
                cardAnimation.start();
            } catch (CardAnimation.Exception ce) {
                Log.e("Game.moveCard", "CardAnimation.Exception: " + ce.getMessage());
                ce.printStackTrace();
                return false;
            }
        } else {
            Card card = from.remove(no);
            if (card == null) {
                Log.e("Game.moveCard", "card == null. Card number == " + no + "; fromPile.size() == " + from.size());
                return false;
            }

            playDropSound();

            card.isLocked = from.isFoundation();
            card.isMarked = false;
            // Target cards are unlocked before the new card joins them.
            to.unlockAll();
            if (index >= to.size())
                to.append(card);
            else
                to.insert(card, index);

            needCorrect();
            correctAndRedrawIfNeed();

            if (finish != null)
                gameView.post(new RunnableAndRedraw(finish));
        }

        return true;
    }

    /**
     * Moves the pack's top card to a pile, opened or closed as requested, unmarked and unlocked;
     * fails when the pack yields no card.
     */
    final boolean moveCardFromPack(Pile to, boolean open, GameAction finish) {
        if (isEnableAnimation()) {
            try {
                cardAnimation = new CardsMoveFromPackAnimation(this, to, open, finish);
                cardAnimation.start();
            } catch (CardAnimation.Exception ce) {
                Log.e("Game.moveCardsFromPack", "CardAnimation.Exception: " + ce.getMessage());
                return false;
            }

        } else {
            Card card = pack.moveLastTo(to);
            if (card == null) {
                Log.e("Game.moveCardFromPack", "card == null. Pack size == " + pack.size());
                return false;
            }

            card.isOpened = open;
            card.isMarked = false;
            card.isLocked = false;

            to.unlockAll();

            playDropSound();

            needCorrect();
            correctAndRedrawIfNeed();

            if (finish != null)
                gameView.post(new RunnableAndRedraw(finish));
        }

        return true;
    }

    /**
     * A single card goes through moveCard as the source's top card placed at the end of the
     * target. Larger counts move the top count cards together, unmarked, and fail when the removal
     * returns nothing.
     */
    final boolean moveCards(Pile from, Pile to, int count, GameAction finish) {
        if (count == 1)
            return moveCard(from, from.size() - 1, to, to.size(), finish);

        if (isEnableAnimation()) {
            try {
                cardAnimation = new CardsMoveAnimation(this, from, to, count, finish);
                cardAnimation.start();
            } catch (CardAnimation.Exception ce) {
                Log.e("Game.moveCards", "CardAnimation.Exception: " + ce.getMessage());
                ce.printStackTrace();
                return false;
            }
        } else {
            CardList cards = from.removeLast(count);
            if (cards.size() == 0) {
                Log.d("Game.moveCards", "fromPile.removeLast(" + count + ") is empty");
                return false;
            }

            cards.unmarkAll();
            to.unlockAll();
            to.append(cards);

            playDropSound();

            needCorrect();
            correctAndRedrawIfNeed();

            if (finish != null)
                gameView.post(new RunnableAndRedraw(finish));
        }

        return true;
    }

    /**
     * Moves up to count cards from the pack, opened, unmarked and unlocked. Cards for which
     * moveLastTo returns null are skipped, and the call fails only when no card was moved at all.
     */
    final boolean moveCardsFromPack(Pile to, int count, GameAction finish) {
        if (isEnableAnimation()) {
            try {
                cardAnimation = new CardsMoveFromPackAnimation(this, to, count, finish);
                cardAnimation.start();
            } catch (CardAnimation.Exception ce) {
                Log.e("Game.moveCardsFromPack", "CardAnimation.Exception: " + ce.getMessage());
                return false;
            }
        } else {
            CardList cards = new CardList();
            for (int i = 0; i < count; i++) {
                Card card = pack.moveLastTo(cards);
                if (card != null) {
                    card.isOpened = true;
                    card.isMarked = false;
                    card.isLocked = false;
                }
            }

            if (cards.size() == 0) {
                Log.e("Game.moveCardsFromPack", "cards.size() == 0");
                return false;
            }

            to.unlockAll();
            to.append(cards);

            playDropSound();

            needCorrect();
            correctAndRedrawIfNeed();

            if (finish != null)
                gameView.post(new RunnableAndRedraw(finish));
        }
        return true;
    }

    /**
     * Count is first clamped to the pile size. Moved cards are closed, unlocked and unmarked; an
     * empty source makes the non-animated path fail.
     */
    final boolean moveCardsToPack(Pile from, int count, GameAction finish) {
        if (count > from.size())
            count = from.size();

        if (isEnableAnimation()) {
            try {
                cardAnimation = new CardsMoveToPackAnimation(this, from, count, finish);
                cardAnimation.start();
            } catch (CardAnimation.Exception ce) {
                Log.e("Game.moveCardsToPack", "CardAnimation.Exception: " + ce.getMessage());
                return false;
            }
        } else {
            CardList cards = new CardList();
            for (int i = 0; i < count; i++) {
                Card card = from.moveLastTo(cards);
                if (card != null) {
                    card.isLocked = false;
                    card.isOpened = false;
                    card.isMarked = false;
                }
            }

            if (cards.size() == 0) {
                Log.e("Game.moveCardsToPack", "cards.size() == 0");
                return false;
            }

            pack.append(cards);

            playDropSound();

            needCorrect();
            correctAndRedrawIfNeed();

            if (finish != null)
                gameView.post(new RunnableAndRedraw(finish));
        }
        return true;
    }

    /**
     * Only records the request; positions change when correctAndRedrawIfNeed next runs with card
     * data.
     */
    public final void needCorrect() {
        isNeedCorrect = true;
    }

    final void needRedraw() {
        isNeedRedraw = true;
    }

    /**
     * Clears the field before finishing, so an animation started from within fastFinish is kept
     * rather than erased afterwards.
     */
    boolean fastFinishAnimation() {
        if (cardAnimation != null) {
            CardAnimation ca = cardAnimation;
            cardAnimation = null;
            ca.fastFinish();
            return true;
        }
        return false;
    }

    /**
     * Won when the pack is finished and every pile's top card mask, or 0 for an empty pile,
     * satisfies its group's finish condition.
     */
    public final boolean isVictory() {
        if (!pack.isFinish())
            return false;

        for (Pile pile : piles) {
            Card card = pile.lastCard();
            if (!pile.group.finishCondition.Examine((card != null) ? card.mask : 0, pile.number, null, true))
                return false;
        }

        return true;
    }

    /**
     * Without card data the correction flag stays set and is applied on a later call.
     */
    public void correctAndRedrawIfNeed() {
        if (isNeedCorrect && (cardData != null)) {
            correctPackAndPiles();
            isNeedCorrect = false;
            isNeedRedraw = true;
        }

        if (isNeedRedraw) {
            isNeedRedraw = false;
            gameView.invalidate();
        }
    }

    /**
     * Direction is fixed at construction: with cards in the pack it deals getOpenCount open cards
     * onto each usable pack pile in group order; with an empty pack it gathers all cards from
     * those piles back face down and lowers the current round. The cursor fields let run resume
     * after each animated move, and mNewMove makes all recorded steps share one move number.
     */
    final class PackOpenCardsAction implements GameAction {

        private final boolean mFromPack;

        private final GameAction mNextAction;
        private int mGroupNumber = 0;
        private int mPileNumber = 0;
        private int mOpen = 0;
        private final MoveMemory mMoves;
        private boolean mNewMove = true;

        PackOpenCardsAction(GameAction nextAction, MoveMemory moves) {
            mNextAction = nextAction;
            mMoves = moves;
            mFromPack = pack.size() > 0;
        }

        @Override
        public void fastRun() {
            // Does the same work at once, without animation.
            if (mFromPack) {
                while ((pack.size() > 0) && (mGroupNumber < groups.length)) {
                    PileGroup group = groups[mGroupNumber];
                    if (group.isPackPile && group.isEnableUse()) {
                        while ((pack.size() > 0) && (mPileNumber < group.piles.length)) {
                            Pile pile = group.piles[mPileNumber];
                            // Stops early when the pack runs out, even mid-pile.
                            while ((pack.size() > 0) && (mOpen < pack.getOpenCount())) {
                                mOpen++;

                                if (mNewMove) {
                                    if (mMoves != null) mMoves.increaseMoveNumber();
                                    mNewMove = false;
                                }
                                if (mMoves != null)
                                    mMoves.addMoveFromPack(pile);

                                Card card = pack.moveLastTo(pile);
                                if (card != null)
                                    card.isOpened = true;
                            }
                            mPileNumber++;
                            mOpen = 0;
                        }
                    }
                    mGroupNumber++;
                    mOpen = 0;
                    mPileNumber = 0;
                }
            } else {
                while (mGroupNumber < groups.length) {
                    PileGroup group = groups[mGroupNumber];
                    if (group.isPackPile && group.isEnableUse())
                        while (mPileNumber < group.piles.length) {
                            Pile pile = group.piles[mPileNumber];
                            mPileNumber++;
                            if (pile.size() > 0) {
                                if (mNewMove) {
                                    if (mMoves != null) {
                                        mMoves.increaseMoveNumber();
                                        mMoves.addRoundIncrease();
                                    }
                                    mNewMove = false;
                                }
                                if (mMoves != null)
                                    mMoves.addCardsToPack(pile, pile.size());

                                while (pile.size() > 0) {
                                    Card card = pile.moveLastTo(pack);
                                    if (card != null) {
                                        card.isOpened = false;
                                    }
                                }
                            }
                        }
                    mGroupNumber++;
                    mPileNumber = 0;
                }
                // Lowered once after all pack piles have been gathered.
                pack.decreaseCurrentRound();
            }

            // A following action runs its fast path and handles the redraw itself; otherwise the
            // redraw is flushed here.
            isNeedCorrect = true;
            if (mNextAction != null)
                mNextAction.fastRun();
            else
                correctAndRedrawIfNeed();
        }

        @Override
        public void run() {
            if (mFromPack) {
                // An empty pack ends dealing, including when it empties partway through.
                if (pack.size() == 0) {
                    if (mNextAction != null)
                        mNextAction.run();

                    return; //Закончилось стопка
                }

                while (mGroupNumber < groups.length) {
                    PileGroup group = groups[mGroupNumber];
                    if (group.isPackPile && group.isEnableUse()) {
                        while (mPileNumber < group.piles.length) {
                            Pile pile = group.piles[mPileNumber];
                            // The move is recorded only after moveCardFromPack succeeded.
                            if ((mOpen < pack.getOpenCount()) && moveCardFromPack(pile, true, this)) {
                                mOpen++;
                                if (mMoves != null) {
                                    if (mNewMove) {
                                        mMoves.increaseMoveNumber();
                                        mNewMove = false;
                                    }
                                    mMoves.addMoveFromPack(pile);
                                }
                                return;
                            }

                            mPileNumber++;
                            mOpen = 0;
                        }
                    }
                    mGroupNumber++;
                    mOpen = 0;
                    mPileNumber = 0;
                }
            } else {
                while (mGroupNumber < groups.length) {
                    PileGroup group = groups[mGroupNumber];
                    if (group.isPackPile && group.isEnableUse()) {
                        while (mPileNumber < group.piles.length) {
                            Pile pile = group.piles[mPileNumber];
                            // Advanced before the move, so the resumed call continues with the
                            // next pile.
                            mPileNumber++;
                            int count = pile.size();
                            if ((count > 0) && moveCardsToPack(pile, count, this)) {
                                if (mMoves != null) {
                                    if (mNewMove) {
                                        mMoves.increaseMoveNumber();
                                        mMoves.addRoundIncrease();
                                        mNewMove = false;
                                    }
                                    mMoves.addCardsToPack(pile, count);
                                }
                                return;
                            }
                        }
                    }
                    mGroupNumber++;
                    mPileNumber = 0;
                }
                // Reached once all pack piles are empty; then the next action runs.
                pack.decreaseCurrentRound();
            }
            if (mNextAction != null)
                mNextAction.run();
        }
    }

    /**
     * Resets trash, redeal count and piles, starts the pack with the given card order, restores
     * fixed cards and deals, animated if requested.
     */
    public void dealStart(byte[] cards, boolean enableAnimation, GameAction finishAction) {
        trash.clear();
        redealCurrent = 0;
        for (Pile pile : piles)
            pile.reset();

        pack.startDeal(cards);

        for (PileGroup group : groups)
            group.setFixedCard();

        setStartedFlag();

        new DealAction(finishAction).start(enableAnimation);
    }

    /**
     * Same reset, but the pack starts from n; returns whatever pack.startDeal(n) returns.
     */
    int dealStart(int n, boolean enableAnimation, GameAction finishAction) {
        trash.clear();
        redealCurrent = 0;
        for (Pile pile : piles)
            pile.reset();

        int next = pack.startDeal(n);

        for (PileGroup group : groups)
            group.setFixedCard();

        setStartedFlag();

        new DealAction(finishAction).start(enableAnimation);

        return next;
    }

    /**
     * Collects the pack and, from redeal groups (or every non-foundation group when redeal is
     * off), the whole of each pile whose top card passes the redeal condition; other piles are
     * marked complete so the deal skips them. The cards are then reordered and dealt again.
     */
    void redealStart(boolean enableAnimation, byte[] cards, GameAction finishAction) {

        CardList redeal;

        int count = pack.size();
        if (count > 0)
            redeal = pack.removeLast(count);
        else
            redeal = new CardList();

        for (PileGroup group : groups) {
            if (group.isRedealPile || (!isEnableRedeal && !group.isFoundation))
                for (Pile pile : group.piles) {
                    Card card = pile.lastCard();
                    if (group.redealCondition.Examine((card != null) ? card.mask : 0, pile.number, null, false)) {
                        if (pile.size() > 0)
                            redeal.append(pile);

                        pile.reset();
                    } else
                        pile.setDealCompleted();
                }
            else
                for (Pile pile : group.piles)
                    pile.setDealCompleted();

        }

        if (cards != null) {
            for (byte c : cards) {
                // Each byte selects one card by two fields; cards it names are appended first in
                // byte order, and any unnamed leftovers follow.
                Card card = redeal.removeCardBy(c & 0x0f, (c >> 4) & 0x03);
                if (card != null)
                    pack.append(card);
            }
            if (redeal.size() > 0)
                pack.append(redeal);

        } else if (isRedealNotDeal)
            pack.append(redeal);
        else
            pack.deal(activity.random.nextInt(0x3fffffff) + 1, redeal, pack);

        // Subclass hook; runs before emptied piles get their fixed cards back.
        Redeal_DealCardFinish();

        // Uses the same group test as the collection loop, so only piles emptied by this redeal
        // can get a fixed card here.
        for (PileGroup group : groups) {
            if (group.isRedealPile || (!isEnableRedeal && !group.isFoundation))
                for (Pile pile : group.piles)
                    if ((pile.size() == 0) && group.isFixedCard)
                        pile.setFixedCard();
        }

        redealCurrent++;

        new DealAction(finishAction).start(enableAnimation);
    }

    /**
     * Deals pack cards into piles by walking the flat pile array with a cursor.
     */
    private final class DealAction implements GameAction {
        private int mPileNumber;
        private final GameAction mFinishAction;

        DealAction(GameAction finishAction) {
            mFinishAction = finishAction;
        }

        /**
         * Lays out piles and empty placeholders first. Animation needs both the caller's request
         * and the deal-animation setting; otherwise the whole deal runs at once and a correction
         * is requested.
         */
        void start(boolean enableAnimation) {
            correctPackAndPiles();
            for (Pile pile : piles)
                pile.correctEmptyCard();

            isDeal = true;
            mPileNumber = 0;

            if (enableAnimation & isDealAnimation()) {
                isNeedRedraw = true;
                run();
            } else {
                fastRun();
                isNeedCorrect = true;
            }

            correctAndRedrawIfNeed();
        }

        /**
         * Moves the cursor circularly to the next pile whose deal is not complete and returns
         * false; returns true, ending the deal, when the pack is empty or a full cycle finds none.
         * With 3 piles, cursor at 2, pile 0 complete and pile 1 not, the cursor becomes 1.
         */
        private boolean nextPile() {
            if (pack.size() > 0) {
                for (int i = 0; i < piles.length; i++) {
                    mPileNumber = (mPileNumber + 1) % piles.length;
                    if (!piles[mPileNumber].isDealComplete())
                        return false;
                }
            }

            isNeedRedraw = true;
            isDeal = false;

            return true;
        }

        /**
         * Steps cards into the current pile until it is complete, or one card per pile when
         * isDealByOne, then moves on, until the pack empties or nextPile ends the deal.
         */
        @Override
        public void fastRun() {
            Pile pile = piles[mPileNumber];
            while (pack.size() > 0) {
                pile.dealStep(null);
                if (isDealByOne || pile.isDealComplete()) {
                    if (nextPile())
                        break;

                    pile = piles[mPileNumber];
                }
            }

            isDeal = false;
            if (mFinishAction != null)
                mFinishAction.fastRun();
        }

        /**
         * When dealStep(this) returns true the method returns at once, leaving the cursor so the
         * next run call continues the same pile; otherwise dealing continues synchronously.
         */
        @Override
        public void run() {
            while (pack.size() > 0) {
                if (!piles[mPileNumber].isDealComplete() && piles[mPileNumber].dealStep(this))
                    return;

                if ((piles[mPileNumber].isDealComplete() || isDealByOne) && nextPile())
                    break;
            }

            isDeal = false;
            isNeedRedraw = true;

            if (mFinishAction != null)
                mFinishAction.run();
        }
    }

    public void setStartedFlag() {
        isStarted = true;
    }

    void resetSelection() {
        for (Pile pile : piles)
            pile.unmarkAll();
    }

    public Storage getStorage() {
        return activity.getStorage();
    }

    public Settings getSettings() {
        return activity.settings;
    }

    /**
     * Unlike invalidate, postInvalidate may be called off the UI thread.
     */
    public void postRedraw() {
        gameView.postInvalidate();
    }

    public void post(Runnable action) {
        gameView.post(action);
    }

    public boolean isEnableAnimation() {
        return activity.get(Flag.ANIMATION);
    }

    public boolean isDealAnimation() {
        return activity.get(Flag.DEAL_ANIMATION);
    }

    boolean isHidePackSize() {
        return activity.get(Flag.HIDE_PACK_SIZE);
    }

    boolean isHidePackRedeal() {
        return activity.get(Flag.HIDE_PACK_REDEAL);
    }

    boolean isMirrorLayout() {
        return activity.get(Flag.MIRROR_LAYOUT);
    }

    boolean isMoveByTapping() {
        return activity.get(Flag.MOVE_BY_TAPPING);
    }

    boolean isPortraitHeightInMenu() {
        return activity.get(Flag.PORTRAIT_HEIGHT_IN_MENU) || activity.get(Flag.PORTRAIT_HEIGHT_2_3);
    }

    public int getGameID() {
        return gameInfo.getID();
    }

    /**
     * The index passed to moveSound picks the sound; nothing plays when moveSound is null.
     */
    final void playTakeSound() {
        if (activity.moveSound != null)
            activity.moveSound.play(0);
    }

    final void playDropSound() {
        if (activity.moveSound != null)
            activity.moveSound.play(1);
    }

    public final void playMoveSound() {
        if (activity.moveSound != null)
            activity.moveSound.play(2);
    }

    abstract boolean isEnableShuffle();

    /**
     * Returns bits for the customization options that could change this game's rules;
     * non-customizable games return 0 and carpet types offer TWO_REDEAL only without redeal. Type
     * 0 and 1 or 2 games add different options, and a no-wrap rule adds WRAP_CARDS.
     */
    public int getCustomizeMask() {
        if (!gameInfo.isCustomizable())
            return 0;

        if (gameInfo.isCarpetType())
            return isEnableRedeal ?
                    0 :
                    Customization.TWO_REDEAL.MASK;

        int mask = 0;

        if (pack.isUse) {
            // Opening more than one pack card allows a one-by-one option.
            if (pack.getOriginalOpenCount() > 1)
                mask = Customization.PACK_OPEN_BY_ONE.MASK;

            // Limited rounds above zero allow an unlimited option; with zero rounds it is offered
            // only when exactly one non-foundation pack pile exists.
            int rounds = pack.getOriginalRoundCount();
            if (rounds < UNLIMITED_PACK_ROUND)
                if (rounds > 0)
                    mask |= Customization.PACK_UNLIMITED_ROUND.MASK;
                else {
                    int count = 0;
                    for (PileGroup group : groups)
                        if (!group.isFoundation && group.isPackPile)
                            count += group.piles.length;
                    if (count == 1)
                        mask |= Customization.PACK_UNLIMITED_ROUND.MASK;
                }
        }

        switch (gameType) {
            case 0:
                for (PileGroup group : groups) {
                    if (group.isFoundation) {
                        if (group.removeType == Pile.REMOVE_DISABLE)
                            mask |= Customization.FOUNDATION_ENABLE_REMOVE.MASK;

                    } else if (group.addType != Pile.ADD_DISABLE)
                        if (group.addEmptyType != Pile.ADD_EMPTY_DISABLE) {
                            if (group.addEmptyType == Pile.ADD_EMPTY_FIXED) {
                                if (((group.addEmptyCard & 0x3FFF) != 1) &&
                                        ((group.addEmptyCard & 0x3FFE) != 0x3FFE))
                                    mask |= Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK;
                            }
                        } else {
                            mask |= Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK;
                        }
                }

                // With fewer than two redeals and both foundation and other groups present, a
                // two-redeal option is offered.
                if (!isEnableRedeal || (redealCount < 2)) {

                    if (groups.length > 0) {
                        int foundCount = 0;
                        for (PileGroup group : groups)
                            if (group.isFoundation)
                                foundCount++;
                        if ((foundCount > 0) && (foundCount < groups.length))
                            mask |= Customization.TWO_REDEAL.MASK;
                    }
                }
                break;

            case 1:
            case 2:
                mask |= Customization.SHUFFLE.MASK;
                break;
        }

        if (isNoWrap)
            mask |= Customization.WRAP_CARDS.MASK;

        return mask;
    }

    /**
     * Base games report no chosen customization.
     */
    public int getCustomization() {
        return 0;
    }

    /**
     * The no-wrap rule applies unless the WRAP_CARDS customization is chosen.
     */
    boolean isNoWrap() {
        return isNoWrap && ((getCustomization() & Customization.WRAP_CARDS.MASK) == 0);
    }

    /**
     * Depends on the ordering of the Pile add and remove constants: any type above single-card
     * adding or removing counts as series use.
     */
    boolean isUseCardSeries() {
        for (PileGroup group : groups) {
            if ((group.addType > Pile.ADD_ONE_ONLY) || (group.removeType > Pile.REMOVE_ANY_ONE)) {
                return true;
            }
        }
        return false;
    }

    boolean isStoreCardNumber() {
        for (PileGroup group : groups) {
            if (group.removeType == Pile.REMOVE_ANY_ONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without card data. For pyramid types the vertical span of non-pack groups is
     * measured in half card heights, and when it does not fit at the screen centre the centre is
     * moved and, if needed, the half height shrunk.
     */
    protected boolean correctPackAndPiles() {
        if (cardData == null)
            return false;

        pack.correct();

        int halfCardHeight = cardData.height / 2;
        int yPile = (screen.top + screen.bottom) / 2;

        if (gameInfo.isPyramidType()) {
            int yMin = 8, yMax = -8;

            for (PileGroup group : groups) {
                if (group.isPackPile)
                    continue;

                CardsLayout layout = (screenType == Game.SCREEN_LANDSCAPE) ?
                        group.landscapeLayout : group.layout;

                // Top type 2 starts at pos * 2 and type 3 at pos * 2 - 1, each spanning two half
                // heights. Tops at pos -1 (type 2) and pos 1 (type 3) give a span from -2 to 3.
                switch (layout.top.type) {
                    case 2: {
                        int y = layout.top.pos * 2;
                        if (y < yMin)
                            yMin = y;
                        if ((y + 2) > yMax)
                            yMax = y + 2;
                    }
                    break;
                    case 3: {
                        int y = (layout.top.pos * 2) - 1;
                        if (y < yMin)
                            yMin = y;
                        if ((y + 2) > yMax)
                            yMax = y + 2;
                    }
                    break;
                }
            }

            int yTop = yPile + (yMin * halfCardHeight);
            int yBottom = yPile + (yMax * halfCardHeight);

            if ((yTop < screen.top) || (yBottom > screen.bottom)) {
                // With height 500, yMin -2 and yMax 3, the centre becomes top + 1000 / 5 = top +
                // 200, and the half height becomes 100 when the span was taller than the screen.
                yPile = screen.top + (-yMin * (screen.bottom - screen.top)) / (yMax - yMin);
                if ((yBottom - yTop) > (screen.bottom - screen.top))
                    halfCardHeight = (screen.bottom - screen.top) / (yMax - yMin);
            }
        }

        // Every group, pack piles included, is placed around yPile with the final half height.
        for (PileGroup group : groups)
            group.correct(yPile, halfCardHeight);

        return true;
    }

    /**
     * Collects the pack and all non-foundation pile cards, reorders them from the given bytes or a
     * random deal, then refills each pile with its former card count and returns leftovers to the
     * pack. When no cards were collected nothing happens and finishAction does not run.
     */
    final void shuffle(byte[] cards, GameAction finishAction) {
        CardList cardList = new CardList();
        if (pack.size() > 0) {
            cardList.append(pack);
            pack.clear();
        }
        for (Pile pile : piles)
            if (!pile.isFoundation() && (pile.size() > 0)) {
                // Open states are saved only for piles holding a closed card; other piles get all
                // cards opened on refill.
                pile.shuffleSize = pile.size();

                //Состояние карт запоминается, только если есть закрытые карты
                pile.isShuffleOpen = null;
                for (Card card : pile)
                    if (!card.isOpened) {
                        pile.isShuffleOpen = new boolean[pile.shuffleSize];
                        int i = 0;
                        for (Card c : pile) {
                            pile.isShuffleOpen[i] = c.isOpened;
                            i++;
                        }
                        break;
                    }

                cardList.append(pile);
                pile.clear();
            } else {
                pile.shuffleSize = 0;
                pile.isShuffleOpen = null;
            }

        if (cardList.size() > 0) {
            CardList deals = new CardList();
            if (cards != null) {
                for (byte c : cards) {
                    Card card = cardList.removeCardBy(c & 0x0f, (c >> 4) & 0x03);
                    if (card != null)
                        deals.append(card);
                }
                if (cardList.size() > 0)
                    deals.append(cardList);

            } else
                pack.deal(activity.random.nextInt(0x3fffffff) + 1, cardList, deals);

            Shuffle_DealCardFinish(deals);

            for (Pile pile : piles) {
                if (pile.shuffleSize > 0) {
                    pile.append(deals.removeLast(pile.shuffleSize));
                    // If the refilled pile's size differs from the saved array, all its cards are
                    // opened instead.
                    if ((pile.isShuffleOpen != null) && (pile.isShuffleOpen.length == pile.size())) {
                        int i = 0;
                        for (Card card : pile) {
                            card.isOpened = pile.isShuffleOpen[i];
                            i++;
                        }
                    } else {
                        for (Card card : pile)
                            card.isOpened = true;
                    }
                }
                pile.isShuffleOpen = null;
            }

            if (deals.size() > 0)
                pack.append(deals);

            isNeedCorrect = true;
            correctAndRedrawIfNeed();

            if (finishAction != null)
                finishAction.run();
        }
    }

    /**
     * Called by shuffle with the reordered cards before piles are refilled from them.
     */
    protected abstract void Shuffle_DealCardFinish(CardList cardList);

    /**
     * Called by redealStart after the pack is refilled and before fixed cards and dealing.
     */
    protected abstract void Redeal_DealCardFinish();

    boolean isAnimationNow() {
        return cardAnimation != null;
    }

    abstract SwipeGestureHandler getSwipeGestureHandler();

    /**
     * Default touch handling consumes nothing; subclasses may override these.
     */
    boolean touchDown(int x, int y) {
        return false;
    }

    void touchUp(int x, int y) {
    }

    void touchMove(int x, int y) {
    }

    void touchCancel() {
    }

    public boolean isDeal() {
        return isDeal;
    }

    public GameActivity getActivity() {
        return activity;
    }

    public final CardData getCardData() {
        return cardData;
    }

    public abstract void initToolbar(Toolbar toolbar);

    int getFoundationGroupCount() {
        return foundationGroupCount;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public GameListElement getGameInfo() {
        return gameInfo;
    }

    public GameView getGameView() {
        return gameView;
    }
}
