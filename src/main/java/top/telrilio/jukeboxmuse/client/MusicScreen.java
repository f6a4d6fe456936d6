/*
 * Draws and runs a four-page music player screen: now playing, song search, play queue and account
 * login, chosen through creative-inventory style tabs above a panel. Data comes from static
 * ClientState fields. init() builds the widgets for the current tab and records the identity of
 * that data, and tick() rebuilds whenever any of those references change. Drawing has two passes:
 * extractBackground paints the tabs, the panel and per-tab underlays beneath the widgets, and
 * extractRenderState paints text and overlays above them. Player actions become MusePayloads sent
 * to the server, while mute, lyric HUD and volume go to ClientSettings; tab, search text, scroll
 * offsets and chosen platforms are static, so they survive reopening the screen.
 */
package top.telrilio.jukeboxmuse.client;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.common.QueueEntry;
import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.config.ClientSettings;
import top.telrilio.jukeboxmuse.lyrics.Lyrics;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.platform.LoaderServices;

/** 客户端主界面：正在播放 / 搜索点歌 / 队列 / 账号，四个页签。 */
public class MusicScreen extends Screen {

    // ---- 布局常量 ----
    private static final int W = 340, H = 210, TAB_W = 26, TAB_H = 32, TAB_STEP = 27, TAB_RISE = 28;
    /**
     * Height of one list row in pixels; rows are placed at ROW_H steps and the inset frame is rows
     * * ROW_H + 2 tall to fit a one-pixel border.
     */
    private static final int ROW_H = 20;
    /**
     * Visible row counts; the highest scroll offset for a list is its size minus this count.
     */
    private static final int SEARCH_ROWS = 6, QUEUE_ROWS = 7;
    /**
     * The scroller sprite is SCROLLER_H tall, so it travels over the track height minus 2 for the
     * border minus SCROLLER_H.
     */
    private static final int SCROLLBAR_W = 14, SCROLLER_H = 15;

    /** 页签；account 仅管理员可见 */
    enum Tab {
        /**
         * Declaration order matters: tab index i sets both the x position and the tab_top sprite
         * number (i + 1). ACCOUNT is last, so dropping it for non-managers leaves the other tabs
         * in the same places.
         */
        NOW("正在播放", Items.JUKEBOX), SEARCH("搜索点歌", Items.SPYGLASS), QUEUE("队列", Items.BOOK),
        ACCOUNT("账号", Items.NAME_TAG);

        final String title;
        final ItemStack icon;

        Tab(String title, Item icon) {
            this.title = title;
            // Each constant builds its icon stack once, and every screen instance shares it.
            this.icon = new ItemStack(icon);
        }
    }

    // ---- 原版素材 ----
    private static final Identifier SCROLLER =
            JukeboxMuse.vanillaId("container/creative_inventory/scroller");
    /**
     * Greyed variant of the scroller, drawn when the whole list fits and there is nothing to
     * scroll.
     */
    private static final Identifier SCROLLER_DISABLED =
            JukeboxMuse.vanillaId("container/creative_inventory/scroller_disabled");
    /**
     * Experience-bar sprites are reused as the playback progress bar, XP_W pixels wide.
     */
    private static final Identifier XP_BACKGROUND =
            JukeboxMuse.vanillaId("hud/experience_bar_background");
    private static final Identifier XP_PROGRESS =
            JukeboxMuse.vanillaId("hud/experience_bar_progress");
    private static final Identifier MAP_BACKGROUND =
            JukeboxMuse.vanillaId("textures/map/map_background.png");
    /**
     * XP_W is the full bar width that progress is scaled to; COVER_SIZE is the side of the
     * spinning disc.
     */
    private static final int XP_W = 182, COVER_SIZE = 64;
    /**
     * One full disc turn per SPIN_MS of playback position, so 2000 ms into a song the disc is at
     * 90 degrees.
     */
    private static final float SPIN_MS = 8000;
    // 正在播放页歌词框
    private static final int LYRIC_TOP = 90, LYRIC_HEIGHT = 80, LYRIC_ROW = 12, TRANSLATION_ROW = 10;
    /**
     * Colours are ARGB with full alpha; the current line and its translation get the yellow
     * variants.
     */
    private static final int LYRIC = 0xFFAAAAAA, LYRIC_CURRENT = 0xFFFFFF55,
            TRANSLATION = 0xFF707070, TRANSLATION_CURRENT = 0xFFCFCF70;
    // 搜索、队列列表顶边
    private static final int SEARCH_LIST_TOP = 44, QUEUE_LIST_TOP = 40;
    // 账号页二维码所在地图
    private static final int MAP_SIZE = 170, ACCOUNT_COL = 144;
    /**
     * Colour of the account status line, green when logged in and red otherwise.
     */
    private static final int LOGGED_IN = 0xFF00AA00, LOGGED_OUT = 0xFFAA0000;

    /**
     * Static and package-visible, so the last tab is restored on reopen; the constructor and
     * init() may still override it.
     */
    static Tab tab = Tab.NOW;
    // 跨开关保留的搜索/分页状态
    private static String searchText = "";
    /**
     * Index of the first visible row in each list; initSearch, initQueue and setScroll clamp it to
     * the valid range.
     */
    private static int searchScroll = 0, queueScroll = 0;
    /**
     * Search platform and account page platform are chosen separately, so switching one page does
     * not change the other.
     */
    private static Platform searchPlatform = Platform.KUGOU, accountPlatform = Platform.KUGOU;

