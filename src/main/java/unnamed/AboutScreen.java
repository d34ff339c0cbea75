/*
 * Draws a white page of credit lines, centred and stacked from y = 50, with two soft keys. The
 * left key opens a FileBrowser in mode 0 and the right key exits the program.
 */
package unnamed;

import jase.Jase;

import javax.microedition.lcdui.Graphics;

public final class AboutScreen extends BaseScreen {
	private final String[] lines;
	
	public AboutScreen() {
		lines = new String[] {
			"JaSE v0.1",
			"(Java Smiles Editor)",
			"Автор: John Doe",
			"E-mail: author@mail.example",
			"JID: author@jabber.example"
		};
	}

	public final void paint(Graphics g) {
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, getScreenWidth(), getScreenHeight() );
		g.setColor( 0x000000 );
		
		int len = lines.length;
		
		int y = 50;
		for (int i = 0; i < len; i++) {
			g.drawString( lines[ i ], getScreenWidth() / 2, y, Graphics.TOP | Graphics.HCENTER );
			// Each line moves down by the height of the font currently set on g.
			y += g.getFont().getHeight();
		}

		drawSoftKeys( g, "Открыть", "Выход" );
	}
	
	public final void onKey(int rawKeyCode, int keyCode, int type) {
		// Only events of type 1 trigger the soft keys.
		if ( type != 1 ) {
			return;
		}
		
		switch ( keyCode ) {
		case 33554432: // правая мягкая клавиша
			Jase.exit();
			break;
			
		case 16777216: // левая мягкая клавиша
			new FileBrowser( this, 0 );
			break;
		}
	}

}
