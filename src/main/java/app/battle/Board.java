/*
 * Holds the battle map as a list of TileGrid pages, where the first page serves as the main page
 * for counting and pickups, and currentPage drives the cursor and selection points. loadPage reads
 * a page's text from an archive record, then sets up and lays out the page. computeBounds derives
 * one pixel rectangle around every page's tiles, widened by fixed margins. read and write
 * serialize the page list and the index of the current page. getAchievements and getStatus return
 * the board itself, so unlock and getPendingCount are reached through them.
 */
package app.battle;

import app.game.Quest;
import game2.Game;
import ralrarex.android.resource.RecordStore;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.DataIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Board {
    private Game game = Game.getInstance();

    public int left, top, width, height;

    public TileGrid currentPage;

    public Vector<TileGrid> pages = new Vector<>();

    /**
     * Counts main-page buildings with the given type id, plus matching entries in each building's
     * garrison array; null garrison slots are skipped.
     */
    public final int countCells(int cellType) {
        int count = 0;
        TileGrid page = getMainPage();
        for (int start = 0; start < page.buildings.size(); start++) {
            Building p = page.buildings.elementAt(start);
            if (p.getTypeId() == cellType) {
                count++;
            }
            if (p.garrison != null) {
                for (int i = 0; i < p.garrison.length; i++) {
                    if (p.garrison[i] != null && p.garrison[i].getTypeId() == cellType) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public final TileGrid loadPage(Quest quest) {
        RecordStore pool = null;
        ArchiveReader loader = null;
        TileGrid page = null;

        try {
            page = new TileGrid(quest);
            // The page joins the list before parsing, so the catch removes it again if any step
            // fails and then rethrows the original exception unchanged.
            pages.addElement(page);

            pool = RecordStore.open(1);
            loader = new ArchiveReader(pool.readRecord(8));

            page.parse(new String(loader.read(quest.dataKey)));

        } catch (Exception e) {
            pages.removeElement(page);
            throw rethrow(e);
        } finally {
            if (loader != null) {
                loader.close();
            }
            if (pool != null) {
                RecordStore.close();
            }
        }

        // Setup and layout run only after a successful parse and lie outside the try, so a failure
        // here leaves the page in the list.
        page.setUp();
        page.layOut();

        for (int i = 0; i < page.buildings.size(); i++) {
            Building cell = page.buildings.elementAt(i);
            cell.setSelected(false);
        }

        // Only the first loaded page becomes current, and later loads leave currentPage alone.
        if (currentPage == null) {
            currentPage = page;
        }

        return page;
    }

    /**
     * Scans every tile of every page for the extreme pixel positions; with no tiles at all,
     * leftmost stays null and the margin step throws.
     */
    public final void computeBounds() {
        Tile leftmost = null,
                topmost = null,
                rightmost = null,
                bottommost = null;

        for (int i = 0; i < pages.size(); i++) {
            TileGrid p = pages.elementAt(i);

            for (int r = 0; r < p.tiles.length; r++) {
                for (int c = 0; c < p.tiles[r].length; c++) {
                    Tile vertex = p.tiles[r][c];

                    if (leftmost == null) {
                        leftmost = vertex;
                    } else if (leftmost.pixelX > vertex.pixelX) {
                        leftmost = vertex;
                    }

                    if (topmost == null) {
                        topmost = vertex;
                    } else if (topmost.pixelY > vertex.pixelY) {
                        topmost = vertex;
                    }

                    if (rightmost == null) {
                        rightmost = vertex;
                    } else if (rightmost.pixelX < vertex.pixelX) {
                        rightmost = vertex;
                    }

                    if (bottommost == null) {
                        bottommost = vertex;
                    } else if (bottommost.pixelY < vertex.pixelY) {
                        bottommost = vertex;
                    }
                }
            }
        }

        // Extreme tile positions widened by fixed margins
        int minX = leftmost.pixelX - 240;
        // For example, tiles spanning x 100..500 and y 40..400 give left -140, top -279, width 940
        // and height 808 + 58 + 279 = 1145.
        int maxX = rightmost.pixelX + 60 + 240;
        int minY = topmost.pixelY - 290;
        int maxY = bottommost.pixelY + 29 + 29 + 350;

        left = minX;
        top = minY - 29;
        width = maxX - left;
        height = maxY + 58 - top;
    }

    public final void removePage(TileGrid _page) {
        pages.removeElement(_page);
        if (_page == currentPage) {
            // If the removed page was current, the first remaining page takes over;
            // Vector.firstElement throws when no pages are left.
            currentPage = pages.firstElement();
        }
    }

    /**
     * Mirrors write: an int count, each page's own data, then a byte index for the current page;
     * bounds are not stored, so they are recomputed here.
     */
    public final void read(InputStream input) {
        TileGrid page;
        currentPage = null;
        pages = new Vector<>();

        final int count = DataIO.readInt(input);
        for (int i = 0; i < count; i++) {
            page = new TileGrid();
            pages.addElement(page);
            page.read(input);
        }
        final int currentIndex = DataIO.readByte(input);
        currentPage = pages.elementAt(currentIndex);
        computeBounds();
    }

    public final void write(OutputStream output) throws IOException {
        DataIO.writeInt(output, pages.size());

        for (int s = 0; s < pages.size(); s++) {
            final TileGrid page = pages.elementAt(s);
            page.write(output);
        }
        // OutputStream.write keeps only the low 8 bits of the index.
        output.write((byte)pages.indexOf(currentPage));
    }

    /**
     * Compares against the main (first) page, not against currentPage.
     */
    public final boolean isCurrent(TileGrid _page) {
        return (_page == getMainPage());
    }

    /**
     * Takes the selected tile, shifts 30 pixels right of its pixel position, converts that to grid
     * coordinates and back to screen coordinates, then adds the page origin.
     */
    public final int[] getSelectionPoint() {
        final int[] data = new int[2];

        TileGrid page = currentPage;

        Tile tile = page.tiles[page.selectedRow][page.selectedCol];
        Tile sameTile = page.tiles[page.selectedRow][page.selectedCol];

        int[] first = page.toGridPosition(tile.pixelX + 30,
                tile.pixelY);
        int[] second = page.toGridPosition(sameTile.pixelX + 30,
                sameTile.pixelY);

        data[0] = page.toScreenX(first[0], second[1]) + page.originX;
        data[1] = page.toScreenY(first[0], second[1]) + page.originY;

        return data;
    }

    public final void setCurrentPage(TileGrid page) {
        currentPage = page;
    }

    /**
     * Same conversion as getSelectionPoint, but for the cursor cell.
     */
    public final int[] getCursorPoint() {
        final int[] point = new int[2];

        TileGrid page = currentPage;

        Tile tile = page.tiles[page.cursorRow][page.cursorCol];
        Tile sameTile = page.tiles[page.cursorRow][page.cursorCol];

        int[] first = page.toGridPosition(tile.pixelX + 30, tile.pixelY);
        int[] second = page.toGridPosition(sameTile.pixelX + 30, sameTile.pixelY);

        point[0] = page.toScreenX(first[0], second[1]) + page.originX;
        point[1] = page.toScreenY(first[0], second[1]) + page.originY;

        return point;
    }

    public final TileGrid getCurrentPage() {
        return currentPage;
    }

    /**
     * The main page is always pages[0]; Vector.firstElement throws when the list is empty.
     */
    public final TileGrid getMainPage() {
        return pages.firstElement();
    }

    /** Recounts every page's buildings. */
    public final void update() {
        for (int i = 0; i < pages.size(); i++) {
            pages.elementAt(i).refresh();
        }
    }

    /** The board keeps the guidance marks it unlocks (see unlock). */
    public final Board getAchievements() {
        return this;
    }

    /** Guidance record i (Game.frames) whose condition now holds shows its mark (selectedIndex 1). */
    public final void unlock(int i) {
        game.frames[i].setSelectedIndex(1);
    }

    /** The board answers its own pending count (see getPendingCount). */
    public final Board getStatus() {
        return this;
    }

    /** Pickups that lie on the main page waiting to be collected (effects in state 0). */
    public final int getPendingCount() {
        int count = 0;
        TileGrid page = getMainPage();
        for (int i = 0; i < page.effects.size(); i++) {
            if (page.effects.elementAt(i).state == 0) count++;
        }
        return count;
    }

    public final void reset() {
        for (int i = 0; i < pages.size(); i++) {
            TileGrid page = pages.elementAt(i);
            page.reset();
        }
    }

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