    /**
     * Top-left corner of the panel, recomputed in every init() from the current screen size.
     */
    private int left, top;
    /**
     * Non-null only while the search tab is built; pressed() reads it to decide whether keys
     * belong to the text box.
     */
    private EditBox searchBox;

    /**
     * Set when the left button goes down on a scrollbar and cleared on any release; while set,
     * scrollbarAt answers even when the mouse leaves the track.
     */
    private boolean draggingScroller;
    /** 上次建 widget 时的数据引用；网络包把数据换成新列表引用即算脏 */
    private List<Song> builtResults;
    private List<QueueEntry> builtQueue;
    private QueueEntry builtNow;
    /**
     * Kept as Object because it is only ever compared by identity in tick().
     */
    private Object builtAccounts;

    /**
     * The tab choice made here is checked again in init(), which sends a non-manager back to NOW.
     */
    public MusicScreen() {
        super(Component.literal("点歌姬"));
        // 管理员未登录账号时，进界面就把他推去登录页，省得点开只看到空列表
        if (ClientState.canManage && !ClientState.anyLoggedIn()) tab = Tab.ACCOUNT;
    }

    /** 普通玩家只有听的三页签，管理页签（账号）对他们不存在 */
    Tab[] tabs() {
        // The non-manager array keeps the same order as the first three enum constants, so tab
        // indices and sprites match in both cases.
        return ClientState.canManage
                ? Tab.values()
                : new Tab[]{Tab.NOW, Tab.SEARCH, Tab.QUEUE};
    }

    @Override
    protected void init() {
        // 留出上方页签悬挂区，整体下移
        left = (width - W) / 2;
        // Centres the panel together with the TAB_RISE strip above it; for a screen height of 300,
        // top = (300 - 210 + 28) / 2 = 59, so tabs span 31..59 and the panel spans 59..269, a
        // block centred on 150.
        top = (height - H + TAB_RISE) / 2;
        // 记下建 widget 时的数据引用，tick 里据此判断是否需要重建
        builtResults = ClientState.searchResults;
        builtQueue = ClientState.queue;
        builtNow = ClientState.nowPlaying;
        builtAccounts = ClientState.accounts;
        // Cleared before building so pressed() never sees a text box left over from a search tab
        // that is no longer shown.
        searchBox = null;
        // 账号页签仅管理员可见，否则回落到正在播放
        if (tab == Tab.ACCOUNT && !ClientState.canManage) tab = Tab.NOW;
        // Exactly one page builds its widgets; every page switch goes through rebuildWidgets,
        // which runs init() again.
        switch (tab) {
            case NOW -> initNow();
            case SEARCH -> initSearch();
            case QUEUE -> initQueue();
            case ACCOUNT -> initAccount();
        }
    }

    // ---- 正在播放 ----

    private void initNow() {
        // 无歌时切歌按钮灰掉
        int y = top + H - 26, x = left + 8;
        // The skip button is built disabled while nothing plays; the button itself only sends the
        // request.
        addRenderableWidget(Button.builder(Component.literal("切歌"),
                        b -> LoaderServices.get().sendToServer(MusePayloads.SkipC2S.INSTANCE))
                .bounds(x, y, 50, 20).build()).active = ClientState.nowPlaying != null;
        // The label is fixed when the button is built, so each toggle calls rebuildWidgets to show
        // the new state.
        addRenderableWidget(Button.builder(
                        Component.literal(ClientSettings.get().muted() ? "取消静音" : "静音"),
                        b -> {
                            ClientSettings.get().setMuted(!ClientSettings.get().muted());
                            rebuildWidgets();
                        })
                .bounds(x + 54, y, 60, 20).build());
        addRenderableWidget(Button.builder(
                        Component.literal(ClientSettings.get().lyricHud()
                                ? "歌词悬浮：开" : "歌词悬浮：关"),
                        b -> {
                            ClientSettings.get().setLyricHud(!ClientSettings.get().lyricHud());
                            rebuildWidgets();
                        })
                .bounds(x + 118, y, 84, 20).build());
        // The slider fills from x + 206 to 8 px short of the panel's right edge; with x = left + 8
        // that is W - 8 - 214 = 118 px.
        addRenderableWidget(new VolumeSlider(x + 206, y, left + W - 8 - (x + 206), 20));
    }

    /**
     * Drawn as background so the lyric text from renderLyrics lands on top of the box.
     */
    private void renderNowBackground(GuiGraphicsExtractor g) {
        // 歌词框仅在有歌时画；空态把歌词区还给文字
        if (ClientState.nowPlaying != null)
            McGui.textBox(g, left + 8, top + LYRIC_TOP, W - 16, LYRIC_HEIGHT + 6);
    }

