/*
 * Draws a boxed text list or an icon grid and moves its selection and scroll window as keys
 * arrive. selectedIndex and top are shared by handleKey, update and paint: handleKey keeps the
 * selected line within the shownRows lines that start at top, update scrolls read-only lists by
 * itself, and paint draws only that window. layout must run after title, items and width are set,
 * since it centers the box from them before giving it the focus.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu of text rows or of icon cells. The keys move the selection; a select key, or leaving the
 * grid over its left or right edge, is handed to GameScreen.onAction(menu, index, selection) with
 * index 0 for a choice, -1 for the left edge and -2 for the right edge. Only one menu has the focus.
 */
public class Menu {
	static final int ROW_HEIGHT = 17;
	/**
	 * The menu that last ran takeFocus; a new holder clears the previous holder's active flag, so
	 * the highlight moves with it.
	 */
	static Menu focused;

	String title;
	String[] items;
	Image[] icons;
	String[] captions;
	/**
	 * Quality codes indexed like icons; any value above 0 frames the icon in colorFor's color, and
	 * 0 draws no frame.
	 */
	byte[] qualities;
	/**
	 * Cell rectangles relative to x and y; once set, paintIcons uses them instead of the perRow
	 * grid and draws every cell, ignoring top and shownRows.
	 */
	int[] cellXs, cellYs, cellWs, cellHs;
	int x, y, width;
	// visible rows; shrunkFrom is the row count the list was shrunk from, 0 once it grows back
	int shownRows, shrunkFrom;
	int perRow;
	int cellWidth = 18, cellHeight = 18;
	// spacing between cells and rows
	int gap;
	/**
	 * top is the first visible line (a grid row, or an item in a text list); ticks counts update
	 * calls for the auto scroll.
	 */
	int selectedIndex, top, ticks;
	int style, type;
	int textColor = 0xffffff;
	/**
	 * Without wrapAround, a grid left over its side edge reports -1 or -2, and keepsFocus swallows
	 * that exit; gridMode ignores every move key, and scrollable turns up and down into window
	 * moves.
	 */
	boolean wrapAround = true, scrollable, active, keepsFocus, centered = true, gridMode, selectable = true, scrollTop;

	public Menu(Image[] icons, int x, int y, int rows, int cols) {
		this.icons = icons;
		this.x = x;
		this.y = y;
		this.shownRows = rows;
		this.perRow = cols;
	}

	public Menu(String title, String[] items, int x, int y, int rows, int cols, int width) {
		this.title = title;
		this.items = items;
		this.x = x;
		this.y = y;
		this.shownRows = rows;
		this.perRow = cols;
		this.width = width;
	}

	/**
	 * Icons win over items when both are set; a menu with neither counts as empty, and handleKey
	 * then ignores the move keys.
	 */
	int count() {
		return icons != null ? icons.length : items != null ? items.length : 0;
	}

	String[] titleLines() {
		return title == null ? new String[0] : GameScreen.wrapText(title, width - 8);
	}

	int rowHeight() {
		return ROW_HEIGHT + gap;
	}

