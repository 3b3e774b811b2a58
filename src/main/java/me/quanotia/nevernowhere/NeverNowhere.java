/*
 * Opens a window that, at random pauses, plays a bell clip and repaints a coloured background with
 * one or two coloured circles. A background thread loops forever calling forceChange, which may
 * pick a new sound, plays it in a free slot of the fixed clip array and asks for a repaint.
 * Canvas.paint then re-rolls background, circle colour and position, keeping the last* fields so
 * that values not re-rolled carry over. Keys: H toggles the hint text, F5 forces a change, and W
 * opens the web page in the default browser and exits.
 */
package me.quanotia.nevernowhere;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A recreation of <a href="http://www.nevernowhere.com/">http://www.nevernowhere.com/</a> using pure Java.
 */
public class NeverNowhere extends JFrame {
		private final Toolkit defaultTk = Toolkit.getDefaultToolkit();
	
		/**
		 * Bell numbers; playSound puts each into the resource name circle-bells-N.wav.
		 */
		private final int[] sounds = {12, 14, 16, 18, 20, 24, 26};
		/**
		 * Pause bounds in milliseconds; dice excludes the upper bound, so pauses run from 500 to
		 * 3999.
		 */
		private final int intervalMin = 500, intervalMax = 4000;
		private final int soundsMaxSimultaneous = 3;
		private final int circleSizePercent = 15;
		
		/**
		 * Passed to rand, which turns each into a one-in-N chance with N ten times the value, so
		 * 0.5 gives one in five.
		 */
		private final float chanceChangeBG = .3f, chanceChangeColor = .9f, chanceChangePosition = .5f;
		private final float chanceChangeSound = .6f;
		private final float chanceSecondCircle = .3f;
		private final Color[] colors = {
				new Color(0, 0, 255), new Color(41, 171, 226), new Color(0, 255, 255), new Color(255, 255, 0),
				new Color(0, 255, 0), new Color(0, 136, 0), new Color(135, 0, 214),
				new Color(255, 0, 255), new Color(255, 0, 136), new Color(255, 0, 0)
		};
	
		/**
		 * Kept between paints so a value that is not re-rolled stays as before; written by the
		 * bell thread and by paint.
		 */
		private Color lastColor, lastBackground;
		private Point lastCirclePosition;
		private boolean showKeys = true;
		private int lastSoundPlaying = -1;
		/**
		 * Slots for clips, where null means free; filled by playSound and emptied by each clip's
		 * STOP listener or by forceChange.
		 */
		private Clip[] playing = new Clip[soundsMaxSimultaneous];
		
	/**
	 * @param args command line arguments
	 */
	public static void main(final String[] args) {
		new NeverNowhere();
	}
	
	public NeverNowhere() {
		setTitle("never nowhere");
		setSize(800, 800);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		setIconImage(defaultTk.getImage(getClass().getResource("wierd-resources/icon.png")));
		setMinimumSize(new Dimension(200, 200));
		Canvas canvas = new Canvas();
		add(canvas);
		setVisible(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Initial background, colour and sound are set before the first change so that
				// paint and forceChange have values to carry over.
				lastBackground = colors[dice(0, colors.length)];
				lastColor = colors[dice(0, colors.length)];
				lastSoundPlaying = sounds[dice(0, sounds.length)];
				while (true) {
					forceChange();
					int interval = dice(intervalMin, intervalMax);
					try {
						// An interrupt only cuts the current pause short; the loop never ends, and
						// the process ends through exit on close or the W key.
						Thread.sleep(interval);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();

		addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getExtendedKeyCode() == KeyEvent.VK_H) {
					showKeys = !showKeys;
				}
				if (e.getExtendedKeyCode() == KeyEvent.VK_F5) {
					forceChange();
				}
				if (e.getExtendedKeyCode() == KeyEvent.VK_W) {
					try {
						Desktop.getDesktop().browse(new URI("http://www.nevernowhere.com/"));
					} catch (IOException | URISyntaxException e1) {
					}
					// The process exits even when opening the browser failed, and the return skips
					// the repaint below.
					System.exit(0);
					return;
				}
				// Any other key also repaints, and since paint re-rolls colours and position, an
				// unbound key can change the picture too.
				repaint();
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
		});
	}
	
