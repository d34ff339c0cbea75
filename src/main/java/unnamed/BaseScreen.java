package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Базовый класс JaSE для отображения и взаимодействия с
 * пользователем.
 * 
 */
public abstract class BaseScreen {
	/**
	 * Shared background colour for all screens, changed from the editor menu.
	 */
	protected static int background = 0xFFFFFF;

	protected static final Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	private static int barTop = -1;

	private static int barBottom = -1;
	
	/**
	 * Перерисовать экран
	 * @param g графический контекст
	 */
	public abstract void paint(Graphics g);
	
	/**
	 * Обработка нажатия клавиш
	 * @param rawKeyCode код клавиши устройства
	 * @param keyCode код действия клавиши
	 * @param type тип действия
	 */
	public void onKey(int rawKeyCode, int keyCode, int type) {		
	}

	/**
	 * Вызывается, когда экран отображается
	 */
	protected void onShow() {
	}
	
	/**
	 * Вызвать событие перерисовки экрана
	 */
	public final void repaint() {
		ScreenCanvas.repaintIfCurrent(this);
	}
	
	/**
	 * @return ширина игрового экрана
	 */
	protected static int getScreenWidth() {
		return ScreenCanvas.getInstance().getWidth();
	}
	
	/**
	 * @return высота игрового экрана
	 */
	protected static int getScreenHeight() {
		return ScreenCanvas.getInstance().getHeight();
	}
	
	/**
	 * Рисует скроллбар
	 * @param g графический контекст, на котором будет рисоваться
	 * @param topIndex первый видимый ряд
	 * @param y начальная позиция скроллбара по Y
	 * @param visItems количество видимых рядов
	 * @param x начальная позиция скроллбара по X
	 * @param h высота скроллбара
	 * @param totalItems количество рядов всего
	 * @param isCentered не используется
	 */
	public static void drawScrollBar(
		Graphics g,
		int topIndex, int y, int visItems, int x, int h, int totalItems,
		boolean isCentered)
	{
		// scrollbar is not needed
		if ( totalItems <= visItems || totalItems <= 0 ) {
			return;
		}
		
		int b = y + h;
		
		// Lightens and then darkens the background, which clamps channels near the ends. If the
		// result is pure black, mid-grey is used so the track stays visible.
		int color = adjustColor( adjustColor( background, +32 ), -32 );
		if ( color == 0 ) {
			color = 0x808080;
		}
		
		g.setStrokeStyle( Graphics.SOLID );
		
		// |- scroller's left
		// (line; not panel)
		int x0 = x + 1;
		int y0 = y;
		int w0 = 3;
		int h0 = b - y;
		
		g.setColor( color );
		g.fillRect( x0, y0, w0, h0 );
		g.setColor( adjustColor( color, -64 ) );
		g.drawLine( x, y, x, b );
		
		// bar (ind prop)
		
		int barHeight = h * visItems / totalItems;
		
		// Bar height should be greater than some minimum value
		if ( barHeight < 7 ) {
			barHeight = 7;
		}
		
		x0 = x + 2;
		// Thumb top moves linearly over the free track. The divisor is always above 0 because of
		// the early return.
		y0 = barTop = y + topIndex * ( h - barHeight ) / ( totalItems - visItems );
		h0 = 1;
		w0 = ( barBottom = y0 + barHeight ) - y0 - 3;
		
		// |-+bar's side
		g.setColor( color );
		g.fillRect( x0, y0 + 2, h0, w0 );
		
		// bar's frame (extreme)
		x0 = x;
		y0 = barTop;
		h0 = 3;
		int e = barBottom - barTop - 1;
		
		g.setColor( adjustColor( color, -192 ) );
		g.drawRect( x0, y0, h0, e );
		
		// bar's frame (over)
		x0 = x + 1;
		y0 = barTop + 1;
		
		int h1 = y0;
		e = barBottom - 2;
		
		g.setColor( adjustColor( color, 96 ) );
		g.drawLine( x0, y0, x0, e );
		g.drawLine( x0, h1, x0 + h0 - 2, h1 );
	}
	
	/**
	 * Рисует вертикальный градиент из 16 полос
	 * @param g графический контекст
	 * @param x координата x точки
	 * @param y координата y точки
	 * @param width ширина
	 * @param height высота
	 * @param color цвет
	 * @param numBands не используется
	 * @param darken1 сдвиг цвета верхней полосы (отрицательное число - темнее)
	 * @param darken2 сдвиг цвета нижней полосы
	 */
	public static void drawGradient(
		Graphics g,
		int x, int y, int width, int height, int color,
		int numBands, int darken1, int darken2)
	{
    	for ( int i = 15; i >= 0; --i ) {
			// The colour shift runs from darken1 on the top band to darken2 on the bottom band.
			g.setColor( adjustColor( color, darken1 + ( darken2 - darken1 ) * i / 15 ) );
			
			// рисуем полосу градиента: начало и высота
			int y0 = y + i * height / 16;
			int h = y + ( i * height + height ) / 16 - y0;
			
			g.fillRect( x, y0, width, h );
		}
	}