    /**
     * Reads nowPlaying once into a local so the whole frame uses the same entry.
     */
    private void renderNow(GuiGraphicsExtractor g) {
        QueueEntry now = ClientState.nowPlaying;
        if (now == null) {
            // 空态
            renderScaledItem(g, Tab.NOW.icon, left + W / 2 - 16, top + 54, 2f);
            McGui.centeredLabel(g, font, "现在没有在放歌，去「搜索点歌」点一首吧", left + W / 2, top + 100, 0xFF404040);
            return;
        }
        Song s = now.song();
        // Position is clamped at zero so the disc angle, bar fill and time label never go
        // negative.
        long pos = Math.max(0L, ClientState.positionMs());
        // 唱片 + 歌曲信息 + 进度条
        int cx = left + 10, cy = top + 20;
        // The angle is (pos mod 8000) / 8000 * 360, so the spin follows playback position rather
        // than wall time.
        CoverArt.renderDisc(g, s, cx, cy, COVER_SIZE, (pos % (long) SPIN_MS) / SPIN_MS * 360f);
        // tw is the text width left of the panel edge after the disc and a 10 px gap; each label
        // is cut to it with plainSubstrByWidth.
        int tx = cx + COVER_SIZE + 10, tw = left + W - 10 - tx;
        McGui.label(g, font, font.plainSubstrByWidth(s.name(), tw), tx, top + 22, 0xFF202020);
        // With an empty album the " · " separator is left out and only the singer is shown.
        String detail = s.album().isEmpty() ? s.singer() : s.singer() + " · " + s.album();
        McGui.label(g, font, font.plainSubstrByWidth(detail, tw), tx, top + 34, 0xFF707070);
        int fx = tx;
        // The requester's tab-list entry is looked up by name; it is null without a connection or
        // when that player is not listed, and then no face is drawn.
        PlayerInfo info = minecraft == null || minecraft.getConnection() == null
                ? null : minecraft.getConnection().getPlayerInfo(now.requester());
        if (info != null) {
            PlayerFaceExtractor.extractRenderState(g, info.getSkin(), tx, top + 46, 8);
            // The text moves right by 11 px (8 px face plus 3 px gap) only when a face was drawn.
            fx += 11;
        }
        McGui.label(g, font, font.plainSubstrByWidth(
                        now.requester() + " 点播 · " + s.platform().displayName(), tw - (fx - tx)),
                fx, top + 46, 0xFF404040);
        int barY = top + 66;
        // Duration is at least 1 so the ratio never divides by zero; with pos 90000 and dur
        // 180000, filled = 182 * 0.5 = 91 px, and pos past the end stays capped at 182.
        long dur = Math.max(1L, s.durationMs());
        int filled = (int) (XP_W * Math.min(1.0, (double) pos / dur));
        McGui.sprite(g, XP_BACKGROUND, tx, barY, XP_W, 5);
        // The progress sprite is drawn only for a non-zero width, cropped from the left of the
        // full-width sprite.
        if (filled > 0) McGui.spritePart(g, XP_PROGRESS, XP_W, 5, 0, 0, tx, barY, filled, 5);
        McGui.label(g, font, SongRow.time(pos) + " / " + SongRow.time(s.durationMs()),
                tx + XP_W + 6, barY - 2, 0xFF404040);
        renderLyrics(g, pos);
    }

    /**
     * Draws a window of lyric lines around the current one, highlighting the current line and its
     * translation.
     */
    private void renderLyrics(GuiGraphicsExtractor g, long pos) {
        Lyrics lyrics = ClientState.lyrics;
        int ly = top + LYRIC_TOP + 4, cx = left + W / 2, maxW = W - 28;
        if (lyrics.isEmpty()) {
            // 空态文字在歌词框内居中
            g.centeredText(font, "（暂无歌词）", cx, ly + LYRIC_HEIGHT / 2 - 5, LYRIC);
            return;
        }
        // 从当前行起向下、向上交替扩展，直到填满歌词框高度
        List<Lyrics.Line> lines = lyrics.lines();
        int cur = lyrics.indexAt(pos), first = Math.max(0, cur), last = first, used = lyricHeight(lines.get(first));
        // Each pass tries one more line below and then one above, and stops when neither fits.
        // With LYRIC_HEIGHT 80 this keeps the current line roughly centred: six plain 12 px rows
        // (72) or three translated 22 px rows (66).
        for (boolean grew = true; grew; ) {
            grew = false;
            if (last + 1 < lines.size() && used + lyricHeight(lines.get(last + 1)) <= LYRIC_HEIGHT) {
                used += lyricHeight(lines.get(++last));
                grew = true;
            }
            if (first > 0 && used + lyricHeight(lines.get(first - 1)) <= LYRIC_HEIGHT) {
                used += lyricHeight(lines.get(--first));
                grew = true;
            }
        }
        // Rows are stacked from the box top using each line's own height, so translated and plain
        // lines can mix.
        int rowTop = ly;
        for (int idx = first; idx <= last; idx++) {
            Lyrics.Line line = lines.get(idx);
            boolean current = idx == cur;
            g.centeredText(font, font.plainSubstrByWidth(line.text(), maxW), cx, rowTop,
                    current ? LYRIC_CURRENT : LYRIC);
            // The translation sits TRANSLATION_ROW below the original, within the line's 22 px
            // height.
            if (line.translated()) {
                g.centeredText(font, font.plainSubstrByWidth(line.translation(), maxW), cx, rowTop + TRANSLATION_ROW,
                        current ? TRANSLATION_CURRENT : TRANSLATION);
            }
            rowTop += lyricHeight(line);
        }
    }

    /**
     * A translated line takes both rows; lyricHeight is the single source for both the window
     * sizing and the drawing offsets.
     */
    private static int lyricHeight(Lyrics.Line line) {
        return line.translated() ? LYRIC_ROW + TRANSLATION_ROW : LYRIC_ROW;
    }

    // ---- 搜索点歌 ----

