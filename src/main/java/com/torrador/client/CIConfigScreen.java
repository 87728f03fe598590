/*
 * Draws a settings window with a sidebar of pages, a scrolling content area and a footer, and lets
 * the player edit a ConfigModel. Every frame drawUi recomputes the geometry, draws each part and
 * rebuilds the hits list. The mouse handlers then replay that list in reverse, so the last drawn
 * area wins. When connected remotely, the model starts empty and is filled by polling
 * RemoteConfig. Saving writes client settings locally first, then either sends a delta to the
 * server or writes the file and reattaches the integrated server.
 */
package com.torrador.client;

import com.torrador.CIConfig;
import com.torrador.core.ConfigReload;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.class_1074;
import net.minecraft.class_1109;
import net.minecraft.class_1132;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/**
 * The config screen, drawn with {@link ConfigUi} primitives.
 *
 * <p>Layout. The sidebar and footer belong to the window and always draw;
 * only the content area scrolls, clipped with a single scissor. Text boxes
 * that are out of view are hidden.
 */
public final class CIConfigScreen extends class_437 {

    /**
     * Prefix joined to every lookup key the screen builds, e.g. L + "save" gives
     * "torrador.config.save".
     */
    private static final String L = "torrador.config.";

    // Vertical rhythm shared by the row types.
    private static final int HEADER_H = 30;  // window header
    private static final int FOOTER_H = 30;
    private static final int ROW_H = 30;     // option row
    private static final int SUB_H = 18;     // pool / instinct sub-row
    /**
     * Extra height taken from the top of the content area on the instincts page, holding the
     * all-on/all-off buttons, the search row and the category pills.
     */
    private static final int TOOLBAR_H = 40;
    /**
     * Height of the remote-status banner; layout and drawUi both add 4 more pixels of gap below
     * it.
     */
    private static final int BANNER_H = 22;

    /**
     * Screen that closeNow switches back to, whether the screen closes after a save, a cancel or a
     * confirmed discard.
     */
    private final class_437 parent;

    /** Null when the file could not be loaded - then only an error shows. */
    private ConfigModel model;
    /**
     * Exception class name and message from the last failed reload; drawLoadError prints it and
     * reload clears it on success.
     */
    private String loadError;

    /** True when connected to a server that owns the file (not singleplayer). */
    private boolean remote;
    /**
     * Starts true and is replaced by the flag in each server sync that carries a root; save
     * refuses to send while it is false.
     */
    private boolean canEditRemote = true;
    /** A save is in flight; the screen waits for the server's verdict. */
    private boolean saving;
    /**
     * Time of the last remote request; drawBanner and drawWaiting compare the elapsed time with
     * REMOTE_TIMEOUT_MS to switch from the waiting text to the missing text.
     */
    private long remoteSince;
    /** How long the screen waits for a reply before calling it missing. */
    private static final long REMOTE_TIMEOUT_MS = 5000;

    // State carried across rebuilds (resize, page switch keeps its own).
    private ConfigModel.Page page = ConfigModel.Page.QUICK;
    /**
     * Drawn offset, eased toward scrollTarget by half the gap each frame.
     */
    private float scroll;
    /**
     * Requested offset; wheel and drag write it freely and drawUi clamps it to 0..maxScroll before
     * easing.
     */
    private float scrollTarget;
    /**
     * Height the content took when last drawn; the next frame's maxScroll is derived from it.
     */
    private int contentHeight;
    /**
     * Current search text, kept here so it survives the text box being recreated.
     */
    private String search = "";
    private String categoryFilter; // null = all
    /** Instinct groups currently expanded (ids). */
    private final Set<String> expanded = new HashSet<>();

    /** Per-element toggle animation, keyed by a stable string. */
    private final Map<String, Float> anim = new HashMap<>();

    private class_342 searchBox;
    /**
     * One text box per LIST option, keyed by the option key; refreshListBoxes looks options up
     * again by these keys.
     */
    private final Map<String, class_342> listBoxes = new HashMap<>();

    // Hit testing, rebuilt every frame while drawing (coordinates on screen).
    private record Hit(int x1, int y1, int x2, int y2,
            Runnable click, BiConsumer<Double, Double> drag, List<class_5481> tip) {
        /**
         * Half-open test: the left and top edges count as inside, the right and bottom edges do
         * not.
         */
        boolean over(double x, double y) { return x >= x1 && x < x2 && y >= y1 && y < y2; }
    }
    /**
     * Cleared at the start of every drawUi and filled in draw order, so input always works against
     * the last frame's layout.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Hit captured when a press lands on a draggable area; every drag event goes to it until
     * release, even outside its bounds.
     */
    private Hit dragging;
    /** True while hits registered right now are inside the clipped content area.
     *  Their hits are squeezed to the visible band so they never overlay the
     *  sidebar/footer. */
    private boolean clipHits;
    /**
     * Lines shown by the render method after everything else; at most one source wins per frame.
     */
    private List<class_5481> tooltip;

    /**
     * Error or progress notice; while set it takes priority over the unsaved hint and is cleared
     * by any click on a hit.
     */
    private class_2561 status; // footer notice

    // Geometry for the current frame.
    private int wx1, wy1, wx2, wy2, sideW, cx1, cy1, cx2, cy2;

    /**
     * The model is loaded here, before the first frame, so drawUi can rely on model or loadError
     * already being set.
     */
    public CIConfigScreen(class_437 parent) {
        super(class_2561.method_43471("torrador.config.title"));
        this.parent = parent;
        reload();
    }

    /**
     * Rebuilds the model from scratch, so unsaved edits are dropped; any exception leaves model
     * null and the screen shows only the error page.
     */
    private void reload() {
        remote = isRemote();
        try {
            JsonObject client = CIClientConfig.load();
            // Remote mode passes null for the user root; pages other than CLIENT stay blocked by
            // serverReady until a sync arrives.
            if (remote) {
                // Server configuration: no local file. Everything starts empty
                // and fills as the server answers.
                model = new ConfigModel(null, CIConfig.templateRoot(), client);
                RemoteConfig.request();
                // Restarted with every request, so a retry gets a fresh timeout.
                remoteSince = System.currentTimeMillis();
            } else {
                model = new ConfigModel(CIConfig.readUserRoot(), CIConfig.templateRoot(), client);
            }
            loadError = null;
        } catch (Exception e) {
            model = null;
            // Shown as is; a null message prints as "null" after the class name.
            loadError = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Without a model or a remote connection there is nothing to poll.
        if (model == null || !remote) return;
        // Each sync is taken once; a root updates the model and the list boxes, while a sync
        // without a root only shows its error in the footer.
        var sync = RemoteConfig.takeSync();
        if (sync != null) {
            if (sync.root() != null) {
                model.setServer(sync.root());
                // List boxes keep their own text, so they must be refilled or they would still
                // show the values from before the sync.
                refreshListBoxes();
                canEditRemote = sync.canEdit();
                status = null;
            } else {
                status = class_2561.method_43470(String.valueOf(sync.error()));
            }
        }
        var res = RemoteConfig.takeResult();
        // A result only counts while a save is pending; any other result is consumed and dropped.
        if (res != null && saving) {
            saving = false;
            if (res.ok()) {
                closeNow();
            } else {
                // Only two server messages have their own text; anything else, e.g. "bad_json", is
                // reported with the "invalid" key.
                String key = switch (res.message()) {
                    case "op_required" -> "op_required";
                    case "too_big" -> "too_big";
                    default -> "invalid";
                };
                status = class_2561.method_43471(L + "remote.fail." + key);
            }
        }
    }

    /**
     * Recreates the search box and one box per LIST option, copying the current search text and
     * model values into them so a rebuild keeps what was shown.
     */
    protected void method_25426() {
        // Emptied first so the map only holds the boxes created in this pass.
        listBoxes.clear();
        searchBox = new class_342(field_22793, 0, 0, 100, 10, class_2561.method_43471(L + "search"));
        searchBox.method_1858(false);
        searchBox.method_1880(64);
        searchBox.method_1868(0xFFEFF3F8);
        searchBox.method_47404(class_2561.method_43471(L + "search")
                .method_27692(class_124.field_1063));
        searchBox.method_1852(search);
        // A new search also jumps back to the top, since the old offset may point past the shorter
        // filtered list.
        searchBox.method_1863(s -> { search = s; scrollTarget = 0; });
        // Hidden until drawToolbar places it; drawUi hides it again every frame.
        searchBox.field_22764 = false;
        method_37063(searchBox);

        // The error page needs no list boxes; the search box is still created because drawUi
        // touches it unconditionally.
        if (model == null) return;
        for (List<ConfigModel.Opt> opts : ConfigModel.OPTIONS.values()) {
            for (ConfigModel.Opt opt : opts) {
                if (opt.kind() != ConfigModel.Kind.LIST) continue;
                class_342 box = new class_342(field_22793, 0, 0, 100, 10, label(opt));
                box.method_1858(false);
                box.method_1880(2048);
                box.method_1868(0xFFEFF3F8);
                box.method_47404(class_2561.method_43471(L + "list.hint")
                        .method_27692(class_124.field_1063));
                box.method_1852(String.join(", ", model.list(opt)));
                // Every keystroke writes straight into the model; there is no separate commit
                // step.
                box.method_1863(s -> model.setList(opt, s));
                box.field_22764 = false;
                listBoxes.put(opt.key(), box);
                method_37063(box);
            }
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float partialTick) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            // In a world, the vanilla background is drawn behind.
            method_25420(g);
        } else {
            g.method_25296(0, 0, field_22789, field_22790, 0xF00B1220, 0xF0172238);
        }
        // The custom UI is drawn before the superclass call so the positioned text boxes land on
        // top, and the tooltip is drawn last so it covers both.
        drawUi(g, mx, my);
        super.method_25394(g, mx, my, partialTick);
        if (tooltip != null) g.method_51447(field_22793, tooltip, mx, my);
    }

