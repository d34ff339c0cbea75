/*
 * Shows a percentage box centred over the screen it was opened from, which is repainted underneath
 * on every paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends BaseScreen {
	private int percent = 0;
	private BaseScreen previous;
	
	public LoadingScreen(BaseScreen previous) {
		super();
		this.previous = previous;
	}
	
	public final void setPercent(int percent) {
		// The percentage never goes back: setPercent(40) followed by setPercent(30) keeps 40.
		this.percent = Math.max( percent, this.percent );
		
		repaint();
	}
	
	public final void paint(Graphics g) {
		//выводим пред. экран
		previous.paint( g );
		
		String s = "Загрузка..." + percent + '%';
		
		// The box leaves 5 px of space above and below the text and 10 px on each side.
		int h = font.getHeight() + 10;
		
		int w = font.stringWidth( s ) + 20;
		
		int x0 = (getScreenWidth() - w) / 2;
		int y0 = (getScreenHeight() - h) / 2;
		
		g.setColor( 0xF0F0F0 );
		g.fillRect( x0, y0, w, h );
		g.setColor( 0x000000 );
		g.drawRect( x0, y0, w, h );
		g.setFont( font );
		g.drawString( s, getScreenWidth() / 2, y0 + 5, Graphics.TOP | Graphics.HCENTER );
	}
}