	/**
	 * Title lines plus the visible item rows, each rowHeight tall, plus 6; one title line with 3
	 * shown rows of 10 items and gap 0 gives (1 + 3) * 17 + 6 = 74.
	 */
	int height(String[] lines) {
		return (lines.length + Math.min(shownRows, count())) * rowHeight() + 6;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isActive() {
		return active;
	}

	public void takeFocus() {
		if (focused != null) {
			focused.active = false;
		}
		focused = this;
		active = true;
	}

	public void setActive(boolean on) {
		if (on) {
			takeFocus();
		} else {
			active = false;
		}
	}

	public void reset() {
		selectedIndex = 0;
		top = 0;
	}

	/**
	 * Text menus are centered both ways from their current width and height; icon menus keep the
	 * position they were built with.
	 */
	public void layout() {
		if (icons == null) {
			centerHorizontally();
			y = (GameCanvas.SCREEN_HEIGHT - height(titleLines())) / 2;
		}
		takeFocus();
	}

	public void centerHorizontally() {
		x = (GameCanvas.SCREEN_WIDTH - width) / 2;
	}

	/**
	 * With every icon on one row, up and down move by the whole count and wrap back onto the same
	 * cell.
	 */
	public void arrangeIcons() {
		perRow = icons.length;
	}

	public void setBounds(int[] xs, int[] ys, int[] ws, int[] hs) {
		cellXs = xs;
		cellYs = ys;
		cellWs = ws;
		cellHs = hs;
	}

	public int colorFor(byte quality) {
		switch (quality) {
			case 1:
				return 0x00ff00;
			case 2:
				return 0x0080ff;
			case 3:
				return 0xffff00;
			case 4:
				return 0xa00000;
			default:
				return 0xffffff;
		}
	}

	/**
	 * A read-only list longer than its rows scrolls one row every 12 frames; with scrollTop it
	 * starts over from the top after the last row.
	 */
	public void update() {
		ticks++;
		// Only a non-selectable list longer than its rows scrolls; without scrollTop it stops at
		// its last window.
		if (!selectable && count() > shownRows && ticks % 12 == 0) {
			if (top < count() - shownRows) {
				top++;
			} else if (scrollTop) {
				top = 0;
			}
		}
	}

	public void handleKey(int keyCode) {
		int n = count();
		if (keyCode == GameCanvas.KEY_SELECT || keyCode == GameCanvas.KEY_SOFT_LEFT || keyCode == GameCanvas.KEY_NUM5) {
			// Select reports only a valid index on a selectable menu, and the key is consumed
			// either way.
			if (selectable && selectedIndex >= 0 && selectedIndex < n) {
				GameMIDlet.game.onAction(this, 0, selectedIndex);
			}
			return;
		}
		// A scrollable menu moves only its window, never the selection, and ignores left and
		// right.
		if (scrollable) {
			if (keyCode == GameCanvas.KEY_UP && top > 0) {
				top--;
			} else if (keyCode == GameCanvas.KEY_DOWN && top < n - shownRows) {
				top++;
			}
			return;
		}
		if (gridMode || n == 0) {
			return;
		}
		int rowLength = icons != null ? perRow : 1;
		int next = selectedIndex;
		if (keyCode == GameCanvas.KEY_UP) {
			next -= rowLength;
		} else if (keyCode == GameCanvas.KEY_DOWN) {
			next += rowLength;
		} else if (icons != null && (keyCode == GameCanvas.KEY_LEFT || keyCode == GameCanvas.KEY_RIGHT)) {
			int column = selectedIndex % rowLength;
			boolean left = keyCode == GameCanvas.KEY_LEFT;
			// Right also stops at the last item of a short final row, not only at the last column.
			if (left ? column > 0 : column < rowLength - 1 && selectedIndex < n - 1) {
				next += left ? -1 : 1;
			} else if (wrapAround) {
				// Wrapping stays in the row: with perRow 4 and 6 items, left from index 4 gives
				// min(7, 5) = 5, and right from 5 gives 5 - 1 = 4.
				next = left ? Math.min(selectedIndex + rowLength - 1, n - 1) : selectedIndex - column;
			} else {
				if (!keepsFocus) {
					active = false;
					GameMIDlet.game.onAction(this, left ? -1 : -2, selectedIndex);
				}
				return;
			}
		} else {
			return;
		}
		if (next < 0 || next >= n) {
			if (!wrapAround) {
				return;
			}
			// Adding n * rowLength keeps the sum non-negative before the modulo: 10 items, perRow
			// 4, up from index 1 gives (-3 + 40) % 10 = 7.
			next = (next + n * rowLength) % n;
		}
		selectedIndex = next;
		// The window then scrolls just far enough to show the selected line at its top or bottom
		// edge.
		int line = selectedIndex / rowLength;
		if (line < top) {
			top = line;
		} else if (line >= top + shownRows) {
			top = line - shownRows + 1;
		}
	}

	public void paint(Graphics g) {
		Font font = GameCanvas.smallFont;
		g.setFont(font);
		if (icons != null) {
			paintIcons(g, font);
			return;
		}
		if (items == null) {
			return;
		}
		String[] lines = titleLines();
		int rh = rowHeight();
		if (style == 0) {
			int h = height(lines);
			g.setColor(0x790000);
			g.fillRect(x, y, width, h);
			g.setColor(0xc55926);
			g.drawRect(x, y, width - 1, h - 1);
		}
		int cy = y + 3;
		for (int i = 0; i < lines.length; i++, cy += rh) {
			drawText(g, font, lines[i], cy, false);
		}
		// Fewer than shownRows rows are drawn once top nears the end of the list.
		int rows = Math.min(shownRows, items.length - top);
		for (int i = top; i < top + rows; i++, cy += rh) {
			// A scrollable list shows no highlight, since its keys move only the window.
			boolean selected = selectable && !scrollable && i == selectedIndex;
			if (selected) {
				g.setColor(0xc55926);
				g.fillRect(x + 2, cy, width - 4, rh);
			}
			drawText(g, font, items[i], cy, selected);
		}
	}

	private void drawText(Graphics g, Font font, String text, int rowY, boolean selected) {
		if (text == null) {
			return;
		}
		int tx = centered ? x + (width - font.stringWidth(text)) / 2 : x + 4;
		g.setColor(selected ? 0xffff00 : textColor);
		g.drawString(text, tx, rowY + (rowHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	private void paintIcons(Graphics g, Font font) {
		for (int i = 0; i < icons.length; i++) {
			int cx, cy, cw, ch;
			if (cellXs != null) {
				cx = x + cellXs[i];
				cy = y + cellYs[i];
				cw = cellWs[i];
				ch = cellHs[i];
			} else {
				// Grid cells outside the visible lines are skipped; cells step by their size plus
				// gap.
				int line = i / perRow - top;
				if (line < 0 || line >= shownRows) {
					continue;
				}
				cx = x + i % perRow * (cellWidth + gap);
				cy = y + line * (cellHeight + gap);
				cw = cellWidth;
				ch = cellHeight;
				g.setColor(0x444444);
				g.drawRect(cx, cy, cw - 1, ch - 1);
			}
			if (icons[i] != null) {
				g.drawImage(icons[i], cx + (cw - icons[i].getWidth()) / 2, cy + (ch - icons[i].getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
				if (qualities != null && qualities[i] > 0) {
					g.setColor(colorFor(qualities[i]));
					g.drawRect(cx, cy, cw - 1, ch - 1);
				}
			}
			if (selectable && i == selectedIndex) {
				g.setColor(active ? 0xffff00 : 0x808080);
				g.drawRect(cx - 1, cy - 1, cw + 1, ch + 1);
			}
		}
		// The selected cell's caption is centered over the grid's full row width, just above its
		// top edge.
		if (captions != null && selectedIndex < captions.length) {
			int barWidth = perRow * (cellWidth + gap);
			g.setColor(0xffffff);
			g.drawString(captions[selectedIndex], x + (barWidth - font.stringWidth(captions[selectedIndex])) / 2,
					y - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