	@SuppressWarnings("serial")
	class Canvas extends JComponent {
		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			Color newColor = lastColor;
			Color newBackground = lastBackground;
			
			if (rand(chanceChangeBG)) {
				newBackground = colors[dice(0, colors.length)];
				lastBackground = newBackground;
			}
			if (rand(chanceChangeColor)) {
				newColor = colors[dice(0, colors.length)];
				lastColor = newColor;
			}
			
			g2.setColor(newBackground);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setColor(newColor);
			
			// Diameter is 15% of the smaller side: a 600 by 400 canvas gives 15 * 400 / 100 = 60.
			int size = circleSizePercent * Math.min(getWidth(), getHeight()) / 100;

			if (rand(chanceChangePosition) || lastCirclePosition == null) {
				// The bound is the side minus the diameter, so the circle's box stays inside the
				// canvas.
				lastCirclePosition = new Point(dice(0, getWidth() - size), dice(0, getHeight() - size));
			}
			g2.fillOval(lastCirclePosition.x, lastCirclePosition.y, size, size);
			
			if (rand(chanceSecondCircle)) {
				// This second circle's position is not stored, so it shows only on this paint.
				g2.fillOval(dice(0, getWidth() - size), dice(0, getHeight() - size), size, size);
			}
			
			if (!showKeys) {
				return;
			}
			g2.setColor(Color.BLACK);
			g2.setFont(new Font("Verdana", Font.PLAIN, 15));
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.drawString("W: Go to original webpage", getX() + 5, getHeight() - 20);
			g2.drawString("F5: Force Change", -getX() + 5, getHeight() - 5);
		}
	}
	
	/**
	 * Frees slots whose clip did not open so playSound can reuse them; a clip frees its own slot and
	 * closes when it stops. At most soundsMaxSimultaneous clips play at once. Synchronized, as both the
	 * bell thread and the key listener call it.
	 */
	private synchronized void forceChange() {
		for (int i = 0; i < soundsMaxSimultaneous; i++) {
			if (playing[i] == null || !playing[i].isOpen()) {
				playing[i] = null;
			}
		}
		
		if (rand(chanceChangeSound)) {
			lastSoundPlaying = sounds[dice(0, sounds.length)];
		}
		playSound(lastSoundPlaying);
		repaint();
	}
	
	private void playSound(int number) {
		// Takes the first free slot; when every slot is busy the sound is dropped, not queued.
		int index = indexOfNull(playing);
		if (index < 0 || index >= soundsMaxSimultaneous) { //more than three simultaneous sounds?
			return;
		}
		try {
			playing[index] = AudioSystem.getClip();
			// A started clip is running only once its thread writes to the device, so its slot is
			// freed on its STOP event rather than whenever it is not running; closing it releases its line.
			playing[index].addLineListener(new LineListener() {
				@Override
				public void update(LineEvent event) {
					if (event.getType() == LineEvent.Type.STOP) {
						playing[index] = null;
						event.getLine().close();
					}
				}
			});
			playing[index].open(AudioSystem.getAudioInputStream(getClass().getResource("wierd-resources/circle-bells-" + number + ".wav")));
			playing[index].start();
		} catch (LineUnavailableException | IOException | UnsupportedAudioFileException e) {
		}
	}
	
	private boolean rand(float randChance) {
		randChance *= 10;
		int randChanceInt = (int) randChance;
		// With randChance 0.5 the int is 5, and nextInt(5) returns 0 one time in five. A chance
		// below 0.1 truncates to 0, for which nextInt throws IllegalArgumentException.
		if (new Random().nextInt(randChanceInt) <= 0) {
			return true;
		}
		return false;
	}

	private int dice(int from, int to) {
		// from is inclusive and to exclusive, so dice(0, 10) gives 0 to 9; to must exceed from or
		// nextInt throws.
		return new Random().nextInt(to - from) + from;
	}

	/**
	 * Returns the index of the first null element, or -1 when none is null, which includes an
	 * empty array.
	 */
	private int indexOfNull(Object[] array) {
		int result = -1;
		for (Object o : array) {
			result++;
			if (o == null) {
				return result;
			}
		}
		// no free slot
		return -1;
	}

}