	/**
	 * Рисует панель
	 * @param g графический контекст
	 * @param base базовый цвет (не используется)
	 * @param hilite цвет, от которого строится градиент
	 * @param x координата x точки
	 * @param y координата y точки
	 * @param width ширина
	 * @param height высота
	 */
	protected static void drawRaisedPanel(
		Graphics g,
		int base, int hilite, int x, int y, int width, int height)
	{
		int red = ( hilite >> 16 ) & 0xFF;
		int green = ( hilite >> 8 ) & 0xFF;
		int blue = ( hilite )& 0xFF;

		// About one band per 3 px, with at least 8 bands, so bands-1 is never zero.
		int bands = ( height / 3 );

		if ( bands < 0 ) {
			bands = -bands;
		}
		
		if (bands < 8) {
			bands = 8;
		}
		
		for ( int band = bands - 1; band >= 0; band-- ) {
			int y1 = band * height / bands + y;
			int y2 = ( band + 1 ) * height / bands + y;
			
			// Bands that round to zero height are skipped.
			if ( y1 != y2 ) {
				// Interpolates from 0xD0 grey on the top band to the hilite channels on the bottom
				// band.
				g.setColor(
					band * ( red - 0xD0 ) / ( bands - 1 ) + 0xD0,						
					band * ( green - 0xD0 ) / ( bands - 1 ) + 0xD0,
					band * ( blue - 0xD0 ) / ( bands - 1 ) + 0xD0 
				);
				
				// полоса градиента
				g.fillRect( x, y1, width, y2 - y1 );
			}
		}
	}

	/**
	 * Нарисует панель для мягких клавиш с надписями текста
	 * @param g графический контекст
	 * @param left текст для левой мягкой клавиши
	 * @param right текст для правой мягкой клавиши
	 */
	protected static void drawSoftKeys(Graphics g, String left, String right) {
		int h = ScreenCanvas.getInstance().getHeight();
		final int softKeyBarHeight = getSoftKeyBarHeight();
		int top = h - softKeyBarHeight + 1;
		// The text is placed using the midpoint of top and the screen height.
		int y = h + top + 1;
		final int textY = ( y - font.getHeight() ) / 2;
		
		final int panelColor = 0xD0D0D0;
		drawRaisedPanel( g, panelColor, adjustColor( panelColor, -64 ),
				0, top - 1, ScreenCanvas.getInstance().getWidth(), h - top + 1 );
		g.setColor( 0 );
		g.setFont( font );
		
		// draw both menu texts
		if ( left != null ) {
			g.drawString( left, 2, textY, Graphics.LEFT | Graphics.TOP );
		}
		g.drawString( right, ScreenCanvas.getInstance().getWidth() - 2, textY, Graphics.RIGHT | Graphics.TOP );
	}

	/**
	 * Сдвигает цвет на заданную величину
	 * @param color цвет <rgb>
	 * @param diff величина сдвига (положительное число - светлее, отрицательное - темнее)
	 * @return результирующий цвет
	 */
	protected static int adjustColor(int color, int diff) {
		int r = ( color >> 16 ) & 0xFF;
		
		int g = ( color >> 8 ) & 0xFF;
		int b = ( color & 0xFF );
		
		r += diff;
		g += diff;
		b += diff;
		
		if ( r < 0 ) {
			r = 0;
		}
		else if ( r > 0xFF ) {
			r = 0xFF;
		}
		
		if ( g < 0 ) {
			g = 0;
		}
		else if ( g > 0xFF ) {
			g = 0xFF;
		}
		
		if ( b < 0 ) {
			b = 0;
		}
		else if ( b > 0xFF ) {
			b = 0xFF;
		}
		
		return ( r << 16 ) | ( g << 8 ) | b;
	}

	/**
	 * Возвращает высоту мягких клавиш в пикселах
	 */
	protected static int getSoftKeyBarHeight() {
		return font.getHeight() + 2;
	}
	
	/**
	 * Проверка попадания в прямоугольник
	 * (x, y) - параметры для проверки
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	protected static boolean contains(int x, int y, int x1, int y1, int x2, int y2) {
		// The rectangle is half-open: x1 and y1 are inside, x2 and y2 are not.
		return !(x >= x2 || x < x1 || y >= y2 || y < y1);
	}
}
