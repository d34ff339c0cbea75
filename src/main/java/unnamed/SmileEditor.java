/*
 * Shows the loaded smiles as an animated grid, with an info panel on top, a soft-key bar below and
 * a scrollbar on the right, and lets the user browse, reorder, delete, add and edit them. paint
 * draws cells from firstRow, which getScrollState recomputes from selected so the selected row
 * stays in view. onKey moves the selection, wrapping around in normal mode and carrying the
 * selected smile along in move mode. Soft keys open ScrollableScreen menus whose byte ids come
 * back to onItemSelected, while a thread started by the constructor advances the animations about
 * every 100 ms.
 */
package unnamed;

import jase.Jase;
import jase.SmileLoader;
import jase.EditScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SmileEditor extends BaseScreen implements MenuListener, Runnable {
	public final void paint(Graphics g) {
		final int smCount = smiles.length;
		int x = 0;
		// The grid starts just below the info panel, which is two soft-key bars tall.
		int y = getSoftKeyBarHeight() * 2;
		final int screenWidth = getScreenWidth();
		final int screenHeight = getScreenHeight();
		g.setColor( background );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		// Drawing stops after a cell whose row starts below maxY; the info panel and soft keys are
		// drawn afterwards, so they cover anything that spills over.
		final int maxY = y + getListHeight();
		final int selectBorderColor = 0x808080;
		
		// рисуем смайлы
		for (int i = firstRow; i < smCount; i++) {
			// A row holds the same number of smiles as the navigation counts.
			if (x >= columns * cellWidth) {
				x = 0;
				y += cellHeight;
			}
			
			// The selected cell gets a gradient that is darker at the top and lighter at the
			// bottom, plus a grey frame, all drawn before the smile so the smile stays on top.
			if (i == selected) {
				drawGradient( g, x + 2, y, cellWidth - 4, cellHeight, selectBorderColor, 16, -48, 48 );
				g.setColor( selectBorderColor );
				g.drawRect( x + 2, y, cellWidth - 4, cellHeight );
			}
			
			// draw receives the cell centre; for a 24x24 cell at x = 48, y = 40 that is (60, 52).
			smiles[ i ].draw( g, cellWidth / 2 + x, cellHeight / 2 + y );
			
			x += cellWidth;
			
			// если текущий ряд последний видимый
			if ( y > maxY ) {
				break;
			}
		}

		if (selectMode) {
			drawSoftKeys( g, "OK", "Отмена" );
		}
		else {
			drawSoftKeys( g, "Изменить", "Меню" );
		}

		// высота информационной панели
		final int infoHeight = 2 * getSoftKeyBarHeight();
		int infoLineHeight = infoHeight / 2;
		final int panelColor = 0xD0D0D0;
		final int border = 0;
		final int text = 0;
		int margin = 0;
		final int h = font.getHeight();
		
		// рисуем информационную панель (с именем смайла и его идентификаторами)
		drawRaisedPanel( g, panelColor, adjustColor( panelColor, -64 ), 0, border, getScreenWidth(), infoHeight - border );
		// рисуем надписи
		if ( smiles.length != 0 ) {
			g.setColor( text );
			g.setFont( font );
			// Centres the text within each of the two info lines: with a 12 px font the lines are
			// 14 px high, so textY is 1 and the second line is drawn at 15.
			final int textY = ((infoLineHeight - h) + margin) / 2;
			
			g.drawString( smiles[ selected ].getInfo().getName(), margin, textY, Graphics.TOP | Graphics.LEFT );
			g.drawString( smiles[ selected ].getInfo().joinItems(), margin, textY + infoLineHeight, Graphics.TOP | Graphics.LEFT );
		}
		
		// This call also updates firstRow. The scrollbar gets the first visible row, the number of
		// visible rows and the total rows, and sits in the 4 px strip that updateLayout leaves
		// free.
		final int[] scrState = getScrollState();
		drawScrollBar( g, scrState[0], 2 * getSoftKeyBarHeight(), scrState[1], screenWidth - 4, getListHeight(), scrState[2], true );
	}
	
	private SmileIcon[] smiles;
	private int cellHeight = 0;
	private int cellWidth = 0;
	private long lastFrameTime;
	private int columns = 0;
	private int selected = 0;
	private int firstRow = 0;
	private boolean selectMode;
	private int markedIndex;
	
	
	public final void onKey(int rawKeyCode, int keyCode, int type) {
		switch(keyCode) {
		case Canvas.UP:
		case Canvas.DOWN:
			// A vertical step moves by one row, that is by columns indices.
			int movement = - columns;
			if (keyCode == Canvas.DOWN)
				movement = - movement;
			
			selected += movement;
			// In move mode the carried smile follows the selection only when the target exists.
			// Past either end the index is clamped back into range and nothing moves, so there is
			// no wrap.
			if (selectMode) {
				if (0 <= selected ) {
					if (selected < smiles.length) {
						moveSelected( movement );
						return;
					}
				}
				selected = Math.max( 0, Math.min( selected, smiles.length - 1 ) );
				return;
			}
			else  {
				if (selected < 0 ) {
					// Wraps UP from the first row to the same column of the last row. With 10
					// smiles and 4 columns (3 rows), starting from 0 gives selected -4, i stays 3
					// and the result is min(8, 9) = 8. Starting from 3 gives -1, and min(11, 9)
					// clamps to the last smile, 9.
					int i = (smiles.length + columns - 1) / columns;
					if (selected != -columns) {
						i -= selected / columns;
					}
					selected = Math.min( selected + i * columns, smiles.length - 1 );
				}
				else if (selected >= smiles.length) {
					// Wraps DOWN to the same column of the first row: with 10 smiles and 4
					// columns, DOWN from 7 gives 11, and 11 - 8 = 3.
					selected -= selected / columns * columns;
				}
			}
			
			break;
			
		case Canvas.LEFT:
		case Canvas.RIGHT:
			movement = -1;
			if ( keyCode == Canvas.RIGHT )
				movement = - movement;
			
			selected += movement;
			if (selectMode) {
				if (0 <= selected ) {
					if (selected < smiles.length) {
						moveSelected( movement );
						return;
					}
				}
				selected = Math.max( 0, Math.min( selected, smiles.length - 1 ) );
				return;
			}
			else  {
				// LEFT from the first smile goes to the last, and RIGHT from the last goes to the
				// first.
				if (selected < 0 ) {
					selected = smiles.length - 1;
				}
				else {
					if (selected >= smiles.length) {
						selected = 0;
					}
				}
			}
			
			break;
			
		case 16777216: // левая мягкая клавиша
		case 33554432: // правая мягкая клавиша
			// Soft keys act only on events of type 1; any other type falls through to the repaint
			// below.
			if (type == 1) {
				if (!selectMode) {
					boolean rightSoft = ( keyCode == 33554432 );
					
					// Each item carries a negative byte id that onItemSelected dispatches on.
					ScrollableScreen menu = new ScrollableScreen( this );
					
					if (rightSoft) {
						menu.addItem( "Назад", (byte)-127 );
						if (smiles.length > 0) {
							menu.addItem( "Показать", (byte)-126 );
						}
						// The label names the colour that choosing the item will switch to,
						// matching the toggle in onItemSelected.
						final String bgText = ( background == 0x000000) ? "Белый" : "Черный";
						menu.addItem( bgText + " фон", (byte)-125 );
						if (smiles != null && smiles.length > 0) {
							menu.addItem( "Сохранить", (byte)-124 );
						}
					}
					else {
						// With no smiles the left soft key opens nothing, since every item of that
						// menu works on the selected smile.
						if (smiles.length == 0) {
							return;
						}
						menu.addItem( "animate.*", (byte)-1 );
					    menu.addItem( "smiles.txt", (byte)-5 );
					    menu.addItem( "Переместить", (byte)-2 );
					    menu.addItem( "Удалить", (byte)-3 );
					    menu.addItem( "Добавить", (byte)-4 );
					}
					
					menu.setListener( this );
					Jase.setScreen( menu );
				}
				else {
					boolean rightSoft = ( keyCode == 33554432 );
					if ( rightSoft ) {
						// Example: a smile marked at 2 and carried to 5 is put back by copying 4,
						// 3 and 2 into 5, 4 and 3 and storing it at 2, which restores the original
						// order.
						if (markedIndex != selected) {
							SmileIcon selectedSmile = smiles[selected];
	
							// "Отмена" undoes the move by rotating the block between the current
							// position and markedIndex by one place, then putting the carried smile
							// back at markedIndex.
							if ( selected > markedIndex ) {
								for( int i = selected; i > markedIndex; --i ) {
									smiles[i] = smiles[i - 1];
								}
							}
							else {
								for( int i = selected; i < markedIndex; ++i ) {
									smiles[i] = smiles[i + 1];
								}
							}
							smiles[markedIndex] = selectedSmile;
							
							selected = markedIndex;
						}
					}
					else {
						// "OK" keeps the move, writing each current position into the smile's info
						// index.
						for (int i = smiles.length - 1; i >= 0; i--) {
							smiles[i].getInfo().setIndex( i );
						}
					}
					
					// Both soft keys leave move mode.
					selectMode = false;
					return;
				}
			}
			break;
		}
		
		// клавиша удаления; in move mode it is ignored, so the marked place stays valid
		if (rawKeyCode == -8) {
			if (type == 1 && smiles.length > 0 && !selectMode) {
				removeSelected();
			}
		}

		// A repaint is requested for every key, handled or not; getScrollState then brings
		// firstRow up to date with the new selection.
		repaint();
		getScrollState();
	}
	
	/**
	 * Loops forever. Each pass sleeps 100 ms and advances every smile by the real time elapsed
	 * since the previous pass, so slow passes keep the animation timing. If the current screen is
	 * not a BaseScreen, no smile advances and that time is skipped.
	 */
	public final void run() {
		lastFrameTime = System.currentTimeMillis();
		
		while (true) {
			// An interrupted sleep just shortens the pass.
			try {	Thread.sleep( 100 );	}	catch (Exception ee) {}
			
			long currentTime = System.currentTimeMillis();
			
			/*
			 * если смайл был перерисован - надо перерисовать экран
			 */
			Object scr = Jase.getCurScreen();
			boolean needRepaint = false;
			
			if (scr instanceof BaseScreen) {
				// The array is read once, since removing or adding a smile replaces it.
				final SmileIcon[] icons = smiles;
				int len = icons.length;
				for (int i = len - 1; i >= 0; i--) {
					// advance reports true only when the frame changed and the smile was drawn
					// since the last change, so a repaint follows only visible changes.
					if (icons[i].advance( currentTime - lastFrameTime )) {
						needRepaint = true;
					}
				}
				
				if (needRepaint) {
					( (BaseScreen)scr ).repaint();
				}
			}
			
			lastFrameTime = currentTime;
		}
	}
	
	
	final int getCellWidth() {
		return cellWidth;
	}
	
	/**
	 * Shares the loader's array rather than copying it; the animation thread starts only when
	 * there is at least one smile.
	 */
	public SmileEditor(SmileLoader sl) {
		super();
		
		smiles = sl.smiles;
		int len = smiles.length;

		updateLayout();

		if (len > 0) {
			( new Thread( this ) ).start();
		}
	}
	
	/**
	 * Возвращает информацию для скроллбара
	 * @return [номер первого видимого ряда][кол-во видимых рядов][кол-во рядов всего]
	 */
	private int[] getScrollState() {
		// Walks the list one row (columns smiles) at a time. It counts the rows whose bottom fits
		// in the list height and finds the 0-based rows of selected and firstRow. It then shifts
		// the first displayed row just enough to keep the selected row visible and the last page
		// full.
		final int len = smiles.length;
		int visibleRows = 0;
		final int listHeight = getListHeight();
		int selectedRow = -1;
		int firstDisplayedRow = -1;
		int y = 0;
		
		for( int i = 0; i < len; i += columns ) {
			y += cellHeight;
			
			// если список ещё может вместить ряд смайлов
			if ( y <= listHeight ) {
				visibleRows++;
			}
			
			if ( i <= selected ) {
				selectedRow++;
			}
			
			if ( i <= firstRow ) {
				firstDisplayedRow++;
			}
		}

		// если список пустой
		if ( smiles.length == 0 ) {
			// With an empty list the view resets to the top and the scrollbar gets zeros, so
			// drawScrollBar draws nothing.
			firstRow = 0;

			return new int[] { 0, 0, 0 };
		}
		else {
			// рядков всего в списке
			final int rowsInList = (len + columns - 1) / columns;
			
			// если нужно передвинуть первый отображаемый рядок вниз
			if ( selectedRow >= firstDisplayedRow + visibleRows - 1 ) {
				// Example: with 5 rows, 3 visible and the first row 0, moving the selection to row
				// 3 makes the first row 1, showing rows 1 to 3.
				firstDisplayedRow = selectedRow - visibleRows + 1;
			}
			// если нужно передвинуть вверх...
			else if (selectedRow < firstDisplayedRow) {
				firstDisplayedRow = selectedRow;
			}
			// если виден последний рядок
			if ( rowsInList - firstDisplayedRow <= visibleRows ) {
				// Once the end is in view, the last rows are pinned to the bottom: with 5 rows and
				// 3 visible, any first row from 2 on becomes 2.
				firstDisplayedRow = rowsInList > visibleRows ? rowsInList - visibleRows : 0;
			}
			if (firstDisplayedRow < 0) {
				firstDisplayedRow = 0;
			}
			
			// "перевод" первого видимого рядка в элемент
			firstRow = firstDisplayedRow * columns;
			
			return new int[] { firstDisplayedRow, visibleRows, (smiles.length + columns - 1) / columns };
		}
	}
	
	/**
	 * This is the space between the two-bar info panel on top and the soft-key bar at the bottom.
	 */
	private int getListHeight() {
		final int infoHeight = 2 * getSoftKeyBarHeight();
		
		return (getScreenHeight() - getSoftKeyBarHeight() - infoHeight);
	}
	
	/**
	 * Handles both soft-key menus and their submenus. Negative ids are commands, and ids of 0 and
	 * above come from the frame list built under -18. Each submenu is built from the menu it was
	 * opened from.
	 */
	public final void onItemSelected(ScrollableScreen menu, byte id) {
		ScrollableScreen submenu = null;
		
		switch (id) {
		case -5:
		    submenu = new ScrollableScreen( menu );
		    submenu.addItem( "Название", (byte)-22 );
		    submenu.addItem( "Идентификаторы", (byte)-23 );
		    break;
			
		case -4:
			new FileBrowser( this, 1 );
			break;
			
		case -3:
			removeSelected();
			Jase.setScreen( this );
			break;
			
		case -2:
			markedIndex = selected;
			selectMode = true;

			Jase.setScreen( this );
			break;
			
		case -1:
			submenu = new ScrollableScreen( menu );
			submenu.addItem( "Кадры в png: " + smiles[selected].getFrameCount(), (byte)-15 );
			submenu.addItem( "Кадры в анимации: " + smiles[selected].frameSteps.length, (byte)-16 );
			submenu.addItem( "Ширина кадра: " + smiles[selected].getFrameWidth(), (byte)-17 );
			submenu.addItem( "Кадры", (byte)-18 );
		    break;
		    
		case -15:
		case -16:
		case -17:
			String str = menu.getSelectedLabel();
			// The value starts two characters after the colon, skipping ": ", so a label "Width:
			// 24" yields "24".
			int valueStart = str.indexOf( ':' ) + 2;
			new EditScreen( id, smiles[ selected ], str.substring( valueStart ), menu );
			break;
			
		case -18:
			submenu = new ScrollableScreen( menu );
			byte[] seq = smiles[ selected ].frameSteps;
			int[] dur = smiles[ selected ].frameDelays;
			int len = seq.length;

			// Each row shows the step number (from 1), the frame index and the delay divided by
			// 100; for example "2: 3 5" shows frame 3 for 500 ms. Each row's id is its step index,
			// which the default branch edits.
			submenu.addItem( "№ К В", (byte)-11 );
			for ( int i = 0; i < len; i++ ) {
				// номер, кадр и задержка (делённая на 100)
				submenu.addItem( "" + ( i + 1 ) + ": " + seq[i] + " " + ( dur[i] / 100 ), (byte)i );
			}
			break;
			
		case -22: // имя смайла
		case -23: // иденты
		    str = (id == -22)?smiles[ selected ].getInfo().getName():smiles[ selected ].getInfo().joinItems();
			new EditScreen( id, smiles[ selected ], str, menu );
		    break;
		
		case -125:
			// A black background becomes white, and any other background becomes black.
			background = (background==0?0xFFFFFF:0);
			Jase.setScreen( this );
			break;
			
		case -124:
			new FileBrowser( this, 2 );
			
			break;
			
		case -127:
			Jase.setScreen( new AboutScreen() );
			break;
			
		case -126:
			openSmileDetails();
			break;
			
		default:
			// For frame-list rows, the text after ": " (frame and delay) goes to the editor, with
			// the step index as the id.
			if ( id >= 0 ) {
				str = menu.getSelectedLabel();
				valueStart = str.indexOf( ':' ) + 2;
				new EditScreen( id, smiles[ selected ], str.substring( valueStart ), menu );
			}
			break;
		
		}
		// Commands that leave submenu null show their own screen or none.
		if (submenu != null ) {
			
			submenu.setListener( this );
			Jase.setScreen( submenu );
		}
	}
	
	/**
	 * Each cell is the size of the largest frame plus 2 px, and columns is how many cells fit in
	 * the width less 4 px for the scrollbar. On a 176 px screen with frames up to 22 px wide,
	 * cells are 24 px and columns is 172 / 24 = 7.
	 */
	private void updateLayout() {
		int i;
		int len = smiles.length;
		
		cellHeight = cellWidth = 0;
		for (i = len - 1; i >= 0; i--) {
			cellHeight = Math.max( cellHeight, smiles[ i ].getFrameHeight() );
			cellWidth = Math.max( cellWidth, smiles[ i ].getFrameWidth() );
		}
		
		// отступ вокруг смайла и число колонок на экране
		cellWidth += 2;
		cellHeight += 2;
		// A cell wider than the screen still gets a column of its own.
		columns = Math.max( 1, (getScreenWidth() - 4) / cellWidth );
		
		// A change in cell size or column count can move the selected row, so the scroll position
		// is recomputed.
		getScrollState();
	}
	
	
	/**
	 * Called after selected has already moved by dir, so the carried smile sits at selected - dir.
	 * The smiles in between shift one place toward the old position and the carried smile lands on
	 * selected. For example, dir 4 from 1 to 5 copies 2..5 into 1..4 and puts the carried smile at
	 * 5.
	 */
	private void moveSelected(int dir) {
		int i = selected - dir;
		SmileIcon selSmile = smiles[i];
		
		if (dir > 0) {
			for ( i = selected - dir; i < selected; i++ ) {
				smiles[i] = smiles[i + 1];
			}
		}
		else {
			for ( i = selected - dir; i > selected; i-- ) {
				smiles[i] = smiles[i - 1];
			}
		}

		smiles[selected] = selSmile;
		getScrollState();
	}
	
	/**
	 * Needs a non-empty list, since the new array is one shorter; both callers check this.
	 */
	private void removeSelected() {
		int len = smiles.length;
		SmileIcon[] newSmiles = new SmileIcon[ len - 1 ];
		System.arraycopy( smiles, 0, newSmiles, 0, selected );
		
		// Example: removing index 4 of 5 copies 0..3 and nothing after it, and selected becomes
		// min(3, 4) = 3.
		System.arraycopy( smiles, selected + 1, newSmiles, selected, len - selected - 1 );
		// Keeps the selection on the same position, or on the new last item when the last one was
		// removed; 0 when none is left.
		selected = Math.max( 0, Math.min( len - 2, selected ) );
		
		// The new array is published in a single assignment, and the animation loop reads the
		// field once per pass, so it sees either the old array or the new one.
		synchronized (this.smiles) {
			this.smiles = newSmiles;
		}
		
		getScrollState();
		repaint();
	}
	
	
	/**
	 * Appends the loader's first smile at the end. A null or empty loader array, or a null first
	 * smile, only shows an alert. The layout is recomputed because the new smile may be larger
	 * than every cell.
	 */
	public final void addSmile(SmileLoader sl) {
		if (sl.smiles == null) {
			Jase.alert( "Невозможно добавить смайл." + "\n" + "(sl.smIcons == null)");
			return;
		}
		else if (sl.smiles.length == 0) {
			Jase.alert( "Невозможно добавить смайл." + "\n" + "sl.smIcons.length == 0");
			return;
		}
		SmileIcon smileIcon = sl.getFirstSmile();
		int len = smiles.length;

		if (smileIcon == null) {
			Jase.alert( "Невозможно добавить смайл." + "\n" + "smileIcon == null");
			return;
		}
		
		SmileIcon[] newSmiles = new SmileIcon[ len + 1 ];
		System.arraycopy( smiles, 0, newSmiles, 0, len );
		newSmiles[ len ] = smileIcon;

		synchronized (smiles) {
			smiles = newSmiles;
		}
		
		updateLayout();
		repaint();
	}
	
	public final void openSmileDetails() {
		Jase.setScreen( new ImageViewScreen( smiles[selected], this ) );
	}
	
	/**
	 * Returns the editor's own array, not a copy, so changes made through it show up in the grid.
	 */
	public final SmileIcon[] getSmiles() {
		return smiles;
	}


}
