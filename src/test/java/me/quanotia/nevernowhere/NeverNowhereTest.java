package me.quanotia.nevernowhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the program as main does, under stubs/run, and presses its keys as a user does. */
public class NeverNowhereTest {
	private static JFrame frame;
	private static JComponent canvas;
	private static Robot robot;

	@BeforeClass
	public static void start() throws Exception {
		NeverNowhere.main(new String[0]);
		frame = (JFrame) Frame.getFrames()[0];
		canvas = (JComponent) frame.getContentPane().getComponent(0);
		robot = new Robot();
	}

	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	private static Point centre() {
		return new Point(frame.getX() + frame.getWidth() / 2, frame.getY() + frame.getHeight() / 2);
	}

	private static void click(Point p) {
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	private static void type(int key) {
		robot.keyPress(key);
		robot.keyRelease(key);
	}

	/** Presses a key in the program's window, after a click that gives it the focus if it lacks it. */
	private static void press(int key) throws InterruptedException {
		if (!frame.isFocused()) {
			click(centre());
			assertTrue(waitFor(frame::isFocused, 5000));
		}
		type(key);
	}

	/** The clips the program holds open, each a source line of its mixer; only the ringing ones if asked. */
	private static Set<Clip> clips(boolean ringing) {
		Set<Clip> clips = new HashSet<>();
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
				if (line instanceof Clip && (!ringing || ((Clip) line).isRunning())) {
					clips.add((Clip) line);
				}
			}
		}
		return clips;
	}

	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	private static int[] paint() {
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
		canvas.paint(image.getGraphics());
		return pixels(image);
	}

	/** The key hints are the only black on the canvas. */
	private static boolean hintsShown() {
		return Arrays.stream(paint()).anyMatch(rgb -> rgb == Color.BLACK.getRGB());
	}

	/** Once no bell rings, F5 rings one at once, and its clip closes when it ends. */
	private static void assertF5Rings() throws InterruptedException {
		assertTrue(waitFor(() -> clips(true).isEmpty(), 5000));
		Set<Clip> opened = clips(false);
		press(KeyEvent.VK_F5);
		assertTrue(waitFor(() -> !opened.containsAll(clips(false)), 200));
		Set<Clip> bell = clips(false);
		bell.removeAll(opened);
		assertTrue(waitFor(() -> !bell.iterator().next().isOpen(), 5000));
	}

	@Test
	public void startShowsTheCentredWindowWithItsIcon() throws Exception {
		assertEquals("never nowhere", frame.getTitle());
		assertTrue(frame.isShowing());
		assertEquals(new Dimension(800, 800), frame.getSize());
		assertEquals(GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint(), centre());
		assertTrue(waitFor(() -> frame.getIconImage().getWidth(null) > 0, 5000));
	}

	@Test
	public void bellsRingAndThePictureChangesWithNoKeyPressed() throws Exception {
		Rectangle area = new Rectangle(canvas.getLocationOnScreen(), canvas.getSize());
		int[] first = pixels(robot.createScreenCapture(area));
		Set<Clip> rung = clips(false);
		int opened = rung.size();
		assertTrue(waitFor(() -> {
			rung.addAll(clips(false));
			return rung.size() >= opened + 2;
		}, 15000));
		assertTrue(waitFor(() -> !Arrays.equals(first, pixels(robot.createScreenCapture(area))), 30000));
	}

	@Test
	public void paintFillsTheBackgroundDrawsACircleAndChangesColours() {
		int size = 15 * Math.min(canvas.getWidth(), canvas.getHeight()) / 100;
		double circle = Math.PI * size * size / 4;
		Set<Integer> backgrounds = new HashSet<>();
		boolean circleSeen = false;
		for (int i = 0; i < 40; i++) {
			int[] pixels = paint();
			Map<Integer, Integer> counts = new HashMap<>();
			for (int rgb : pixels) {
				counts.merge(rgb, 1, Integer::sum);
			}
			assertFalse("a pixel is left unpainted", counts.containsKey(0));
			// The corner of a circle's bounding box lies outside the circle: the top left is background.
			backgrounds.add(pixels[0]);
			counts.remove(pixels[0]);
			circleSeen |= counts.values().stream().anyMatch(n -> n > .9 * circle && n < 2.1 * circle);
		}
		assertTrue(circleSeen);
		assertTrue(backgrounds.size() > 1);
	}

	@Test
	public void hHidesTheKeyHintsAndTheNextHShowsThem() throws Exception {
		assertTrue(hintsShown());
		press(KeyEvent.VK_H);
		assertTrue(waitFor(() -> !hintsShown(), 5000));
		press(KeyEvent.VK_H);
		assertTrue(waitFor(NeverNowhereTest::hintsShown, 5000));
	}

	@Test
	public void f5RingsABellAtOnce() throws Exception {
		// Three times over, so that the bell thread's own bells can't stand in for the key's.
		for (int i = 0; i < 3; i++) {
			assertF5Rings();
		}
	}

	@Test
	public void atMostThreeBellsRingAtOnceAndAStoppedOneFreesItsSlot() throws Exception {
		for (int i = 0; i < 6; i++) {
			press(KeyEvent.VK_F5);
		}
		int most = 0;
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
			most = Math.max(most, clips(true).size());
		}
		assertEquals(3, most);
		assertF5Rings();
	}

	@Test
	public void wOpensTheWebPageInTheBrowserAndEndsTheProgram() throws Exception {
		Point centre = centre();
		// Only the child's window may take the W: in this program's own, it would end the tests.
		frame.setVisible(false);
		assertTrue(waitFor(() -> robot.getPixelColor(centre.x, centre.y).equals(Color.BLACK), 5000));
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), NeverNowhere.class.getName())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			assertTrue(waitFor(() -> !robot.getPixelColor(centre.x, centre.y).equals(Color.BLACK), 20000));
			for (int i = 0; i < 10 && child.isAlive(); i++) {
				click(centre);
				type(KeyEvent.VK_W);
				child.waitFor(2, TimeUnit.SECONDS);
			}
			assertEquals(0, child.exitValue());
			// The output ends when the browser that the child started ends too.
			String output = new String(child.getInputStream().readAllBytes());
			assertTrue(output, output.contains("browser: http://www.nevernowhere.com/"));
		} finally {
			child.destroy();
			frame.setVisible(true);
		}
	}
}