    private void initSearch() {
        // If no platform is logged in, the old choice stays and its button is shown disabled.
        if (!ClientState.loggedIn(searchPlatform)) // 上次选的当前服没登录：落回首个可搜渠道
            for (Platform p : Platform.values()) if (ClientState.loggedIn(p)) {
                searchPlatform = p;
                break;
            }
        Platform[] platforms = Platform.values();
        // Platform buttons sit at a 22 px step (20 px button plus 2 px gap), and the text box
        // starts after the last one.
        for (int i = 0; i < platforms.length; i++) {
            Platform p = platforms[i];
            boolean usable = ClientState.loggedIn(p);
            // 未登录的渠道按钮不可用，tooltip 注明原因
            Component tip = Component.literal(usable ? p.displayName() : p.displayName() + "（服务器未登录）");
            // The first boolean is true only for the chosen platform when it is logged in; the
            // second follows login state.
            addRenderableWidget(new IconButton(left + 8 + i * 22, top + 18, 20, 20, McGui.disc(p), tip,
                    p == searchPlatform && usable, usable,
                    () -> {
                        searchPlatform = p;
                        rebuildWidgets();
                    }));
        }
        // The box fills the space from the platform buttons to 54 px from the panel edge, leaving
        // room for the 42 px search button at W - 50.
        int boxX = left + 8 + platforms.length * 22 + 2;
        searchBox = new EditBox(font, boxX, top + 19, left + W - 54 - boxX, 18, Component.literal("歌名 / 歌手"));
        searchBox.setMaxLength(64);
        searchBox.setValue(searchText);
        // Every edit is copied into static searchText, so typed text survives rebuilds and closing
        // the screen.
        searchBox.setResponder(v -> searchText = v);
        searchBox.setHint(Component.literal("在" + searchPlatform.displayName() + "搜索歌名或歌手"));
        addRenderableWidget(searchBox);
        setInitialFocus(searchBox);
        addRenderableWidget(Button.builder(Component.literal("搜索"), b -> doSearch(1))
                .bounds(left + W - 50, top + 18, 42, 20).build());

        List<Song> results = ClientState.searchResults;
        // Clamped before building because a newer, shorter result list may make the old offset
        // invalid.
        searchScroll = clampScroll(searchScroll, results.size(), SEARCH_ROWS);
        for (int i = 0; i < SEARCH_ROWS; i++) {
            int idx = searchScroll + i;
            if (idx >= results.size()) break;
            // Row widgets are inset by 1 px on each side of the list frame, hence x + 9 and width
            // listWidth() - 2.
            addRenderableWidget(new SongRow(left + 9, listRowY(SEARCH_LIST_TOP, i), listWidth() - 2, ROW_H, results.get(idx)));
        }

        int py = top + H - 26;
        Button prev = addRenderableWidget(Button.builder(Component.literal("< 上一页"), b -> doSearch(ClientState.searchPage - 1))
                .bounds(left + 8, py, 64, 20).build());
        // Previous is enabled only on page 2 or later of an existing search.
        prev.active = ClientState.searchPage > 1 && !ClientState.searchKeyword.isEmpty();
        Button next = addRenderableWidget(Button.builder(Component.literal("下一页 >"), b -> doSearch(ClientState.searchPage + 1))
                .bounds(left + W - 72, py, 64, 20).build());
        // No total count is known, so any non-empty page enables next; an empty page disables it.
        next.active = !results.isEmpty();
    }

    /** 翻页按钮走上次搜索的平台与关键词，只有新搜索才读输入框 */
    private void doSearch(int page) {
        // Page 1 starts a new search from the box text and selected platform; other pages reuse
        // the last keyword and platform held in ClientState.
        String kw = (page == 1 ? searchText : ClientState.searchKeyword).trim();
        if (kw.isEmpty() || page < 1) return; // 上一页在第一页时已灰掉
        Platform platform = page == 1 ? searchPlatform : ClientState.searchPlatform;
        if (!ClientState.loggedIn(platform)) return; // 该渠道后台没登录，查了也白查
        // Setting searching and clearing the error before the send makes renderSearch show the
        // searching message instead of stale text.
        ClientState.searching = true;
        ClientState.searchError = "";
        searchScroll = 0; // 新结果换了页，旧视口不再适用
        LoaderServices.get().sendToServer(new MusePayloads.SearchC2S(platform, kw, page));
    }

    /** 搜索结果列表的凹槽框与滚动条，画在 SongRow 控件下面 */
    private void renderSearchBackground(GuiGraphicsExtractor g) {
        // Draws the frame and scroller under the SongRow widgets, sized from the current result
        // count.
        renderList(g, SEARCH_LIST_TOP, SEARCH_ROWS, searchScroll, ClientState.searchResults.size());
    }

    private void renderSearch(GuiGraphicsExtractor g) {
        // Status messages are centred on the third visible row of the list.
        int cx = left + 8 + listWidth() / 2, y = listRowY(SEARCH_LIST_TOP, 2) + 6;
        // Checked in order: no login, searching, error, empty results; only the first matching
        // message is drawn.
        if (!ClientState.anyLoggedIn()) {
            g.centeredText(font, ClientState.canManage
                    ? "还没有登录任何音乐账号，去「账号」页扫码登录"
                    : "服务器还没有登录任何音乐账号，请联系管理员", cx, y, 0xFFFFFFFF);
        } else if (ClientState.searching) {
            g.centeredText(font, "搜索中...", cx, y, 0xFFFFFFFF);
        } else if (!ClientState.searchError.isEmpty()) {
            g.centeredText(font, font.plainSubstrByWidth(ClientState.searchError, listWidth() - 10), cx, y, 0xFFFF5555);
        } else if (ClientState.searchResults.isEmpty()) {
            g.centeredText(font, ClientState.searchKeyword.isEmpty() ? "搜一首歌试试" : "没有搜到结果", cx, y, 0xFFFFFFFF);
        }
        // The platform and page footer comes from the last sent search, not the box or the
        // selected button.
        if (!ClientState.searchKeyword.isEmpty()) { // 有过搜索时显示渠道与页码
            McGui.centeredLabel(g, font, ClientState.searchPlatform.displayName() + " · 第 " + ClientState.searchPage + " 页",
                    left + W / 2, top + H - 20, 0xFF404040);
        }
    }