    // ===== geometry ============================================================

    private void layout() {
        // The window is at most 540 wide with an 8-pixel margin on each side; e.g. a 400-wide
        // screen gives w = 384, wx1 = 8, wx2 = 392.
        int w = Math.min(field_22789 - 16, 540);
        int h = field_22790 - 16;
        wx1 = (field_22789 - w) / 2;
        wy1 = 8;
        wx2 = wx1 + w;
        wy2 = wy1 + h;
        // The sidebar keeps the labels whole: wide enough for the longest page
        // title, but scaled with the window so it never swallows the content.
        int longest = 0;
        for (ConfigModel.Page p : ConfigModel.Page.values()) {
            longest = Math.max(longest, field_22793.method_27525(
                    class_2561.method_43471(L + "page." + p.name().toLowerCase(Locale.ROOT))));
        }
        // Clamped between 92 and a third of the window; e.g. w = 384 with a longest title of 70
        // gives min(128, 106) = 106, then max(92, 106) = 106.
        sideW = Math.max(92, Math.min(w / 3, longest + 36));
        cx1 = wx1 + sideW + 8;
        cx2 = wx2 - 12;
        cy1 = wy1 + HEADER_H + 8;
        // Mirrors the vertical order used by drawUi: header, then banner, then toolbar, then the
        // content.
        if (model != null && page == ConfigModel.Page.INSTINCTS) cy1 += TOOLBAR_H;
        if (model != null && isRemote() && page != ConfigModel.Page.CLIENT) cy1 += BANNER_H + 4;
        cy2 = wy2 - FOOTER_H - 4;
    }

    // ===== drawing =============================================================

