/*
 * Runs a two-image splash: a timer swaps the image held by the midlet, then hands control to the
 * title screen. paint draws whatever image the midlet currently holds, so the midlet loads the
 * first image before showing this canvas.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

final class SplashCanvas extends FullCanvas
{

	private final Pinyin game;
	private Timer timer = new Timer();
	private int frameCount = 0;

	SplashCanvas(final Pinyin midlet) {
		this.game = midlet;
		this.setFullScreenMode(true);
	}

	final void startTimer() {
		// Cancel any earlier countdown so that a repeated call runs only one timer.
		if(this.timer != null) {
			this.timer.cancel();
		}
		this.timer = new Timer();
		final TimerTask tt;
		tt = new TimerTask()
		{
			private final SplashCanvas canvas;
			{
				this.canvas = SplashCanvas.this;
			}

			public final void run() {
				if(this.canvas.timer != null) {
					if(this.canvas.frameCount==1){
						this.canvas.showFrame(2);
					}else if(this.canvas.frameCount>1){
						this.canvas.finishSplash();
					}
					this.canvas.frameCount = this.canvas.frameCount + 1;
				}
			}
		};
		// The tick at 1200 ms only counts, the one at 2700 ms shows the second image, and the one
		// at 4200 ms ends the splash.
		this.timer.schedule(tt, 1200, 1500);
	}

	private void showFrame(final int number) {
		switch(number) {
		case 0:
			this.game.loadImage(0);
			break;
		case 2:
			this.game.loadImage(2);
			break;
		default:
			break;
		}
		this.repaint();
	}
	private void finishSplash() {
		this.timer.cancel();
		game.showTitle();
	}
	public final void paint(final Graphics g) {
		g.drawImage(this.game.image, 0, 0, Graphics.LEFT|Graphics.TOP);
	}
}