    // ---- 队列 ----

    private void initQueue() {
        // Only the remove buttons are widgets; the rows themselves are painted in renderQueue.
        List<QueueEntry> queue = ClientState.queue;
        queueScroll = clampScroll(queueScroll, queue.size(), QUEUE_ROWS);
        // Without a player the name is empty, so only managers get remove buttons.
        String me = minecraft.player == null ? "" : minecraft.player.getScoreboardName();
        for (int i = 0; i < QUEUE_ROWS; i++) {
            int index = queueScroll + i;
            if (index >= queue.size()) break;
            QueueEntry e = queue.get(index);
            if (e.requester().equals(me) || ClientState.canManage) { // 点播人可删自己的，管理员任删
                Button remove = Button.builder(Component.literal("✕"), b -> {
                            // index is the absolute queue position captured when the row was
                            // built; after the queue reference changes, tick rebuilds and
                            // recaptures it.
                            LoaderServices.get().sendToServer(new MusePayloads.RemoveC2S(index));
                            b.active = false; // 队列刷新前防连点删过头
                        })
                        .bounds(left + 8 + listWidth() - 19, listRowY(QUEUE_LIST_TOP, i) + 2, 16, 16).build();
                // 窄按钮只放 ✕，含义靠 tooltip 说明
                remove.setTooltip(Tooltip.create(Component.literal("从队列删除")));
                // Buttons appear only on visible rows, at the right end of each row inside the
                // list frame.
                addRenderableWidget(remove);
            }
        }
    }

    /** 队列列表的凹槽框与滚动条，画在控件下面 */
    private void renderQueueBackground(GuiGraphicsExtractor g) {
        renderList(g, QUEUE_LIST_TOP, QUEUE_ROWS, queueScroll, ClientState.queue.size());
    }

    private void renderQueue(GuiGraphicsExtractor g) {
        // Read once per frame so the icon and the label describe the same entry.
        QueueEntry now = ClientState.nowPlaying;
        int x = left + 8;
        if (now != null) {
            g.item(McGui.disc(now.song().platform()), x, top + 19);
        }
        // The label is cut to 300 px so it stays within the panel.
        McGui.label(g, font, font.plainSubstrByWidth("正在播放：" + (now == null ? "无" : now.song().title()), 300),
                x + 20, top + 23, 0xFF404040);

        List<QueueEntry> queue = ClientState.queue;
        if (queue.isEmpty()) {
            g.centeredText(font, "队列是空的", x + listWidth() / 2, listRowY(QUEUE_LIST_TOP, 3) + 6, 0xFFFFFFFF);
            return;
        }
        String me = minecraft.player == null ? "" : minecraft.player.getScoreboardName();
        for (int i = 0; i < QUEUE_ROWS; i++) {
            int qi = queueScroll + i;
            if (qi >= queue.size()) break;
            QueueEntry e = queue.get(qi);
            int y = listRowY(QUEUE_LIST_TOP, i), rowX = x + 1, rowW = listWidth() - 2;
            // Odd visible rows get a faint white tint; the tint follows the screen row, not the
            // queue index.
            if (i % 2 == 1) g.fill(rowX, y, rowX + rowW, y + ROW_H, 0x18FFFFFF);
            g.item(McGui.disc(e.song().platform()), rowX + 2, y + 2);
            // 点播人头像和昵称右对齐，歌名占左侧剩余宽度
            int nameRight = rowX + rowW - 24; // 24：右侧留给删除按钮
            String requester = font.plainSubstrByWidth(e.requester(), 70);
            // nameX is found by measuring the cut name so its right edge lines up with nameRight.
            int nameX = nameRight - font.width(requester);
            g.text(font, requester, nameX, y + 6, 0xFFE0E0E0);
            PlayerInfo info = minecraft.getConnection() == null ? null
                    : minecraft.getConnection().getPlayerInfo(e.requester());
            if (info != null)
                PlayerFaceExtractor.extractRenderState(g, info.getSkin(), nameX - 11, y + 6, 8);
            int titleX = rowX + 22;
            // The number is the 1-based absolute queue position, and the title is cut to end 16 px
            // before the name, leaving room for the face.
            String title = font.plainSubstrByWidth((queueScroll + i + 1) + ". " + e.song().title(), nameX - 16 - titleX);
            // The viewer's own requests are drawn in orange.
            g.text(font, title, titleX, y + 6, e.requester().equals(me) ? 0xFFFFAA00 : 0xFFFFFFFF);
        }
    }

    // ---- 账号 ----

