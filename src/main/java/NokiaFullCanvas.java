/*
 * Full-screen canvas that forwards key presses, painting and hide events to a GameManager and
 * counts show and hide notifications on it; setDelegate must run before the first event.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class NokiaFullCanvas extends FullCanvas implements SettableDelegate
{
	private GameManager delegate = null;
	
	public void setDelegate(GameManager delegate)
	{
		this.delegate = delegate;
	}

	public void hideNotify() {
		delegate.c_hideNotify++;
		delegate.pause();
	}

	protected void showNotify() {
		delegate.c_showNotify++;
	}
	
	public void keyPressed(int code) {
		delegate.keyPressed(code);
	}
	
	public void paint(Graphics g) {
		delegate.paint(g);
	}
}
