package unnamed;

import jase.ItemList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated smile: a horizontal strip of equally wide frames, with a playback order
 * (frameSteps) and a per-step delay (frameDelays). The *Copy arrays keep a copy of the
 * constructor's sequences.
 */
public final class SmileIcon {

	private Image image;
	
	private int offsetX, padding;

	// ширина одного кадра
	private int frameWidth;
	private int frameHeight;

	// задержка для перехода к следующему кадру
	public int[] frameDelays;
	public int[] delaysCopy;
	
	/**
	 * Последовательность отображения кадров
	 */
	public byte[] frameSteps;
	public byte[] stepsCopy;

	private boolean redrawNeeded;

	// время, оставшееся до следующего кадра
	private long timeLeft = 0;

	private int frameIndex = 0;

	private ItemList info;

	private String imagePath;
	
	/**
	 * Конструктор
	 * @param im изображение со всеми кадрами смайла
	 * @param imagePath путь к изображению
	 * @param cols количество кадров в изображении
	 * @param st последовательность отображения кадров
	 * @param dl задержка показа каждого кадра
	 */
	public SmileIcon(Image im, String imagePath, int cols, byte[] st, int[] dl) {
		image = im;
		this.imagePath = imagePath;
		offsetX = padding = 0;
	
		int width = im.getWidth();
		// ширина одного кадра
		frameWidth = width / cols;
		frameHeight = im.getHeight();
		
		frameDelays = dl;
		// последовательность отображения кадров
		frameSteps = st;
		
		// создаем резервные массивы
		int l = st.length;
		stepsCopy = new byte[ l ];
		delaysCopy = new int[ l ];

		System.arraycopy( st, 0, stepsCopy, 0, l );
		System.arraycopy( dl, 0, delaysCopy, 0, l );
	}
	
	public final void draw(Graphics g, int x, int y) {
		// Turns the centre point into a top-left corner, so 2x - w halved equals x - w/2.
		int imX = ( x * 2 - frameWidth ) / 2;
		int imY = ( y * 2 - frameHeight ) / 2;
		if (image != null) {
			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipW = g.getClipWidth();
			int savedClipH = g.getClipHeight();
			
			// The clip limits drawing to one frame of the strip, and the caller's clip is restored
			// afterwards.
			g.clipRect( imX, imY, frameWidth, frameHeight );
			
			g.drawImage( image, imX - offsetX, imY, Graphics.TOP | Graphics.LEFT );
			
			g.setClip( savedClipX, savedClipY, savedClipW, savedClipH );
			
			// Marks that the icon has been painted since the last frame change.
			redrawNeeded = true;
		}
	}

	public final int getFrameWidth() {
		return frameWidth;
	}
	
	public final int getFrameHeight() {
		return frameHeight;
	}
	
	/**
	 * Переставляет кадры (которые должны показываться)
	 * @param t прошедшее время в миллисекундах
	 * @return true, если кадр сменился и смайл рисовался с прошлой смены
	 */
	public final boolean advance(long t) {
		// получим время кадра
		timeLeft -= t;
		
		if ( timeLeft <= 0 ) {
			// Step to the next sequence entry, wrapping around, and load its delay.
			frameIndex = ( frameIndex + 1 ) % frameSteps.length;

			timeLeft = frameDelays[ frameIndex ];

			// высчитываем текущее смещение
			offsetX = frameSteps[ frameIndex ] * frameWidth;
			
			// A change is reported only when the icon was painted since the previous change. This
			// keeps off-screen icons from triggering repaints.
			boolean ret = redrawNeeded;
			redrawNeeded = false;
			return ret;
		}
		
		return false;
	}

	public final void setInfo(ItemList value) {
		info = value;
	}
	
	
	/**
	 * Устанавливает ширину кадра
	 * @param width
	 */
	public final void setFrameWidth(int width) {
		frameWidth = width;
	}
	
	public final ItemList getInfo() {
		return info;
	}
	
	public final Image getImage() {
		return image;
	}
	
	/**
	 * 
	 * @return количество кадров
	 */
	public final int getFrameCount() {
		return ( image.getWidth() / frameWidth );
	}
	
	/**
	 * 
	 * @return путь к изображению смайла
	 */
	public final String getImagePath() {
		return imagePath;
	}
	
	public final void setImagePath(String path) {
		imagePath = path;
	}
	
}