    private void initAccount() {
        // Left column of width ACCOUNT_COL holds the controls; the right side holds the map with
        // the QR code.
        int x = left + 8, y = top + 18;
        // 各渠道一排图标按钮，总宽为 ACCOUNT_COL
        Platform[] platforms = Platform.values();
        // Button width shares ACCOUNT_COL minus the 2 px gaps; with three platforms it is (144 -
        // 4) / 3 = 46.
        int bw = (ACCOUNT_COL - 2 * (platforms.length - 1)) / platforms.length;
        for (int i = 0; i < platforms.length; i++) {
            Platform p = platforms[i];
            // These buttons are always enabled, so any platform's account can be managed whether
            // logged in or not.
            addRenderableWidget(new IconButton(x + i * (bw + 2), y, bw, 20, McGui.disc(p), Component.literal(p.displayName()),
                    p == accountPlatform, true,
                    () -> {
                        accountPlatform = p;
                        rebuildWidgets();
                    }));
        }
        // 登录方式按所选渠道筛选
        MusePayloads.AccountInfo account = ClientState.account(accountPlatform);
        // Only login methods whose platform matches the selected one get a button.
        List<LoginMethod> methods = Arrays.stream(LoginMethod.values())
                .filter(m -> m.platform() == accountPlatform).toList();
        // Same width split as the platform row; a single method gets the full 144 px.
        int mw = (ACCOUNT_COL - 2 * (methods.size() - 1)) / methods.size();
        for (int i = 0; i < methods.size(); i++) {
            LoginMethod m = methods.get(i);
            // 只有一种方式且已登录时，按钮改为"重新扫码登录"
            String label = methods.size() == 1 && account.loggedIn() ? "重新扫码登录" : m.buttonLabel();
            addRenderableWidget(Button.builder(Component.literal(label),
                            b -> LoaderServices.get().sendToServer(new MusePayloads.LoginStartC2S(m)))
                    .bounds(x + i * (mw + 2), top + 92, mw, 20).build());
        }
        // Logout is enabled only when the selected platform's account is logged in.
        addRenderableWidget(Button.builder(Component.literal("退出登录"),
                        b -> LoaderServices.get().sendToServer(new MusePayloads.LogoutC2S(accountPlatform)))
                .bounds(x, top + 116, ACCOUNT_COL, 20).build()).active = account.loggedIn();
    }

    /**
     * The map texture is 64x64 in its file and is stretched to MAP_SIZE.
     */
    private void renderAccountBackground(GuiGraphicsExtractor g) {
        // 地图底板画在右侧，二维码画在其上
        McGui.texture(g, MAP_BACKGROUND, mapX(), top + 20, MAP_SIZE, MAP_SIZE, 64, 64);
    }

    /**
     * All text comes from the selected platform's AccountInfo, so switching platforms after a
     * rebuild shows that account.
     */
    private void renderAccount(GuiGraphicsExtractor g) {
        int x = left + 8;
        MusePayloads.AccountInfo account = ClientState.account(accountPlatform);
        String name = accountPlatform.displayName() + "：";
        // The VIP suffix is shown only when logged in.
        String line = account.loggedIn()
                ? name + account.nickname() + (account.vip() ? "（VIP）" : "") : name + "未登录";
        McGui.label(g, font, font.plainSubstrByWidth(line, ACCOUNT_COL), x, top + 46,
                account.loggedIn() ? LOGGED_IN : LOGGED_OUT);
        // The login state message is wrapped to the column width, starting below the status line.
        if (!account.loginState().isEmpty())
            drawWrapped(g, account.loginState(), x, top + 59, ACCOUNT_COL, 0xFF404040);
        drawWrapped(g, "建议使用小号：全服共用这个账号搜索和播放，调用过多可能被风控。", x, top + 144,
                ACCOUNT_COL, 0xFF707070);

        // 有二维码内容且可渲染时才画二维码，否则显示提示
        int margin = (MAP_SIZE - 140) / 2, inner = MAP_SIZE - 2 * margin;
        // margin is (170 - 140) / 2 = 15, so the code fills a 140 px square centred on the map; it
        // is drawn only when there is QR content and QrCode reports one is present.
        if (!account.qrContent().isEmpty() && QrCode.present()) {
            QrCode.render(g, mapX() + margin, top + 20 + margin, inner);
        } else
            McGui.centeredLabel(g, font, "选择渠道后点击扫码登录", mapX() + MAP_SIZE / 2, top + 20 + MAP_SIZE / 2 - 4, 0xFF6B5A43);
    }

    /**
     * The map's right edge sits 10 px inside the panel, spanning left + 160 to left + 330.
     */
    private int mapX() {
        return left + W - MAP_SIZE - 10;
    }

    /** 按固定宽度折行绘制文字 */
    private void drawWrapped(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        // font.split breaks the text to fit width; each resulting line is drawn 10 px below the
        // previous one, without a shadow.
        for (FormattedCharSequence line : font.split(Component.literal(text), width)) {
            g.text(font, line, x, y, color, false);
            y += 10;
        }
    }

    // ---- 共用滚动列表 ----

    private int listWidth() {
        // Panel width minus both 8 px margins, the scrollbar and a 2 px gap: 340 - 16 - 14 - 2 =
        // 308.
        return W - 16 - SCROLLBAR_W - 2;
    }

    private int listRowY(int listTop, int i) {
        // The 1 px offset skips the inset frame's top border.
        return top + listTop + 1 + i * ROW_H;
    }

    /** 把滚动位置限制在有效范围内 */
    private static int clampScroll(int scroll, int size, int rows) {
        // When size is at most rows the upper bound is zero or negative, so the result is 0; for
        // 10 results in 6 rows the range is 0..4.
        return Math.max(0, Math.min(scroll, size - rows));
    }

