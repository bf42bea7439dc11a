/*
 * Drives one running booby_foot sketch through JUnit by posting synthetic Processing mouse and key
 * events and reading its public fields afterwards. start() launches the sketch once, and every
 * test then shares that window, so rows in data, box contents and the remembered output file carry
 * over between tests. After each batch of events settle() waits for frames. Swing dialogs the
 * sketch opens are located through Window.getWindows and answered on the event dispatch thread.
 * Most tests load a fresh folder of generated 1400x1000 JPEGs through open().
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the real sketch under the display that README's test command provides, one window for all tests.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoobyFootTest {
	/**
	 * Static and shared, so each test must tolerate whatever earlier tests left in the sketch.
	 */
	static booby_foot sketch;
	@TempDir File dir;

	@BeforeAll
	static void start() {
		sketch = new booby_foot();
		// runSketch starts the sketch on its own thread and returns at once, so the wait below is
		// needed.
		PApplet.runSketch(new String[]{"booby_foot"}, sketch);
		// Waiting for frameCount above 2 ensures setup and some draws have run before any event is
		// posted.
		await(() -> sketch.frameCount > 2 ? true : null);
	}

	/**
	 * Order(1) puts this before the unordered tests, so it sees the start screen before any folder
	 * is loaded.
	 */
	@Test @Order(1)
	void startShowsSidePaneFullScreen() throws Exception {
		// Robot samples the real screen, so this depends on the window being visible at that
		// point.
		assertEquals(new Color(200, 200, 200), new Robot().getPixelColor(130, 400));
		assertEquals(sketch.displayWidth + "x" + sketch.displayHeight, sketch.width + "x" + sketch.height);
		assertEquals("Photo Folder|Save Data|Skip Photo||Quit", String.join("|", sketch.inputButton.label,
			sketch.outputButton.label, sketch.skipButton.label, sketch.nextButton.label, sketch.quitButton.label));
	}

	@Test
	void photoFolderListsFilesSortedAndShowsFirst() throws Exception {
		// Names are given out of order and a subfolder is added; the expected list is sorted and
		// holds only the three photos.
		File folder = photos("B02_R.JPG", "B01_L.JPG", "B03_x.JPG");
		new File(folder, "sub").mkdir();
		click(50, 25);
		JFileChooser chooser = await(() -> find(JFileChooser.class));
		EventQueue.invokeAndWait(() -> { chooser.setSelectedFile(folder); chooser.approveSelection(); });
		// The chooser callback runs asynchronously, so the test waits until files points into the
		// new folder.
		await(() -> sketch.files != null && sketch.files[0].getParentFile().equals(folder) ? true : null);
		settle();
		assertEquals(List.of("B01_L.JPG", "B02_R.JPG", "B03_x.JPG"), Arrays.stream(sketch.files).map(File::getName).toList());
		// The 1400x1000 photo is centred; on a 1920x1080 display shift is (260, 40).
		assertEquals(new PVector(sketch.width/2-700, sketch.height/2-500), sketch.shift);
		assertEquals("lHeel", sketch.nodes[0].label);
		assertEquals(new PVector(499, 619), sketch.nodes[0].pos);
		assertEquals("L", sketch.footSide);
		assertEquals(19, sketch.boxes.length);
		assertEquals(5, sketch.radios.length);
		assertEquals("Move All Nodes", sketch.nextButton.label);
		// Cancel changes nothing
		File[] files = sketch.files;
		click(50, 25);
		JFileChooser again = await(() -> find(JFileChooser.class));
		EventQueue.invokeAndWait(again::cancelSelection);
		settle();
		assertSame(files, sketch.files);
		// so does an empty folder
		String screenshotFolder = sketch.screenshotFolder;
		sketch.folderSelected(photos());
		assertSame(files, sketch.files);
		assertEquals(screenshotFolder, sketch.screenshotFolder);
	}

	@Test
	void sideComesFromFileName() throws Exception {
		// "_R" yields side R, while "_x" and "_LR" both yield "?", as the loop checks.
		open("a_R.JPG", "b_x.JPG", "c_LR.JPG");
		assertEquals("rHeel", sketch.nodes[0].label);
		assertEquals(new PVector(486, 676), sketch.nodes[0].pos);
		assertEquals("R", sketch.footSide);
		for (String name : new String[]{"b_x.JPG", "c_LR.JPG"}) {
			// This position is the Skip Photo button, which advances currentImageIndex by one.
			click(50, sketch.height-105);
			assertEquals(name, sketch.files[sketch.currentImageIndex].getName());
			assertEquals("?Heel", sketch.nodes[0].label);
			assertEquals(new PVector(700, 500), sketch.nodes[14].pos);
			assertEquals("?", sketch.getDataString().split(",")[3]);
		}
	}

	@Test
	void dragMovesNodesAndPinAndPansView() throws Exception {
		open("B01_L.JPG");
		PVector shift = sketch.shift.copy();
		// Node moves are in photo coordinates: 499+100 = 599 and 619+50 = 669.
		drag(sketch.nodes[0], 100, 50);
		assertEquals(new PVector(599, 669), sketch.nodes[0].pos);
		drag(sketch.pin, 20, -10);
		assertEquals(new PVector(820, 790), sketch.pin.pos);
		// A drag far past the photo leaves the node at the photo's far corner, (1400, 1000).
		drag(sketch.nodes[1], 2000, 2000);
		assertEquals(new PVector(1400, 1000), sketch.nodes[1].pos);
		drag((int) shift.x+1300, (int) shift.y+100, 30, 20);
		drag(100, 660, 5, -5);
		// The two pans add up: (30+5, 20-5) gives (35, 15), and node 0 stays where it was.
		assertEquals(new PVector(shift.x+35, shift.y+15), sketch.shift);
		assertEquals(new PVector(599, 669), sketch.nodes[0].pos);
		assertEquals("Move All Nodes", sketch.nextButton.label);
		moveAll();
		assertEquals("Next Photo", sketch.nextButton.label);
	}

	@Test
	void calibrationRulerHasCountedTicks() throws Exception {
		open("B01_L.JPG");
		click(30, 260);
		type('4');
		assertEquals("D1X", sketch.activeBox.label);
		PVector node = sketch.nodes[7].pos;
		// dx is computed so node 7 ends at photo x = 100.
		drag(sketch.nodes[7], 100 - (int) node.x, 0);
		Robot robot = new Robot();
		int x = (int) sketch.shift.x, y = (int) sketch.shift.y + 651 - 4;
		assertEquals(Color.GREEN, robot.getPixelColor(x + 300, y));
		assertNotEquals(Color.GREEN, robot.getPixelColor(x + 350, y));
	}

	@Test
	void typingFillsActiveBoxOnly() throws Exception {
		open("B01_L.JPG");
		click(50, 160);
		// Type sends only PRESS events; '-' and ' ' do not reach the box and ESC does not clear
		// it.
		type('A', 'n', '-', 'n', '5', ' ', (char) PApplet.ESC);
		assertEquals("Ann5", sketch.boxes[0].contents);
		click(30, 210);
		// 'a' is dropped from this box and BACKSPACE removes the '.', leaving "17".
		type('1', 'a', '2', '.', (char) PApplet.BACKSPACE, '7');
		assertEquals("17", sketch.boxes[1].contents);
		assertEquals("Ann5", sketch.boxes[0].contents);
		settle(); // ESC left the sketch running
	}

	@Test
	void damageButtonSelectsOneClass() throws Exception {
		open("B01_L.JPG");
		click(20, 755);
		click(20, 875);
		for (int i=0; i<5; i++) {
			assertEquals(i == 4, sketch.radios[i].active);
		}
		// The data string ends with the index of the active radio.
		assertTrue(sketch.getDataString().endsWith(",4"));
	}

	@Test
	void nextPhotoAddsRowSavesScreenshotAndResets() throws Exception {
		File folder = open("B01_L.JPG", "B02_R.JPG");
		click(50, 160);
		// The eight backspaces clear whatever an earlier test left in the shared user box.
		type("\b\b\b\b\b\b\b\bAnn5".toCharArray());
		moveAll();
		int rows = sketch.data.size();
		click(50, sketch.height-65);
		assertEquals(rows+1, sketch.data.size());
		String[] row = sketch.data.get(rows).split(",", -1);
		// 54 fields are File, Datetime, Spacer, Foot, 15 nodes of X and Y (30), User, 9 more X/Y
		// pairs (18) and Damage; row[4] and row[5] are node 0 at (50, 30) from moveAll, row[34] is
		// the user and row[53] the empty damage.
		assertEquals(54, row.length);
		assertTrue(row[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("B01_L.JPG 0 L 50.0 30.0 Ann5 ", String.join(" ", row[0], row[2], row[3], row[4], row[5], row[34], row[53]));
		assertTrue(new File(screenshots(folder), "B01_L_Ann5.png").isFile());
		assertEquals(1, sketch.currentImageIndex);
		assertEquals("rHeel", sketch.nodes[0].label);
		// The user box keeps its text across photos.
		assertEquals("Ann5", sketch.boxes[0].contents);
	}

	@Test
	void nextPhotoNeedsBothAxesOfEveryNodeMoved() throws Exception {
		open("B01_L.JPG", "B02_R.JPG");
		moveAll();
		// Only y changes here, so x stays moved; the unchanged row count and index show Next Photo
		// refused the row.
		drag(sketch.nodes[14], 0, 914 - (int) sketch.nodes[14].pos.y);
		assertEquals(914, sketch.nodes[14].pos.y);
		int rows = sketch.data.size();
		click(50, sketch.height-65);
		assertEquals(rows, sketch.data.size());
		assertEquals(0, sketch.currentImageIndex);
		// nodes left at the centre of a photo with no side are unmoved too
		open("B03_x.JPG", "B04_x.JPG");
		click(50, sketch.height-65);
		assertEquals(0, sketch.currentImageIndex);
	}

	@Test
	void skipPhotoAddsSpacerRowAndEndsWithPlaceholder() throws Exception {
		File folder = open("B01_L.JPG");
		int rows = sketch.data.size();
		// Only PRESS is posted and there is no settle, because the sketch waits on the message
		// pane until answer clicks OK.
		post(MouseEvent.PRESS, 50, sketch.height-105);
		assertEquals("No more images to process!", answer("OK"));
		settle();
		assertTrue(sketch.data.get(rows).matches("B01_L\\.JPG,[-0-9 :]{19},1"));
		assertEquals(1, screenshots(folder).list().length);
		assertEquals(500, sketch.currentImage.width);
	}

	@Test
	void saveDataWritesHeaderAndAllRows() throws Exception {
		open("B01_L.JPG");
		// The name is given without an extension and is written as out.csv.
		sketch.outputSelected(new File(dir, "out"));
		List<String> lines = Files.readAllLines(new File(dir, "out.csv").toPath());
		assertEquals(sketch.data.size() + 2, lines.size());
		assertTrue(lines.get(0).startsWith("File,Datetime,Spacer,Foot,lHeelX,lHeelY,lD1X,"));
		assertTrue(lines.get(0).endsWith(",lCalA3Y,User,HeelX,HeelY,D1X,D1Y,D2X,D2Y,D3X,D3Y,D4aX,D4aY,D4bX,D4bY,A1X,A1Y,A2X,A2Y,A3X,A3Y,Damage"));
		assertTrue(lines.get(lines.size()-1).startsWith("B01_L.JPG,"));
		// A null selection leaves the remembered path at the last successful save.
		sketch.outputSelected(null);
		assertEquals(new File(dir, "out.csv").getAbsolutePath(), sketch.defaultOutputFile);
		// The next dialog opens on the remembered file; closing it as it stands saves there again.
		new File(dir, "out.csv").delete();
		click(50, 65);
		FileDialog dialog = await(() -> find(FileDialog.class));
		// The dialog opens preset to the remembered file name, and hiding it counts as approval.
		assertEquals("out.csv", dialog.getFile());
		EventQueue.invokeAndWait(() -> dialog.setVisible(false));
		await(() -> new File(dir, "out.csv").isFile() ? true : null);
	}

	@Test
	void saveDataReportsUnwritableFile() throws Exception {
		// The path lies under a regular file, so writing must fail.
		File notFolder = new File(open("B01_L.JPG"), "B01_L.JPG");
		// outputSelected shows a modal pane, so it runs on its own thread while this thread
		// answers it.
		new Thread(() -> sketch.outputSelected(new File(notFolder, "out.csv"))).start();
		assertTrue(answer("OK").startsWith("Could not save output file!"));
		assertNotEquals(new File(notFolder, "out.csv").getAbsolutePath(), sketch.defaultOutputFile);
	}

	@Test
	void quitAsksAndNoOrCancelKeepsRunning() throws Exception {
		for (String button : new String[]{"No", "Cancel"}) {
			post(MouseEvent.PRESS, 50, sketch.height-25);
			assertEquals("Are you sure you want to quit?  Unsaved data will be lost", answer(button));
			// Further frames after answering show the sketch kept running.
			settle();
		}
	}

	// Writes plain 1400x1000 photos into a new folder of the test's own.
	File photos(String... names) throws Exception {
		// Each call makes a distinct folder under dir, so one test can call this several times.
		File folder = Files.createTempDirectory(dir.toPath(), "photos").toFile();
		BufferedImage image = new BufferedImage(1400, 1000, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(20, 40, 120));
		g.fillRect(0, 0, 1400, 1000);
		for (String name : names) {
			ImageIO.write(image, "jpg", new File(folder, name));
		}
		return folder;
	}

	File open(String... names) throws Exception {
		File folder = photos(names);
		// Calls the selection callback directly, bypassing the chooser.
		sketch.folderSelected(folder);
		settle();
		return folder;
	}

	static File screenshots(File folder) {
		// Returns the first entry of the photo folder whose name starts with "screenshots_".
		return folder.listFiles((d, name) -> name.startsWith("screenshots_"))[0];
	}

	// Moves node i to (50+30i, 30) on the photo, away from every default.
	void moveAll() {
		// Example: node 14 ends at (50+420, 30) = (470, 30).
		for (int i=0; i<sketch.nodes.length; i++) {
			booby_foot.Node n = sketch.nodes[i];
			drag(n, 50 + 30*i - (int) n.pos.x, 30 - (int) n.pos.y);
		}
	}

	void drag(booby_foot.Node n, int dx, int dy) {
		// Adds shift to turn photo coordinates into window coordinates.
		drag((int) (n.pos.x + sketch.shift.x), (int) (n.pos.y + sketch.shift.y), dx, dy);
	}

	void drag(int x, int y, int dx, int dy) {
		// MOVE comes first so the sketch sees the pointer at the start point before the press.
		post(MouseEvent.MOVE, x, y);
		post(MouseEvent.PRESS, x, y);
		post(MouseEvent.DRAG, x+dx, y+dy);
		post(MouseEvent.RELEASE, x+dx, y+dy);
		settle();
	}

	void click(int x, int y) {
		post(MouseEvent.PRESS, x, y);
		post(MouseEvent.RELEASE, x, y);
		settle();
	}

	static void post(int action, int x, int y) {
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
	}

	void type(char... keys) {
		for (char k : keys) {
			// Key and key code are both k, and no RELEASE events are sent.
			sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, k, k));
		}
		settle();
	}

	// Waits until the sketch's own thread has handled what was posted and drawn a frame after it.
	static void settle() {
		int frame = sketch.frameCount;
		// Two increments are needed: the frame under way when events were posted may already be
		// past handling them.
		await(() -> sketch.frameCount > frame + 1 ? true : null);
	}

	// Presses a button of the option pane that the sketch shows and returns the pane's message.
	static String answer(String button) throws Exception {
		JOptionPane pane = await(() -> find(JOptionPane.class));
		// Matches the button by its text within this pane only.
		JButton b = find(pane, JButton.class, button);
		EventQueue.invokeAndWait(b::doClick);
		return pane.getMessage().toString();
	}

	static <T> T find(Class<T> type) {
		for (Window w : Window.getWindows()) {
			// Hidden windows are skipped so that a dialog left over from an earlier test is not
			// returned.
			T found = !w.isShowing() ? null : type.isInstance(w) ? type.cast(w) : find(w, type, null);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static <T> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// A text match casts to AbstractButton, so text is only passed when searching for
			// button types.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
				return type.cast(k);
			}
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static <T> T await(Supplier<T> ready) {
		// Polls every 20 ms for up to 20 s; null means not ready, which is why Boolean checks
		// return true or null.
		long end = System.currentTimeMillis() + 20000;
		T value;
		while ((value = ready.get()) == null) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		return value;
	}
}