    private void drawUi(class_332 g, int mx, int my) {
        // All per-frame state is reset before drawing, so stale hits or tooltips from the last
        // frame cannot fire.
        hits.clear();
        tooltip = null;
        clipHits = false;
        layout();

        // Shadow, frame and header.
        ConfigUi.round(g, wx1 + 2, wy1 + 3, wx2 + 2, wy2 + 3, 0x66000000, 8);
        // Header, sidebar and footer are drawn before any early return, so they appear even on the
        // error and waiting pages.
        ConfigUi.framed(g, wx1, wy1, wx2, wy2, 0xF2182233, 0xFF2C3B55, 8);
        drawHeader(g);
        drawSidebar(g, mx, my);
        drawFooter(g, mx, my);

        // Every text box is hidden each frame and shown again only where it is
        // drawn, so no stale fields linger after a page change.
        searchBox.field_22764 = false;
        for (class_342 box : listBoxes.values()) box.field_22764 = false;

        // Only the error block and the footer's close button are available without a model.
        if (model == null) {
            drawLoadError(g, mx, my);
            return;
        }

        // The status line is laid out up here, above the scrolled area, so it
        // can neither disappear above the clip nor be dragged along when the
        // list scrolls.
        int top = wy1 + HEADER_H + 8;
        // isRemote is queried live here, unlike the remote field, so the banner follows the
        // connection state at draw time.
        if (isRemote() && page != ConfigModel.Page.CLIENT) {
            drawBanner(g, top, mx, my);
            top += BANNER_H + 4;
        }
        // Remote pages stay empty until the server has answered; drawing them
        // anyway would present editable defaults that mean nothing yet.
        if (page != ConfigModel.Page.CLIENT && !model.serverReady) {
            // Returning here skips the scissor and scrollbar, so contentHeight keeps its old value
            // for when the page appears.
            drawWaiting(g);
            return;
        }
        if (page == ConfigModel.Page.INSTINCTS) drawToolbar(g, top, mx, my);

        // Example: contentHeight 500 and a 300-pixel viewport give maxScroll 200; a target of 250
        // is clamped to 200.
        int maxScroll = Math.max(0, contentHeight - (cy2 - cy1));
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        // Halving the gap each frame gives an ease-out; once under half a pixel the offset snaps,
        // so it stops moving.
        scroll += (scrollTarget - scroll) * 0.5F;
        if (Math.abs(scrollTarget - scroll) < 0.5F) scroll = scrollTarget;

        // Content, clipped with a scissor: invisible hits and stray pixels
        // can never bleed below the footer.
        g.method_44379(cx1, cy1, cx2, cy2);
        // From here on, addHit squeezes every hit to the visible band, so rows scrolled under the
        // header or footer cannot be clicked.
        clipHits = true;
        // Content starts above cy1 by the rounded scroll offset; each draw method takes the
        // current y and returns the next free y.
        int y = cy1 - Math.round(scroll);
        int start = y;
        switch (page) {
            case INSTINCTS -> y = drawInstincts(g, y, mx, my);
            case LEAF_SPAWNS -> {
                y = drawOptions(g, ConfigModel.OPTIONS.get(page), y, mx, my);
                y = drawPool(g, y, mx, my);
            }
            default -> y = drawOptions(g, ConfigModel.OPTIONS.get(page), y, mx, my);
        }
        // Measured from the unscrolled start plus 4 pixels of bottom padding; the next frame uses
        // it for maxScroll.
        contentHeight = y - start + 4;
        clipHits = false;
        g.method_44380();

        // Drawn after the clip is lifted, so its hit is not squeezed and it sits outside the
        // content column.
        drawScrollbar(g, maxScroll, mx, my);

        // Tooltips from the topmost hovered hit.
        if (tooltip == null) {
            // Reverse order matches the click handler: the hit drawn last is the one on top.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit hit = hits.get(i);
                if (hit.tip() != null && hit.over(mx, my)) { tooltip = hit.tip(); break; }
            }
        }
    }

    /**
     * Builds a two-tone band: a rounded dark band with its bottom corners squared, and a lighter
     * top half squared at its lower edge.
     */
    private void drawHeader(class_332 g) {
        int h = HEADER_H;
        // Rounded band, flattened into a square join at the bottom.
        int top = wy1 + 1;
        int bottom = wy1 + h;
        ConfigUi.round(g, wx1 + 1, top, wx2 - 1, bottom, 0xFFC62828, 7);
        g.method_25294(wx1 + 1, bottom - 8, wx2 - 1, bottom, 0xFFC62828);
        ConfigUi.round(g, wx1 + 1, top, wx2 - 1, top + 15, 0xFFE8463A, 7);
        g.method_25294(wx1 + 1, top + 7, wx2 - 1, top + 15, 0xFFE8463A);
        // Edges, so the band reads as one object against the window frame.
        g.method_25294(wx1 + 1, bottom, wx2 - 1, bottom + 2, 0xFF161616);

        int iconSize = 17;
        ConfigUi.pokeBall(g, wx1 + 9, wy1 + (h - iconSize) / 2 + 1, iconSize);
        // Right-aligned extras never cover the title block: they need room for
        // themselves plus clearance, or they are simply left out.
        class_2561 title = class_2561.method_43471(L + "title").method_27692(class_124.field_1067);
        g.method_51439(field_22793, title, wx1 + 33, wy1 + 7, 0xFFFFFFFF, true);
        g.method_51439(field_22793, class_2561.method_43471(L + "subtitle"),
                wx1 + 33, wy1 + 18, 0xFFFFD4CF, false);
        // Shows which store the current page edits: the client file, a translated server label, or
        // the local behaviors file.
        String file = page == ConfigModel.Page.CLIENT ? "config/torrador/client.json"
                : remote ? class_2561.method_43471(L + "module.server").getString()
                : "config/torrador/behaviors.json";
        int fw = field_22793.method_1727(file);
        // The path is drawn only when title, path and margins fit within the window; otherwise it
        // is left out.
        if (wx1 + 33 + 7 + field_22793.method_27525(title) + fw + 16 < wx2) {
            g.method_51433(field_22793, file, wx2 - fw - 10, wy1 + 11, 0xFFFFC2BA, false);
        }
    }

    private void drawSidebar(class_332 g, int mx, int my) {
        int top = wy1 + HEADER_H + 2;
        ConfigUi.round(g, wx1 + 1, top, wx1 + sideW, wy2 - 1, 0xFF121A28, 7);
        // Square the corner against the content behind.
        g.method_25294(wx1 + 1, top, wx1 + sideW, top + 8, 0xFF121A28);
        g.method_25294(wx1 + sideW - 8, top, wx1 + sideW, wy2 - 1, 0xFF121A28);
        if (model == null) return;

        int[] colors = {0xFFFFD36B, 0xFF5AB0FF, 0xFF3DD6C6, 0xFF5BC97A, 0xFFFFA24A,
                0xFF8FD16A, 0xFFB48CFF};
        int y = top + 8;
        for (ConfigModel.Page p : ConfigModel.Page.values()) {
            // A section label goes above CLIENT and above GENERAL, grouping the pages that follow.
            if (p == ConfigModel.Page.CLIENT || p == ConfigModel.Page.GENERAL) {
                String section = p == ConfigModel.Page.CLIENT ? "client" : "server";
                g.method_51439(field_22793, class_2561.method_43471(L + "module." + section),
                        wx1 + 12, y + 1, 0xFF5A6880, false);
                y += 12;
            }
            int x1 = wx1 + 6, x2 = wx1 + sideW - 6, h = 20;
            boolean selected = p == page;
            boolean hover = mx >= x1 && mx < x2 && my >= y && my < y + h;
            if (selected) {
                ConfigUi.round(g, x1, y, x2, y + h, 0xFF283750, 4);
                ConfigUi.round(g, x1, y + 4, x1 + 3, y + h - 4, colors[p.ordinal()], 1);
            } else if (hover) {
                ConfigUi.round(g, x1, y, x2, y + h, 0xFF202B3D, 4);
            }
            ConfigUi.circle(g, x1 + 11, y + h / 2, 6,
                    selected ? colors[p.ordinal()] : ConfigUi.mul(colors[p.ordinal()], 0.6F));
            String name = class_2561.method_43471(L + "page." + p.name().toLowerCase(Locale.ROOT)).getString();
            // Page names are cut to the button width minus the dot area, so long names never spill
            // out.
            name = field_22793.method_27523(name, x2 - x1 - 22);
            g.method_51433(field_22793, name, x1 + 19, y + 6, selected ? 0xFFEFF3F8 : 0xFF8C9AB0, false);
            // Registered before the content clip, so sidebar hits are never squeezed to the
            // content band.
            addHit(x1, y, x2, y + h, () -> setPage(p), null, null);
            y += h + 4;
        }
        // Active instinct count, pinned to the bottom of the sidebar.
        int active = 0;
        // A group counts as active when at least one of its entries is enabled.
        for (ConfigModel.Group gr : model.groups) if (gr.enabledCount() > 0) active++;
        String summary = active + "/" + model.groups.size();
        int sy = wy2 - 26;
        g.method_51439(field_22793, class_2561.method_43471(L + "page.instincts"),
                wx1 + 10, sy, 0xFF5A6880, false);
        g.method_51433(field_22793, summary, wx1 + 10, sy + 10, 0xFF3DD6C6, false);
    }

    private void drawFooter(class_332 g, int mx, int my) {
        int fy = wy2 - FOOTER_H;
        g.method_25294(wx1 + sideW, fy, wx2 - 1, fy + 1, 0xFF2C3B55);
        int by = fy + 6, bh = 18;
        // Without a model, a single close button replaces save, cancel, reset and the status note.
        if (model == null) {
            int w = buttonWidth(class_2561.method_43471(L + "close"));
            button(g, wx2 - 10 - w, by, w, class_2561.method_43471(L + "close"),
                    true, true, mx, my, this::closeNow);
            return;
        }
        boolean dirty = model.dirty();
        // Buttons are laid out from the right edge leftward: save first, then cancel 6 pixels to
        // its left.
        int x = wx2 - 10;
        var save = class_2561.method_43471(L + "save");
        int w = buttonWidth(save);
        x -= w;
        button(g, x, by, w, save, true, true, mx, my, this::save);
        var cancel = class_2561.method_43471(L + "cancel");
        w = buttonWidth(cancel);
        x -= w + 6;
        // Cancel goes through the same path as other close requests, so unsaved changes still ask
        // for confirmation.
        button(g, x, by, w, cancel, false, true, mx, my, this::method_25419);
        // Everything on the left is squeezed so it can never reach the buttons.
        int rightEdge = x - 8;

        int lx = wx1 + sideW + 8;
        var reset = class_2561.method_43471(L + "reset");
        w = buttonWidth(reset);
        // Reset only affects the shown page; the list boxes are refilled because they keep their
        // own text.
        button(g, lx, by, w, reset, false, true, mx, my, () -> {
            model.resetPage(page);
            refreshListBoxes();
        });
        lx += w + 6;
        var folder = class_2561.method_43471(L + "folder");
        w = buttonWidth(folder);
        // The folder button is dropped when it would reach the right-hand buttons.
        if (lx + w < rightEdge) {
            button(g, lx, by, w, folder, false, true, mx, my, this::openFolder);
            lx += w + 6;
        }
        // A status message beats the unsaved hint; with neither, nothing is drawn.
        class_2561 note = status != null ? status
                : dirty ? class_2561.method_43471(L + "unsaved") : null;
        if (note != null) {
            int color = status != null ? 0xFFFF6B5E : 0xFFFFB648;
            int nw = field_22793.method_27525(note);
            // Dot only once the text stops fitting.
            if (rightEdge - nw - 10 > lx) {
                // With room, the dot sits just left of the text; otherwise only the dot shows, at
                // the right edge.
                ConfigUi.circle(g, rightEdge - nw - 6, by + bh / 2, 5, color);
                g.method_51439(field_22793, note, rightEdge - nw, by + 5, color, false);
            } else {
                ConfigUi.circle(g, rightEdge - 3, by + bh / 2, 5, color);
            }
        }
    }

    private void drawBanner(class_332 g, int y, int mx, int my) {
        int x1 = wx1 + sideW + 8, x2 = wx2 - 10, h = BANNER_H;
        ConfigUi.framed(g, x1, y, x2, y + h, 0xFF3A2F1C, 0xFF8A6A2E, 4);
        // Before the first sync the text depends on elapsed time; after it, on whether the server
        // allows editing.
        String key = !model.serverReady
                ? (System.currentTimeMillis() - remoteSince > REMOTE_TIMEOUT_MS ? "remote.missing" : "remote.waiting")
                : canEditRemote ? "remote.edit" : "remote.readonly";
        class_2561 text = class_2561.method_43471(L + key);
        String line = field_22793.method_27523(text.getString(), x2 - x1 - 26);
        ConfigUi.circle(g, x1 + 10, y + h / 2F, 8, 0xFFFFB648);
        g.method_51433(field_22793, "!", x1 + 9, y + 7, 0xFF3A2F1C, false);
        g.method_51433(field_22793, line, x1 + 19, y + 7, 0xFFFFE2B0, false);
        // The banner sets the tooltip directly instead of registering a hit, so it never takes
        // clicks.
        if (mx >= x1 && mx < x2 && my >= y && my < y + h) {
            tooltip = field_22793.method_1728(text, 240);
        }
    }

    private void drawToolbar(class_332 g, int y, int mx, int my) {
        int x1 = wx1 + sideW + 8, x2 = wx2 - 10;
        // "All off / All on" on the right; the search takes the left part.
        var off = class_2561.method_43471(L + "all_off");
        var on = class_2561.method_43471(L + "all_on");
        int offW = buttonWidth(off), onW = buttonWidth(on);
        // Placed right to left: all-off against the right edge, then all-on 4 pixels to its left;
        // the search fills what remains.
        int bx = x2 - offW;
        // Both buttons act only on groups passing the current search and category filters.
        smallButton(g, bx, y, offW, off, mx, my, () -> setFiltered(false));
        bx -= onW + 4;
        smallButton(g, bx, y, onW, on, mx, my, () -> setFiltered(true));

        // Search field with a magnifier, the text box behind it.
        int sw = bx - x1 - 6, sh = 16, sx1 = x1, sx2 = x1 + sw;
        // The frame color follows the box focus, so the outline lights up while typing.
        boolean focused = searchBox.method_25370();
        ConfigUi.framed(g, sx1, y, sx2, y + sh, 0xFF0F1622, focused ? 0xFF3DD6C6 : 0xFF2C3B55, 4);
        ConfigUi.circle(g, sx1 + 8, y + 7, 7, 0xFF8C9AB0);
        ConfigUi.circle(g, sx1 + 8, y + 7, 4, 0xFF0F1622);
        g.method_25294(sx1 + 10, y + 10, sx1 + 12, y + 12, 0xFF8C9AB0);
        g.method_25294(sx1 + 11, y + 11, sx1 + 13, y + 13, 0xFF8C9AB0);
        searchBox.method_46421(sx1 + 17);
        searchBox.method_46419(y + 4);
        // Never narrower than 20 pixels, even when the buttons leave little room.
        searchBox.method_25358(Math.max(20, sx2 - sx1 - 22));
        // Made visible only here, so the search box appears only on the instincts page.
        searchBox.field_22764 = true;

        // Category pills under the search row. When every label fits, wide
        // pills with names are used; otherwise the pills shrink to color dots
        // with the name in a tooltip, so nothing ever touches its neighbour.
        int cy = y + 21, ch = 14, gap = 4;
        List<class_2561> names = new ArrayList<>();
        names.add(class_2561.method_43471(L + "all"));
        for (var cat : ConfigModel.CATEGORIES) {
            names.add(class_2561.method_43471(L + "category." + cat.id()));
        }
        int total = 0;
        // Sums each label's width plus 9 pixels of padding per side to decide whether full pills
        // fit the row.
        for (var n : names) total += field_22793.method_27525(n) + 2 * 9;
        // When the total is wider than the row, every pill but "all" becomes a 16-pixel dot.
        boolean compact = total > x2 - x1;
        int cx = x1;
        for (int i = 0; i < names.size(); i++) {
            // Index 0 is the "all" pill with a null id; pill i maps to category i - 1.
            String id = i == 0 ? null : ConfigModel.CATEGORIES.get(i - 1).id();
            int color = i == 0 ? 0xFFEFF3F8 : ConfigModel.CATEGORIES.get(i - 1).color();
            boolean selected = Objects.equals(categoryFilter, id);
            // In compact mode "all" keeps its text at width + 12 and the others are fixed at 16;
            // otherwise the width is the text + 14, plus 4 for the color dot.
            int w = compact
                    ? (i == 0 ? field_22793.method_27525(names.get(0)) + 12 : 16)
                    : field_22793.method_27525(names.get(i)) + 14 + (i == 0 ? 0 : 4);
            boolean hover = mx >= cx && mx < cx + w && my >= cy && my < cy + ch;
            ConfigUi.round(g, cx, cy, cx + w, cy + ch,
                    selected ? (ConfigUi.withAlpha(color, 85)) : hover ? 0xFF283750 : 0xFF202B3D, ch / 2);
            if (selected) ConfigUi.round(g, cx, cy, cx + w, cy + 1, color, 0);
            int tx = cx + 6;
            if (i > 0) {
                ConfigUi.circle(g, cx + 8, cy + ch / 2, 6, color);
                tx = cx + 14;
            }
            if (!compact || i == 0) {
                g.method_51439(field_22793, names.get(i), tx, cy + 3, selected ? 0xFFFFFFFF : 0xFF8C9AB0, false);
            }
            // The category name moves into a tooltip only when the pill shows no text.
            List<class_5481> tip = compact && i > 0 ? List.of(names.get(i).method_30937()) : null;
            // Choosing a category also resets the scroll, as the filtered list can be much
            // shorter.
            addHit(cx, cy, cx + w, cy + ch, () -> { categoryFilter = id; scrollTarget = 0; }, null, tip);
            cx += w + gap;
        }
    }

    private void drawScrollbar(class_332 g, int maxScroll, int mx, int my) {
        // Nothing is drawn and no hit is registered when the content fits.
        if (maxScroll <= 0) return;
        int x1 = cx2 + 4, x2 = x1 + 4;
        int h = cy2 - cy1;
        ConfigUi.round(g, x1, cy1, x2, cy2, 0xFF141C2A, 2);
        // Thumb length is proportional to the visible share, at least 18; e.g. h = 200 and
        // maxScroll = 100 give 200*200/300 = 133.
        int thumb = Math.max(18, h * h / (h + maxScroll));
        // The thumb moves over h - thumb pixels in proportion to scroll / maxScroll; maxScroll is
        // above zero here.
        int ty = cy1 + Math.round((h - thumb) * (scroll / maxScroll));
        boolean hover = mx >= x1 - 2 && mx < x2 + 2 && my >= cy1 && my < cy2;
        // The thumb stays highlighted while dragging; the scrollbar is recognized by its hit's
        // left edge.
        ConfigUi.round(g, x1, ty, x2, ty + thumb, hover || dragging != null && dragging.x1() == x1 - 2 ? 0xFF3DD6C6 : 0xFF5A6880, 2);
        // The hit is 2 pixels wider on each side than the track, so it is easier to grab.
        addHit(x1 - 2, cy1, x2 + 2, cy2, null, (x, dragY) -> {
            // Centres the thumb under the pointer; the max(1, ...) keeps the division valid when
            // the thumb fills the track.
            float t = (float) ((dragY - cy1 - thumb / 2.0) / Math.max(1, h - thumb));
            // Sets both values so the thumb follows the pointer with no easing delay.
            scrollTarget = scroll = Math.max(0F, Math.min(1F, t)) * maxScroll;
        }, null);
    }

    private void drawLoadError(class_332 g, int mx, int my) {
        int x1 = wx1 + sideW + 16, x2 = wx2 - 16, y = wy1 + HEADER_H + 24;
        g.method_51439(field_22793, class_2561.method_43471(L + "load_failed")
                .method_27692(class_124.field_1067), x1, y, 0xFFFF6B5E, false);
        y += 14;
        for (class_5481 line
                : field_22793.method_1728(class_2561.method_43470(String.valueOf(loadError)), x2 - x1)) {
            g.method_51430(field_22793, line, x1, y, 0xFF8C9AB0, false);
            y += 10;
        }
        y += 8;
        var retry = class_2561.method_43471(L + "retry");
        int w = buttonWidth(retry);
        // reload replaces model and loadError; on success, later frames draw the pages instead of
        // this block.
        button(g, x1, y, w, retry, true, true, mx, my, () -> { reload(); method_41843(); });
        var folder = class_2561.method_43471(L + "folder");
        button(g, x1 + w + 6, y, buttonWidth(folder), folder, false, true, mx, my, this::openFolder);
    }

    /** Remote page while the server has not answered yet. */
    private void drawWaiting(class_332 g) {
        // Same timeout rule as the banner, so both switch to the missing text together.
        boolean timedOut = System.currentTimeMillis() - remoteSince > REMOTE_TIMEOUT_MS;
        class_2561 text = class_2561.method_43471(L + (timedOut ? "remote.missing.detail" : "remote.waiting"));
        int x1 = cx1 + 6, y = cy1 + 12;
        for (class_5481 line : field_22793.method_1728(text, cx2 - x1)) {
            g.method_51430(field_22793, line, x1, y, 0xFF8C9AB0, false);
            y += 10;
        }
    }

    // ===== controls ============================================================

    /** Draws one section of option rows. Returns the next y. */
    private int drawOptions(class_332 g, List<ConfigModel.Opt> opts, int y, int mx, int my) {
        // Tracks the first element so a leading header gets no extra 6-pixel gap above it.
        boolean first = true;
        for (ConfigModel.Opt opt : opts) {
            if (opt.kind() == ConfigModel.Kind.HEADER) {
                if (!first) y += 6;
                y = drawSectionHeader(g, class_2561.method_43471(L + "header." + opt.key()), y);
            } else {
                drawOptionRow(g, opt, y, mx, my);
                // Each option row takes ROW_H plus a 2-pixel gap; headers take the 16 pixels
                // returned by drawSectionHeader.
                y += ROW_H + 2;
            }
            first = false;
        }
        return y;
    }

    /**
     * Draws the bold title and a one-pixel rule from just after the text to the right edge;
     * returns y + 16.
     */
    private int drawSectionHeader(class_332 g, class_2561 text, int y) {
        class_2561 s = text.method_27661().method_27692(class_124.field_1067);
        g.method_51439(field_22793, s, cx1 + 2, y + 4, 0xFF3DD6C6, false);
        int tw = field_22793.method_27525(s);
        g.method_25294(cx1 + tw + 8, y + 8, cx2, y + 9, 0xFF2C3B55);
        return y + 16;
    }

    private void drawOptionRow(class_332 g, ConfigModel.Opt opt, int y, int mx, int my) {
        boolean active = model.active(opt);
        boolean hover = rowHover(y, ROW_H, mx, my);
        ConfigUi.round(g, cx1, y, cx2, y + ROW_H, hover ? 0xFF283750 : 0xFF202B3D, 5);

        // Each control draw returns its left edge so the label can be cut short of it; kinds with
        // no control keep the full width.
        int controlX = cx2; // left edge of the control area
        switch (opt.kind()) {
            case BOOL -> {
                boolean value = model.bool(opt);
                controlX = cx2 - 32;
                float t = animate(optKey(opt), value);
                ConfigUi.toggle(g, controlX, y + 4, t, active, false);
                // The whole row toggles the value and re-reads it on click, so a stale captured
                // value cannot be written back.
                addHit(cx1, y, cx2, y + ROW_H, () -> model.setBool(opt, !model.bool(opt)), null, null);
            }
            case NUMBER -> controlX = drawSlider(g, opt, y, active, mx, my);
            case LIST -> controlX = drawListField(g, opt, y);
            case CHOICE -> controlX = drawChoice(g, opt, y, active, mx, my);
            default -> { }
        }

        // Label (left) and description (second line), both clipped so they can
        // never reach the control area.
        int textColor = active ? 0xFFEFF3F8 : 0xFF5A6880;
        // Only the label is cut at the control; the description below uses the full row width.
        int maxText = controlX - cx1 - 18;
        g.method_51433(field_22793, field_22793.method_27523(label(opt).getString(), maxText), cx1 + 9, y + 5, textColor, false);
        class_2561 desc = desc(opt);
        // Descriptions that do not fit end in an ellipsis.
        String line = desc.getString();
        int maxDesc = cx2 - cx1 - 18;
        String cut = field_22793.method_27523(line, maxDesc);
        // When the text was cut, it is cut again with room left for the ellipsis, so the "…"
        // itself still fits.
        if (cut.length() < line.length()) {
            cut = field_22793.method_27523(line, maxDesc - field_22793.method_1727("…")) + "…";
        }
        g.method_51433(field_22793, cut, cx1 + 9, y + 18, active ? 0xFF8C9AB0 : 0xFF5A6880, false);

        // No tooltip while the pointer is over the control in the top line, so it does not cover
        // the control being used.
        if (hover && (mx < controlX - 4 || my >= y + 16)) {
            List<class_5481> tip = new ArrayList<>();
            tip.add(label(opt).method_27661().method_27692(class_124.field_1068).method_30937());
            tip.addAll(field_22793.method_1728(desc.method_27661().method_27692(class_124.field_1080), 220));
            class_2561 def = defaultText(opt);
            if (def != null) tip.add(def.method_30937());
            // Inactive rows name the option they depend on; label returns an empty text when find
            // yields null.
            if (!active) {
                // Why the row is dark: say which option controls it.
                tip.add(class_2561.method_43469(L + "needs",
                        new Object[]{label(ConfigModel.find(opt.target(), opt.dependsOn()))})
                        .method_27692(class_124.field_1065).method_30937());
            }
            tooltip = tip;
        }
    }

    /** Draws a slider + "-" value "+" and registers its hits. Returns the left edge
     *  of the value text so the label can be clipped against the controls. */
    private int drawSlider(class_332 g, ConfigModel.Opt opt, int y, boolean active, int mx, int my) {
        // The track is a third of the content width, kept between 50 and 120; "+" sits 18 from the
        // right edge and "-" 17 left of the track.
        double value = model.number(opt);
        int trackW = Math.max(50, Math.min(120, (cx2 - cx1) / 3));
        int right = cx2 - 18;                    // "+" box
        int tx2 = right - 6;
        int tx1 = tx2 - trackW;
        int minusX = tx1 - 17;                   // "-" box
        int ty = y + 8;

        // Fraction of the range; e.g. min 0, max 200 and value 50 give 0.25.
        float f = (float) ((value - opt.min()) / (opt.max() - opt.min()));
        // The knob eases toward the new fraction instead of jumping when the value changes.
        f = animate(optKey(opt), f);
        int accent = active ? 0xFF3DD6C6 : ConfigUi.mul(0xFF3DD6C6, 0.5F);
        ConfigUi.round(g, tx1, ty - 1, tx2, ty + 3, 0xFF465469, 2);
        int kx = tx1 + Math.round(f * trackW);
        ConfigUi.round(g, tx1, ty - 1, Math.max(tx1 + 2, kx), ty + 3, accent, 2);
        // Identified by the hit's left edge and its clamped top, since the Hit record carries no
        // id.
        boolean draggingThis = dragging != null && dragging.x1() == tx1 - 4
                && dragging.y1() == clampY(y);
        ConfigUi.circle(g, kx, ty + 1, draggingThis ? 10 : 9, 0xFFFFFFFF);
        ConfigUi.circle(g, kx, ty + 1, 5, accent);

        // The step buttons sit on either side of the track.
        int by = y + 3;
        // Each click re-reads the model before stepping, so repeated clicks add up.
        stepButton(g, minusX, by, "-", mx, my, () -> model.setNumber(opt, model.number(opt) - opt.step()));
        stepButton(g, right, by, "+", mx, my, () -> model.setNumber(opt, model.number(opt) + opt.step()));

        String text = format(opt, value);
        // Kept clear of the "-" box instead of clipped into the track slot.
        int vw = field_22793.method_1727(text);
        // The value text is right-aligned 6 pixels left of the "-" box, and this left edge is what
        // the label is cut against.
        int vx = minusX - 6 - vw;
        g.method_51433(field_22793, text, vx, y + 5, active ? 0xFFFFFFFF : 0xFF5A6880, false);

        // Drag: the top of the row around the track sets the value.
        addHit(tx1 - 4, y, tx2 + 4, y + 16, null, (x, yy) -> {
            // Pointer x is mapped onto the track and clamped to 0..1, so dragging past either end
            // pins the value at min or max.
            double t = Math.max(0, Math.min(1, (x - tx1) / (double) trackW));
            model.setNumber(opt, opt.min() + t * (opt.max() - opt.min()));
        }, null);
        return vx;
    }

    /** Segmented choice control. Returns the left edge of the segmented group. */
    private int drawChoice(class_332 g, ConfigModel.Opt opt, int y, boolean active, int mx, int my) {
        // Segments are laid out left to right from a start chosen so the group ends 8 pixels from
        // the right edge.
        String current = model.choice(opt);
        List<class_2561> labels = new ArrayList<>();
        int total = 0;
        for (String c : opt.choices()) {
            class_2561 label = class_2561.method_43471(langKey(opt) + "." + c);
            labels.add(label);
            total += field_22793.method_27525(label) + 12;
        }
        int x = cx2 - 8 - total, h = 14;
        ConfigUi.round(g, x - 2, y + 2, cx2 - 6, y + 2 + h, 0xFF0F1622, h / 2);
        for (int i = 0; i < labels.size(); i++) {
            String value = opt.choices().get(i);
            int w = field_22793.method_27525(labels.get(i)) + 12;
            boolean selected = value.equals(current);
            // Hover also requires the pointer to be inside the visible band, so clipped segments
            // do not light up.
            boolean hover = mx >= x && mx < x + w && my >= y + 2 && my < y + 2 + h && my >= cy1 && my < cy2;
            if (selected) {
                ConfigUi.round(g, x, y + 3, x + w - 2, y + 3 + h - 2, active ? 0xFF23998E : 0xFF5A6880, h / 2 - 1);
            } else if (hover) {
                ConfigUi.round(g, x, y + 3, x + w - 2, y + 3 + h - 2, 0xFF283750, h / 2 - 1);
            }
            g.method_51439(field_22793, labels.get(i), x + 5, y + 5, selected ? 0xFFFFFFFF : 0xFF8C9AB0, false);
            addHit(x, y + 2, x + w, y + 2 + h, () -> model.setChoice(opt, value), null, null);
            x += w;
        }
        // Returns the segment group's starting x as computed before the loop.
        return cx2 - 8 - total;
    }

    /** Inline edit field for a list-valued option. Returns the left edge of the box. */
    private int drawListField(class_332 g, ConfigModel.Opt opt, int y) {
        // The box starts 9/20 of the way across the row, leaving the left part for the label.
        int fx1 = cx1 + (cx2 - cx1) * 9 / 20;
        int fx2 = cx2 - 8;
        class_342 box = listBoxes.get(opt.key());
        boolean focused = box != null && box.method_25370();
        ConfigUi.framed(g, fx1, y + 2, fx2, y + 16, 0xFF0F1622, focused ? 0xFF3DD6C6 : 0xFF2C3B55, 4);
        if (box != null) {
            box.method_46421(fx1 + 5);
            box.method_46419(y + 5);
            box.method_25358(fx2 - fx1 - 10);
            // Shown only when the whole box is inside the visible band; a partly scrolled-out box
            // stays hidden.
            box.field_22764 = y + 2 >= cy1 && y + 16 <= cy2;
        }
        return fx1;
    }

    /** Read-only weighted spawn-pool view in the Leaf Spawns page. Returns next y. */
    private int drawPool(class_332 g, int y, int mx, int my) {
        // Reads the working copy directly; a missing or non-object "leafSpawns" falls back to an
        // empty object, so no rows are drawn.
        JsonObject leaf = model.work.has("leafSpawns") && model.work.get("leafSpawns").isJsonObject()
                ? model.work.getAsJsonObject("leafSpawns") : new JsonObject();
        List<JsonObject> pool = new ArrayList<>();
        if (leaf.has("pool") && leaf.get("pool").isJsonArray()) {
            for (JsonElement e : leaf.getAsJsonArray("pool")) {
                if (e.isJsonObject()) pool.add(e.getAsJsonObject());
            }
        }
        double totalWeight = 0;
        // Entries without a numeric weight count as 1, both here and in each row, so the bars stay
        // consistent.
        for (JsonObject o : pool) totalWeight += num(o, "weight", 1);

        for (JsonObject o : pool) {
            boolean hover = rowHover(y, SUB_H, mx, my);
            ConfigUi.round(g, cx1, y, cx2, y + SUB_H, hover ? 0xFF202B3D : 0xFF1A2434, 4);
            String species = ConfigModel.pretty(o.has("species") ? o.get("species").getAsString() : "?");
            g.method_51433(field_22793, species, cx1 + 9, y + 5, 0xFFEFF3F8, false);
            double weight = num(o, "weight", 1);
            StringBuilder info = new StringBuilder(class_2561.method_43469(L + "pool.entry",
                    new Object[]{trim(weight), (int) num(o, "levelMin", 1), (int) num(o, "levelMax", 1)})
                    .getString());
            if (o.has("nightMul")) {
                info.append(" · ").append(class_2561.method_43469(L + "pool.night",
                        new Object[]{trim(num(o, "nightMul", 1))}).getString());
            }
            if (o.has("dayMul")) {
                info.append(" · ").append(class_2561.method_43469(L + "pool.day",
                        new Object[]{trim(num(o, "dayMul", 1))}).getString());
            }
            String text = info.toString();
            // The text ends just left of the weight bar.
            int bw = 34, bh = 4;
            int bx2 = cx2 - 8;
            g.method_51433(field_22793, text, bx2 - bw - 4 - field_22793.method_1727(text), y + 5, 0xFF8C9AB0, false);
            // Bar fill is the entry's share of the total; e.g. weights 1 and 3 give 34*1/4 = 9 and
            // 34*3/4 = 26 pixels.
            int filled = totalWeight > 0 ? (int) Math.round(bw * weight / totalWeight) : 0;
            ConfigUi.round(g, bx2 - bw, y + 7, bx2, y + 7 + bh, 0xFF465469, 2);
            // Even a zero share draws at least 2 pixels, so every entry shows some bar.
            ConfigUi.round(g, bx2 - bw, y + 7, bx2 - bw + Math.max(2, filled), y + 7 + bh, 0xFF8FD16A, 2);
            y += SUB_H + 2;
        }
        y += 4;
        for (class_5481 line : field_22793.method_1728(
                class_2561.method_43471(L + "pool.note"), cx2 - cx1 - 4)) {
            g.method_51430(field_22793, line, cx1 + 2, y, 0xFF5A6880, false);
            y += 10;
        }
        return y;
    }

    /** Instinct groups matching the search and category filters. */
    private List<ConfigModel.Group> filteredGroups() {
        // The query is trimmed and lowercased; a blank query matches everything.
        String q = search.trim().toLowerCase(Locale.ROOT);
        List<ConfigModel.Group> out = new ArrayList<>();
        for (ConfigModel.Group g : model.groups) {
            if (categoryFilter != null && !g.category.id().equals(categoryFilter)) continue;
            if (!q.isEmpty() && !matches(g, q)) continue;
            out.add(g);
        }
        return out;
    }

    private boolean matches(ConfigModel.Group g, String q) {
        // The id is tested as stored against the lowercased query; the translated name and entry
        // labels are lowercased before testing.
        if (g.id.contains(q) || instinctName(g.id).toLowerCase(Locale.ROOT).contains(q)) return true;
        for (ConfigModel.Entry e : g.entries) {
            if (e.label.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    /**
     * Changes only the groups passing the current filters, matching what the list shows.
     */
    private void setFiltered(boolean value) {
        for (ConfigModel.Group g : filteredGroups()) {
            for (ConfigModel.Entry e : g.entries) e.setEnabled(value);
        }
    }

    /** The instinct page: one expandable row per group, with a switch per entry. */
    private int drawInstincts(class_332 g, int y, int mx, int my) {
        List<ConfigModel.Group> list = filteredGroups();
        int active = 0;
        for (ConfigModel.Group gr : list) if (gr.enabledCount() > 0) active++;
        // The summary counts only groups visible under the filters, unlike the sidebar count,
        // which covers every group.
        y = drawSectionHeader(g, class_2561.method_43469(L + "instincts.summary", new Object[]{active, list.size()}), y);

        if (list.isEmpty()) {
            g.method_27534(field_22793, class_2561.method_43471(L + "instincts.none"),
                    (cx1 + cx2) / 2, y + 16, 0xFF8C9AB0);
            // The empty message takes a fixed 40-pixel block so contentHeight stays sensible.
            return y + 40;
        }

        for (ConfigModel.Group gr : list) {
            boolean open = expanded.contains(gr.id);
            boolean hover = rowHover(y, ROW_H, mx, my);
            int color = gr.category.color();
            ConfigUi.round(g, cx1, y, cx2, y + ROW_H, hover ? 0xFF283750 : 0xFF202B3D, 5);
            // Category accent bar on the left.
            ConfigUi.round(g, cx1, y + 3, cx1 + 3, y + ROW_H - 3, color, 1);
            ConfigUi.chevron(g, cx1 + 9, y + (open ? 13 : 12), open, 0xFF8C9AB0);

            int on = gr.enabledCount();
            boolean anyOn = on > 0;
            int tx = cx2 - 32, ty = y + (ROW_H - 12) / 2;
            // The name column ends where the toggle begins; nothing overlaps.
            String name = instinctName(gr.id);
            int maxText = tx - cx1 - 28;
            g.method_51433(field_22793, field_22793.method_27523(name, maxText), cx1 + 19, y + 5,
                    anyOn ? 0xFFEFF3F8 : 0xFF8C9AB0, false);
            String sub = class_2561.method_43471(L + "category." + gr.category.id()).getString()
                    + "  ·  " + class_2561.method_43469(L + "instincts.entries",
                    new Object[]{on, gr.entries.size()}).getString();
            // The id is only worth showing when it still fits.
            if (field_22793.method_1727(sub + "  ·  " + gr.id) <= maxText) sub += "  ·  " + gr.id;
            g.method_51433(field_22793, field_22793.method_27523(sub, maxText), cx1 + 19, y + 17,
                    ConfigUi.mul(color, anyOn ? 0.85F : 0.5F), false);

            // The group toggle animates toward on only when every entry is on; a mixed state is
            // passed to the toggle separately.
            float t = animate("g:" + gr.id, gr.allOn() ? 1F : 0F);
            ConfigUi.toggle(g, tx, ty, t, true, gr.mixed());
            // The row is split in two hits: the area from 6 pixels left of the toggle cycles the
            // group, and the rest expands or collapses it.
            addHit(tx - 6, y, cx2, y + ROW_H, gr::cycle, null,
                    gr.mixed() ? field_22793.method_1728(class_2561.method_43471(L + "instincts.mixed"), 200) : null);
            addHit(cx1, y, tx - 6, y + ROW_H, () -> {
                // remove returns false when the id was not present, so one click flips the
                // expanded state.
                if (!expanded.remove(gr.id)) expanded.add(gr.id);
            }, null, null);
            if (hover && mx < tx - 6) {
                List<class_5481> tip = new ArrayList<>();
                tip.add(class_2561.method_43470(name).method_27692(class_124.field_1068).method_30937());
                tip.addAll(field_22793.method_1728(class_2561.method_43470(instinctDesc(gr.id))
                        .method_27692(class_124.field_1080), 230));
                tip.add(class_2561.method_43471(L + (open ? "instincts.collapse" : "instincts.expand"))
                        .method_27692(class_124.field_1062).method_30937());
                tooltip = tip;
            }
            y += ROW_H + 2;

            if (open) {
                for (int i = 0; i < gr.entries.size(); i++) {
                    ConfigModel.Entry e = gr.entries.get(i);
                    boolean sh = rowHover(y, SUB_H, mx, my);
                    ConfigUi.round(g, cx1 + 12, y, cx2, y + SUB_H, sh ? 0xFF202B3D : 0xFF1A2434, 4);
                    // Tree guide for the expanded entries.
                    g.method_25294(cx1 + 6, y - 2, cx1 + 7, y + (i == gr.entries.size() - 1 ? 9 : 20), 0xFF2C3B55);
                    g.method_25294(cx1 + 7, y + 9, cx1 + 12, y + 10, 0xFF2C3B55);
                    int stx = cx2 - 30, sty = y + 3;
                    // Labels end where the switch begins; wide mod ids clip.
                    int max = stx - cx1 - 28;
                    // A "*" label shows the translated any-entry text instead of the raw star.
                    String raw = e.label.equals("*")
                            ? class_2561.method_43471(L + "instincts.any").getString() : e.label;
                    String cut = field_22793.method_27523(raw, max);
                    boolean truncated = cut.length() < raw.length();
                    if (truncated) cut = field_22793.method_27523(raw, max - field_22793.method_1727("…")) + "…";
                    g.method_51433(field_22793, cut, cx1 + 19, y + 5, e.enabled() ? 0xFFEFF3F8 : 0xFF5A6880, false);
                    // Keyed by group id and entry index, so each switch keeps its own animation
                    // across frames.
                    float st = animate("e:" + gr.id + ":" + i, e.enabled() ? 1F : 0F);
                    ConfigUi.toggle(g, stx, sty, st, true, false);
                    addHit(cx1 + 12, y, cx2, y + SUB_H, () -> e.setEnabled(!e.enabled()), null,
                            truncated && sh ? field_22793.method_1728(class_2561.method_43470(raw), 240) : null);
                    y += SUB_H + 2;
                }
                y += 2;
            }
        }
        return y;
    }

    // ===== widgets =============================================================

    private int buttonWidth(class_2561 text) {
        // Buttons are the text width plus 8 pixels of padding per side.
        return field_22793.method_27525(text) + 16;
    }

    private void button(class_332 g, int x, int y, int w, class_2561 text,
            boolean primary, boolean enabled, int mx, int my, Runnable action) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + 18;
        int fill = primary ? (hover ? 0xFF3DD6C6 : 0xFF23998E) : (hover ? 0xFF283750 : 0xFF202B3D);
        int edge = primary ? 0xFF3DD6C6 : hover ? 0xFF23998E : 0xFF2C3B55;
        ConfigUi.framed(g, x, y, x + w, y + 18, fill, edge, 5);
        int color = primary ? 0xFF0B1A1C : enabled ? 0xFFEFF3F8 : 0xFF5A6880;
        g.method_51439(field_22793, text, x + (w - field_22793.method_27525(text)) / 2, y + 5, color, false);
        // Disabled buttons draw but register no hit, so they cannot be clicked.
        if (enabled) addHit(x, y, x + w, y + 18, action, null, null);
    }

    private void smallButton(class_332 g, int x, int y, int w, class_2561 text,
            int mx, int my, Runnable action) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 16;
        ConfigUi.framed(g, x, y, x + w, y + 16, hover ? 0xFF283750 : 0xFF202B3D, hover ? 0xFF23998E : 0xFF2C3B55, 4);
        g.method_51439(field_22793, text, x + (w - field_22793.method_27525(text)) / 2, y + 4, 0xFFEFF3F8, false);
        addHit(x, y, x + w, y + 16, action, null, null);
    }

    private void stepButton(class_332 g, int x, int y, String text, int mx, int my, Runnable action) {
        // Like the choice segments, hover needs the pointer inside the visible band.
        boolean hover = mx >= x && mx < x + 12 && my >= y && my < y + 12 && my >= cy1 && my < cy2;
        ConfigUi.round(g, x, y, x + 12, y + 12, hover ? 0xFF23998E : 0xFF1A2434, 3);
        g.method_51433(field_22793, text, x + 6 - field_22793.method_1727(text) / 2, y + 2, hover ? 0xFFFFFFFF : 0xFF8C9AB0, false);
        addHit(x, y, x + 12, y + 12, action, null, null);
    }

    /** True when a row-sized area is visible and hovered. */
    private boolean rowHover(int y, int h, int mx, int my) {
        // The row's vertical range is cut to the visible band first, so a row scrolled under the
        // header or footer does not count as hovered.
        return mx >= cx1 && mx < cx2 && my >= Math.max(y, cy1) && my < Math.min(y + h, cy2);
    }

    /** Clamps a row coordinate into the visible content area. */
    private int clampY(int y) {
        // Applies only while content is drawn; the same call outside the clip returns y unchanged.
        return clipHits ? Math.max(cy1, Math.min(cy2, y)) : y;
    }

    private void addHit(int x1, int y1, int x2, int y2, Runnable click,
            BiConsumer<Double, Double> drag, List<class_5481> tip) {
        // Content hits are squeezed to the visible band; a hit that ends up with no height is
        // dropped.
        if (clipHits) {
            y1 = clampY(y1);
            y2 = clampY(y2);
            if (y2 <= y1) return;
        }
        hits.add(new Hit(x1, y1, x2, y2, click, drag, tip));
    }

    // ===== input ===============================================================

    @Override
    public boolean method_25402(double x, double y, int button) {
        // When the superclass handles the press, e.g. on a text box, the custom hits are skipped.
        if (super.method_25402(x, y, button)) return true;
        method_25395(null);
        // Only the primary button is handled; other buttons fall through as not handled.
        if (button != 0) return false;
        // Later hits are drawn later, so they win.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (!hit.over(x, y)) continue;
            // A draggable hit is captured and fed the press position at once, so clicking a track
            // jumps the value there.
            if (hit.drag() != null) {
                dragging = hit;
                hit.drag().accept(x, y);
            }
            if (hit.click() != null) {
                // A click clears the status notice before running the action, which may set a new
                // one.
                status = null;
                hit.click().run();
                playClick();
            }
            // The topmost hit under the pointer consumes the press even if it has neither action.
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        // While a capture is active, every drag goes to it regardless of where the pointer is.
        if (dragging != null) {
            dragging.drag().accept(x, y);
            return true;
        }
        return super.method_25403(x, y, button, dx, dy);
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        // Any release ends the capture, whichever button it was.
        dragging = null;
        return super.method_25406(x, y, button);
    }

    public boolean method_25401(double x, double y, double delta) {
        // 24 pixels per wheel unit; the target may overshoot here because drawUi clamps it.
        scrollTarget -= (float) (delta * 24);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // S with the modifier checked by method_25441 saves without closing the focused field
        // first.
        if (key == GLFW.GLFW_KEY_S && method_25441()) {
            save();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    // ===== actions =============================================================

    /** Opens directly on a page (the commands pass a module name). */
    public void showPage(String name) {
        // valueOf throws IllegalArgumentException for a name that matches no page.
        setPage(ConfigModel.Page.valueOf(name.toUpperCase(Locale.ROOT)));
        // Opening the instincts page this way expands the first group, so it does not open with
        // every group collapsed.
        if (page == ConfigModel.Page.INSTINCTS && model != null && !model.groups.isEmpty()) {
            expanded.add(model.groups.get(0).id);
        }
    }

    private void setPage(ConfigModel.Page p) {
        // Picking the current page does nothing, so its scroll and focus are kept.
        if (p == page) return;
        page = p;
        scrollTarget = 0;
        scroll = 0;
        // Focus is cleared so a text box from the old page stops taking keys.
        method_25395(null);
    }

    /**
     * Rewrites each list box from the model after reset or sync; keys with no matching option are
     * left alone.
     */
    private void refreshListBoxes() {
        if (model == null) return;
        for (Map.Entry<String, class_342> e : listBoxes.entrySet()) {
            ConfigModel.Opt opt = ConfigModel.find(e.getKey());
            if (opt != null) e.getValue().method_1852(String.join(", ", model.list(opt)));
        }
    }

    private void playClick() {
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 1F));
    }

    /**
     * A connection with no integrated server means a remote server owns the file.
     */
    private boolean isRemote() {
        class_310 mc = class_310.method_1551();
        // Singleplayer "connects" to the own server; the file is local then.
        return mc.method_1562() != null && mc.method_1576() == null;
    }

    private void openFolder() {
        class_156.method_668().method_672(CIConfig.configFile().getParent().toFile());
    }

    /**
     * Steps in order: skip while a save is pending, close if nothing changed, write client
     * settings, then send or write the server part.
     */
    private void save() {
        if (model == null || saving) return;
        // Closing with nothing to save avoids a pointless write.
        if (!model.dirty()) { closeNow(); return; }
        // Client settings are written first; they belong to this game, not to
        // the server.
        if (model.clientDirty() && !CIClientConfig.save(model.clientWork)) {
            status = class_2561.method_43471(L + "save_failed");
            return;
        }
        // When only client settings changed, the screen closes once they are written.
        if (!model.serverDirty()) { closeNow(); return; }
        if (remote) {
            if (!canEditRemote) {
                status = class_2561.method_43471(L + "remote.fail.op_required");
                return;
            }
            // Only the changes are sent; a string over 30000 characters is stopped here before any
            // send.
            String delta = model.delta().toString();
            // Oversized payloads are refused here with a message instead of
            // being sent.
            if (delta.length() > 30000) {
                status = class_2561.method_43471(L + "remote.fail.too_big");
                return;
            }
            // Saving stays set until a result arrives; the screen then closes or shows the
            // failure.
            saving = true;
            status = class_2561.method_43471(L + "remote.saving");
            RemoteConfig.save(delta);
            return;
        }
        // A failed local write keeps the screen open so the edits are not lost.
        if (!CIConfig.saveRoot(model.work)) {
            status = class_2561.method_43471(L + "save_failed");
            return;
        }
        class_310 mc = class_310.method_1551();
        class_1132 server = mc.method_1576();
        // The reattach runs on the server thread, queued through execute, not on the render
        // thread.
        if (server != null) server.execute(() -> ConfigReload.reattachAll(server));
        closeNow();
    }

    /**
     * With unsaved changes, a confirmation screen asks first; declining reopens this same
     * instance, so edits and scroll stay.
     */
    public void method_25419() {
        if (model != null && model.dirty()) {
            class_310.method_1551().method_1507(new class_410(confirmed -> {
                if (confirmed) closeNow();
                else class_310.method_1551().method_1507(this);
            }, class_2561.method_43471(L + "discard.title"),
                    class_2561.method_43471(L + "discard.message")));
            return;
        }
        closeNow();
    }

    /**
     * Leaves without any check; every path that must warn about unsaved changes does so before
     * calling this.
     */
    private void closeNow() {
        class_310.method_1551().method_1507(parent);
    }

    /**
     * Always returns true.
     */
    public boolean method_25421() {
        return true;
    }

    // ===== helpers =============================================================

    /** Eased 0..1 animation value for {@code target}, keyed by a stable name. */
    private float animate(String key, float target) {
        Float current = anim.get(key);
        // The first call starts at the target; later calls close 35% of the gap, e.g. 0 toward 1
        // gives 0.35, then 0.5775, then 0.725.
        float v = current == null ? target : current + (target - current) * 0.35F;
        // Snaps within 0.01 so values settle exactly on 0 or 1.
        if (Math.abs(target - v) < 0.01F) v = target;
        anim.put(key, v);
        return v;
    }

    private float animate(String key, boolean target) {
        return animate(key, target ? 1F : 0F);
    }

    /**
     * Target and key together, so options sharing a key in different targets keep separate
     * animations.
     */
    private static String optKey(ConfigModel.Opt opt) {
        return opt.target() + ":" + opt.key();
    }

    /**
     * Builds "torrador.config.opt." plus a target scope and the key, e.g. a LEAF_SPAWNS option
     * "rate" gives "torrador.config.opt.leaf.rate".
     */
    private static String langKey(ConfigModel.Opt opt) {
        String scope = opt.target() == ConfigModel.Target.LEAF_SPAWNS ? "leaf."
                : opt.target() == ConfigModel.Target.CLIENT ? "client."
                : opt.target() == ConfigModel.Target.KINDS ? "kinds." : "";
        return L + "opt." + scope + opt.key();
    }

    private static class_2561 label(ConfigModel.Opt opt) {
        // A null option yields an empty text instead of a broken key.
        return opt == null ? class_2561.method_43473()
                : class_2561.method_43471(langKey(opt));
    }

    private static class_2561 desc(ConfigModel.Opt opt) {
        return class_2561.method_43471(langKey(opt) + ".desc");
    }

    /**
     * The built-in default of an option, or null when the template holds none.
     */
    private class_2561 defaultText(ConfigModel.Opt opt) {
        // KINDS and CLIENT options read their default from the model (CLIENT from the client
        // defaults). The rest come from the template JSON.
        JsonElement e = opt.target() == ConfigModel.Target.KINDS || opt.target() == ConfigModel.Target.CLIENT
                ? model.templateValue(opt) : templateOf(opt);
        // A missing template value means no default line in the tooltip.
        if (e == null) return null;
        String value = switch (opt.kind()) {
            case BOOL -> class_2561.method_43471(e.getAsBoolean() ? "options.on" : "options.off").getString();
            case NUMBER -> format(opt, e.getAsDouble());
            // An empty array prints as "[]"; anything else prints as its JSON form.
            case LIST -> e.isJsonArray() && e.getAsJsonArray().isEmpty() ? "[]" : e.toString();
            case CHOICE -> class_2561.method_43471(langKey(opt) + "." + e.getAsString()).getString();
            default -> "";
        };
        return class_2561.method_43469(L + "default", new Object[]{value})
                .method_27692(class_124.field_1063);
    }

    private JsonElement templateOf(ConfigModel.Opt opt) {
        // GLOBALS options read "globals". LEAF_SPAWNS options, the only others that get here, read
        // "leafSpawns".
        JsonObject t = opt.target() == ConfigModel.Target.GLOBALS ? obj(model.template, "globals")
                : obj(model.template, "leafSpawns");
        // Null when the section or the key is missing, so defaultText shows no default.
        return t != null && t.has(opt.key()) ? t.get(opt.key()) : null;
    }

    /** Formats a number with the row's unit. */
    private static String format(ConfigModel.Opt opt, double v) {
        // For options where zero means disabled, a zero reads as "unlimited" for LIMIT units and
        // "off" otherwise, before any unit is applied.
        if (opt.zeroIsOff() && v == 0) {
            return class_2561.method_43471(
                    L + (opt.unit() == ConfigModel.Unit.LIMIT ? "unlimited" : "off")).getString();
        }
        return switch (opt.unit()) {
            case SECONDS -> class_2561.method_43469(L + "unit.seconds",
                    new Object[]{trim(v)}).getString();
            // Turns ticks into seconds with one decimal, assuming 20 ticks a second; e.g. v = 35
            // gives round(17.5) = 18, then 1.8.
            case TICKS_AS_SECONDS -> class_2561.method_43469(L + "unit.seconds",
                    new Object[]{trim(Math.round(v / 2) / 10.0)}).getString();
            case BLOCKS -> class_2561.method_43469(L + "unit.blocks", new Object[]{trim(v)}).getString();
            case TICKS -> class_2561.method_43469(L + "unit.ticks", new Object[]{trim(v)}).getString();
            case TPS -> class_2561.method_43469(L + "unit.tps",
                    new Object[]{String.format(Locale.ROOT, "%.1f", v)}).getString();
            case MILLIS -> class_2561.method_43469(L + "unit.ms", new Object[]{trim(v)}).getString();
            case MINUTES -> class_2561.method_43469(L + "unit.minutes", new Object[]{trim(v)}).getString();
            case ONE_IN -> class_2561.method_43469(L + "unit.one_in", new Object[]{trim(v)}).getString();
            // Fraction shown as a percent with one decimal; e.g. 0.125 gives round(125) / 10 =
            // 12.5, shown as "12.5%".
            case PERCENT -> trim(Math.round(v * 1000) / 10.0) + "%";
            // The value is rounded to an integer and used as part of a lookup key.
            case LEVEL -> class_2561.method_43471(L + "level." + (int) Math.round(v)).getString();
            case PLAIN, LIMIT -> trim(v);
        };
    }

    private static String trim(double v) {
        // Whole values print with no decimals, e.g. 3.0 as "3".
        if (v == Math.rint(v)) return Long.toString((long) v);
        // Otherwise three decimals with trailing zeros and a bare point removed; e.g. 2.5 gives
        // "2.500", then "2.5", and 0.0004 gives "0.000", then "0", then "0".
        String s = String.format(Locale.ROOT, "%.3f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** The translated instinct name, falling back to a prettified id. */
    private static String instinctName(String id) {
        String key = "torrador.instinct." + id;
        // Uses the translated name when the key exists; otherwise the id made readable by
        // ConfigModel.pretty.
        return class_1074.method_4663(key)
                ? class_1074.method_4662(key, new Object[0]) : ConfigModel.pretty(id);
    }

    private static String instinctDesc(String id) {
        String key = "torrador.instinct." + id + ".desc";
        // Falls back to the raw id when no description is translated.
        return class_1074.method_4663(key)
                ? class_1074.method_4662(key, new Object[0]) : id;
    }

    private static JsonObject obj(JsonObject root, String key) {
        // Null for a missing key or a non-object value, so callers test once.
        return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : null;
    }

    private static double num(JsonObject o, String key, double fallback) {
        // Non-primitive or missing values fall back; a primitive that is not numeric would still
        // fail in getAsDouble.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : fallback;
    }
}