    /** 画凹槽框 + 滚动滑块（背板，画在控件下面） */
    private void renderList(GuiGraphicsExtractor g, int listTop, int rows, int scroll, int size) {
        // h adds 2 for the frame border, giving 122 px for the search list and 142 px for the
        // queue.
        int y = top + listTop, h = rows * ROW_H + 2;
        McGui.inset(g, left + 8, y, listWidth(), h);
        int sx = scrollbarX();
        McGui.inset(g, sx, y, SCROLLBAR_W, h);
        int max = size - rows;
        // The thumb moves in proportion to scroll / max over the free track; for the queue with 17
        // entries, max = 10, travel = 142 - 2 - 15 = 125, and scroll 4 puts it 50 px down.
        int sy = y + 1 + (max <= 0 ? 0 : (h - 2 - SCROLLER_H) * scroll / max);
        // With max <= 0 the thumb stays at the top and uses the disabled sprite.
        McGui.sprite(g, max > 0 ? SCROLLER : SCROLLER_DISABLED, sx + 1, sy, SCROLLBAR_W - 2, SCROLLER_H);
    }

    private int scrollbarX() {
        return left + W - 8 - SCROLLBAR_W;
    }

    /** 鼠标在滚动条上（或正在拖动）时返回 {列表顶, 行数, 条目数}，否则 null */
    private int[] scrollbarAt(double mouseX, double mouseY) {
        // Only the search and queue tabs have a scrollbar; the array is list top, visible rows and
        // entry count.
        int[] spec = switch (tab) {
            case SEARCH -> new int[]{SEARCH_LIST_TOP, SEARCH_ROWS, ClientState.searchResults.size()};
            case QUEUE -> new int[]{QUEUE_LIST_TOP, QUEUE_ROWS, ClientState.queue.size()};
            default -> null;
        };
        if (spec == null) return null;
        int y = top + spec[0], h = spec[1] * ROW_H + 2;
        boolean inside = mouseX >= scrollbarX() && mouseX < scrollbarX() + SCROLLBAR_W
                && mouseY >= y && mouseY < y + h;
        // While dragging, the spec is returned even outside the track, so a drag that leaves the
        // bar keeps scrolling.
        return inside || draggingScroller ? spec : null;
    }

    /** 按鼠标位置直接定位滚动（拖拽/点轨即跳） */
    private void scrollTo(double mouseY, int[] spec) {
        // Returns early when everything fits, so clicking a disabled bar changes nothing.
        int max = spec[2] - spec[1];
        if (max <= 0) return;
        int y = top + spec[0], h = spec[1] * ROW_H + 2;
        // Half the thumb height is subtracted so the pointer grabs the thumb's centre; t is then
        // clamped to 0..1 and scaled to 0..max.
        double t = (mouseY - y - 1 - SCROLLER_H / 2.0) / (h - 2 - SCROLLER_H);
        setScroll((int) Math.round(Math.max(0.0, Math.min(1.0, t)) * max));
    }

    /** 设置当前列表的滚动位置，有变化才重建控件 */
    private void setScroll(int scroll) {
        // Only an actual change rebuilds; the new value is clamped against the current list size
        // before it is stored.
        if (tab == Tab.SEARCH && scroll != searchScroll) {
            searchScroll = clampScroll(scroll, ClientState.searchResults.size(), SEARCH_ROWS);
            rebuildWidgets();
        } else if (tab == Tab.QUEUE && scroll != queueScroll) {
            queueScroll = clampScroll(scroll, ClientState.queue.size(), QUEUE_ROWS);
            rebuildWidgets();
        }
    }

    @Override
    public void tick() {
        // Identity checks are cheap enough to run every tick and catch any replaced list or
        // account object.
        super.tick();
        // 网络包把数据换成新列表对象即脏，重建控件
        if (builtResults != ClientState.searchResults || builtQueue != ClientState.queue
                || builtNow != ClientState.nowPlaying || builtAccounts != ClientState.accounts)
            rebuildWidgets();
    }

    // ---- 绘制：页签 + 背板，仿创造栏 ----

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Tabs not selected are drawn before the panel so the panel covers their lower edge.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        Tab[] tabs = tabs();
        // The selected tab is drawn after the panel so it appears joined to it.
        for (int i = 0; i < tabs.length; i++) if (tabs[i] != tab) renderTab(g, i, false); // 未选中页签悬在上缘
        McGui.panel(g, left, top, W, H);
        for (int i = 0; i < tabs.length; i++) if (tabs[i] == tab) renderTab(g, i, true); // 选中页签画在面板之上
        // Icons are drawn last, over both kinds of tab sprite.
        for (int i = 0; i < tabs.length; i++) g.item(tabs[i].icon, tabX(i) + 5, (top - TAB_RISE) + 9);
        // The queue tab title carries counts and total time; the others use the plain tab title.
        McGui.label(g, font, tab == Tab.QUEUE ? queueTitle() : tab.title, left + 8, top + 6, 0xFF404040);
        switch (tab) {
            case NOW -> renderNowBackground(g);
            case SEARCH -> renderSearchBackground(g);
            case QUEUE -> renderQueueBackground(g);
            case ACCOUNT -> renderAccountBackground(g);
        }
    }

    private void renderTab(GuiGraphicsExtractor g, int i, boolean selected) {
        // Sprite number is i + 1, so the tab index must stay within the sprites the game provides.
        String sprite = "container/creative_inventory/tab_top_" + (selected ? "selected_" : "unselected_") + (i + 1);
        McGui.sprite(g, JukeboxMuse.vanillaId(sprite), tabX(i), top - TAB_RISE, TAB_W, TAB_H);
    }

    private int tabX(int i) {
        // Tabs are TAB_W = 26 wide at a 27 px step, leaving a 1 px gap.
        return left + i * TAB_STEP;
    }

    /** 队列标题附带歌曲数与总时长（分钟向上取整，至少 1） */
    private String queueTitle() {
        List<QueueEntry> queue = ClientState.queue;
        if (queue.isEmpty()) return Tab.QUEUE.title;
        // Durations are summed and rounded up to whole minutes, so 125000 ms gives (125000 +
        // 59999) / 60000 = 3; a zero total still shows 1.
        long ms = queue.stream().mapToLong(e -> e.song().durationMs()).sum();
        return Tab.QUEUE.title + " · 共 " + queue.size() + " 首，约 "
                + Math.max(1L, (ms + 59_999L) / 60_000L) + " 分钟";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // super draws the widgets first, so the page text and tooltips come on top of them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        switch (tab) {
            case NOW -> renderNow(g);
            case SEARCH -> renderSearch(g);
            case QUEUE -> renderQueue(g);
            case ACCOUNT -> renderAccount(g);
        }
        Tab[] tabs = tabs();
        // The tooltip uses the same hit test as tab clicks.
        for (int i = 0; i < tabs.length; i++)
            if (overTab(i, mouseX, mouseY)) g.setTooltipForNextFrame(font, Component.literal(tabs[i].title), mouseX, mouseY);
    }

    // ---- 输入：控件本身已由 super 分发处理；这里管页签点击 + 滚动 ----

    private boolean overTab(int i, double mouseX, double mouseY) {
        // The hit area covers only the TAB_RISE strip above the panel, even though the tab sprite
        // is TAB_H tall.
        return mouseX >= tabX(i) && mouseX < tabX(i) + TAB_W && mouseY >= top - TAB_RISE && mouseY < top;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Tab and scrollbar clicks are handled before super, so they take priority over any widget
        // under the pointer.
        return clicked(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags only reach widgets when no scrollbar drag is active.
        return dragged(event.x(), event.y()) || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on release of any button, before the release is passed on.
        draggingScroller = false;
        return super.mouseReleased(event);
    }

    /**
     * The open key is matched here and passed to pressed, which closes the screen unless typing
     * holds it back.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // 打开键和 Esc 一样收界面
        return pressed(event.key(), ClientHooks.OPEN_KEY.matches(event)) || super.keyPressed(event);
    }

    /**
     * Consumes the click on a tab or the scrollbar; anything else falls through to the widgets.
     */
    private boolean clicked(double mouseX, double mouseY, int button) {
        Tab[] tabs = tabs();
        // Only the left button (1 since 26.3) switches tabs. A click on the current tab is still consumed.
        for (int i = 0; i < tabs.length; i++) if (button == 1 && overTab(i, mouseX, mouseY)) {
            // Clicking the selected tab plays no sound and skips the rebuild, but the click is
            // still consumed.
            if (tabs[i] != tab) {
                tab = tabs[i];
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                rebuildWidgets();
            }
            return true;
        }
        // A press on the track both starts dragging and jumps straight to that position.
        int[] spec = scrollbarAt(mouseX, mouseY);
        if (button == 1 && spec != null) {
            draggingScroller = true;
            scrollTo(mouseY, spec);
            return true;
        }
        return false;
    }

    private boolean dragged(double mouseX, double mouseY) {
        // Returns true for the whole drag, even when the pointer leaves the bar, so widgets never
        // receive it.
        if (!draggingScroller) return false;
        int[] spec = scrollbarAt(mouseX, mouseY); // 拖出界外也照跟
        if (spec != null) scrollTo(mouseY, spec);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel moves one row per event whatever the amount; wheel up gives -1, which scrolls
        // toward the top.
        int delta = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        if (delta != 0 && tab == Tab.SEARCH) {
            setScroll(searchScroll + delta);
            return true;
        }
        if (delta != 0 && tab == Tab.QUEUE) {
            setScroll(queueScroll + delta);
            return true;
        }
        // On the other tabs the wheel goes to super and the widgets.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean pressed(int keyCode, boolean openKey) {
        // Counts as typing only while the search tab's box exists and has focus.
        boolean typing = tab == Tab.SEARCH && searchBox != null && searchBox.isFocused();
        // Two specific key codes start a new search straight from the box.
        if (typing && (keyCode == 40 || keyCode == 88)) { // 输入框聚焦时这两个键直接发起搜索
            doSearch(1);
            return true;
        }
        // While typing, any key but 41 returns false so super.keyPressed delivers it to the box;
        // the open key is then typed, not used to close.
        if (typing && keyCode != 41) return false;
        if (openKey) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    /** 以指定倍数缩放绘制物品 */
    private static void renderScaledItem(GuiGraphicsExtractor g, ItemStack stack, int x, int y, float scale) {
        // The push and pop keep the translate and scale local; translating before scaling keeps x,
        // y in screen pixels, so at 2x the 16 px item covers 32 px, which is why the caller
        // offsets by 16.
        McGui.push(g);
        McGui.translate(g, x, y);
        McGui.scale(g, scale);
        g.item(stack, 0, 0);
        McGui.pop(g);
    }

    /** 音量滑块：值实时写入 ClientSettings */
    private static final class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int w, int h) {
            // The starting value comes from the saved volume, and updateMessage fills in the
            // label, which the constructor starts empty.
            super(x, y, w, h, Component.empty(), ClientSettings.get().volume());
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // value is the slider fraction, shown as a whole percentage; 0.456 shows as 46%.
            setMessage(Component.literal("音量 " + Math.round(value * 100) + "%"));
        }

        @Override
        protected void applyValue() {
            // Each value change is written straight into ClientSettings; nothing is saved when the
            // screen closes.
            ClientSettings.get().setVolume(value);
        }
    }
}
