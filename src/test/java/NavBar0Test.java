/*
 * Drives the NavBar0 applet end to end, as its host does. Each test writes a navText.txt into a
 * temporary code base folder through site. start then hosts the applet with a proxy AppletContext
 * that records every showDocument call in shown, and runs init inside a visible Frame on the event
 * thread. settle waits until the nav panel has painted. mouse, row and node turn row numbers and
 * labels into dispatched events and tree nodes, so start must run first, because it sets nav.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts NavBar0 as its host does: a stub for the code base and parameters, init() in a shown Frame. */
public class NavBar0Test {
	/**
	 * The rule gives each test a fresh folder, so the navText.txt and gifs of one test never reach
	 * another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds entries of the form "url target", such as base + "a.html topic". An empty list proves
	 * that no page was opened.
	 */
	final List<String> shown = new ArrayList<>();
	/**
	 * Serves as both document base and code base, which is why expected page URLs are written as
	 * base plus the relative page.
	 */
	URL base;
	Frame frame;
	NavBar0 applet;
	JohnNav nav;

	/**
	 * frame stays null when start throws before the event-thread block runs, hence the check.
	 */
	@After public void close() { if (frame != null) frame.dispose(); }

	/**
	 * params alternate name and value, so ("bkColor", "#102030") maps bkColor to that colour. An
	 * odd count throws at params[i + 1].
	 */
	void start(File codeBase, String... params) throws Exception {
		base = codeBase.toURI().toURL();
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
		// Only getImage and showDocument are answered; every other AppletContext method returns
		// null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (p, m, a) -> {
			// Loads the arrow gifs through the default toolkit from the code base folder, so the
			// image widths asserted later come from the real files.
			if (m.getName().equals("getImage")) return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
			if (m.getName().equals("showDocument")) shown.add(a[0] + " " + a[1]);
			return null;
		});
		applet = new NavBar0();
		// getParameter returns null for any name not passed in, which leaves the applet on its
		// defaults.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return map.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int w, int h) {}
		});
		// invokeAndWait makes the test continue only after init has run and validate has laid out
		// the components that init added.
		EventQueue.invokeAndWait(() -> {
			frame = new Frame();
			frame.setUndecorated(true);
			frame.add(applet);
			// The height of 300 is the visible amount the tall-tree test expects on the vertical
			// scrollbar.
			frame.setSize(220, 300);
			frame.setVisible(true);
			applet.init();
			frame.validate();
		});
		// Read after init, because nav is only available once init has run.
		nav = applet.nav;
		settle();
	}

	/** A code base folder holding the given navText.txt and the shipped arrows. */
	File site(String navText, Charset cs) throws Exception {
		File dir = tmp.newFolder();
		// Writing in the given charset lets the UTF-16 test pair the file bytes with a matching
		// encoding parameter.
		Files.write(new File(dir, "navText.txt").toPath(), navText.getBytes(cs));
		// The shipped gifs are copied from a path relative to the working directory, so tests must
		// run from the project root.
		for (String gif : new String[] { "arrow.gif", "arrowp.gif" })
			Files.copy(new File("src/main/webapp", gif).toPath(), new File(dir, gif).toPath());
		return dir;
	}

	/**
	 * Uses UTF-8 and passes no parameters, so every applet setting keeps its default.
	 */
	void start(String navText) throws Exception { start(site(navText, StandardCharsets.UTF_8)); }

	/** Waits for the first paint, then lets the paints that it causes run. */
	void settle() throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s. If nothing has painted by then it goes on,
		// and the assertions that follow report the failure.
		for (int i = 0; i < 100 && nav.g == null; i++) Thread.sleep(50);
		// Ten rounds of sleep, toolkit sync and an empty event-thread task drain the repaints
		// queued by the first paint before anything is asserted.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			Toolkit.getDefaultToolkit().sync();
			EventQueue.invokeAndWait(() -> {});
		}
	}

	void mouse(int id, int x, int y) throws Exception {
		// The event is sent straight to nav as a single BUTTON1 click with no modifiers, so the
		// real pointer position plays no part.
		EventQueue.invokeAndWait(() -> nav.dispatchEvent(new MouseEvent(nav, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** A y inside the n-th visible one-line row. */
	int row(int n) { return n * (((JohnNode) nav.root.children.get(0)).textHeight + JohnNode.vgap) + 2; }

	/**
	 * Returns null for an unknown label, so a mistyped label fails as a NullPointerException.
	 */
	JohnNode node(String label) { return find(nav.root, label); }

	/**
	 * Depth-first and parent before children, returning the first match. Nodes whose children list
	 * is null are treated as leaves.
	 */
	static JohnNode find(JohnNode n, String label) {
		if (label.equals(n.label)) return n;
		for (Object c : n.children == null ? List.of() : n.children) {
			JohnNode f = find((JohnNode) c, label);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Lists only the direct children, in order, and expects children to be non-null.
	 */
	static List<String> labels(JohnNode n) {
		List<String> out = new ArrayList<>();
		for (Object c : n.children) out.add(((JohnNode) c).label);
		return out;
	}

	/**
	 * With nothing expanded the visible rows are Alpha, Folder and Leaf, as rows 0, 1 and 2.
	 * Folder has no page.
	 */
	static final String TREE = "<F=Dialog,12,plain>\n<1>Alpha<F><a.html>\n<2>Alpha one<F><a1.html>\n"
			+ "<1>Folder<F>\n<2>Folder one<F><f1.html>\n<1>Leaf<F><sub/leaf.html>\n";

	@Test public void startAppliesDefaultsAndReadsTheShippedTree() throws Exception {
		start(new File("src/main/webapp"));
		assertEquals(Color.white, applet.getBackground());
		assertEquals(Color.black, applet.getForeground());
		assertEquals(Color.blue, JohnNode.roll);
		assertEquals(Color.black, JohnNode.selection);
		// 12 is the width of the shipped arrow gifs, which start loads when no arrow parameters
		// are given.
		assertEquals(12, JohnNode.closed.getWidth(null));
		assertEquals(12, JohnNode.expand.getWidth(null));
		BorderLayout layout = (BorderLayout) applet.getLayout();
		assertSame(nav, layout.getLayoutComponent(BorderLayout.CENTER));
		assertSame(nav.vert, layout.getLayoutComponent(BorderLayout.EAST));
		assertFalse(nav.horz.isVisible());
		assertEquals(Arrays.asList("Welcome", "Getting started", "Reference", "Questions", "About"), labels(nav.root));
	}

	@Test public void startAppliesGivenColoursAndArrows() throws Exception {
		File dir = site(TREE, StandardCharsets.UTF_8);
		// The 10 and 11 pixel images tell the closed and expanded arrows apart from each other and
		// from the shipped 12-pixel ones.
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "gif", new File(dir, "c.gif"));
		ImageIO.write(new BufferedImage(11, 11, BufferedImage.TYPE_INT_RGB), "gif", new File(dir, "e.gif"));
		start(dir, "bkColor", "#102030", "fgColor", "#405060", "rolloverColor", "#708090",
				"selectionColor", "#A0B0C0", "arrow", "c.gif", "arrowp", "e.gif");
		assertEquals(new Color(0x102030), nav.getBackground());
		assertEquals(new Color(0x405060), nav.getForeground());
		assertEquals(new Color(0x708090), JohnNode.roll);
		assertEquals(new Color(0xA0B0C0), JohnNode.selection);
		assertEquals(10, JohnNode.closed.getWidth(null));
		assertEquals(11, JohnNode.expand.getWidth(null));
	}

	@Test public void treeFileBuildsFontsNestingLinesPagesInItsEncoding() throws Exception {
		// The file is written in UTF-16 and declared through the encoding parameter, so Über only
		// comes out right when the applet decodes with the parameter.
		start(site("<F=Serif,14,italic>\n<1>A<F><a.html>\n<2>B@two<F><b.html>\n<3>C<F>\n<1>Über<F><d.html>\n",
				StandardCharsets.UTF_16), "encoding", "UTF-16");
		assertEquals(Arrays.asList("A", "Über"), labels(nav.root));
		JohnNode a = node("A"), b = node("B@two");
		assertEquals(new Font("Serif", Font.ITALIC, 14), a.font);
		assertEquals(new Font("Serif", Font.ITALIC | Font.BOLD, 14), a.selfont);
		assertEquals("a.html", a.htmlPage);
		assertEquals(Arrays.asList("B@two"), labels(a));
		assertEquals(Arrays.asList("C"), labels(b));
		assertEquals("", node("C").htmlPage);
		// B's two lines make its row two text lines high
		mouse(MouseEvent.MOUSE_PRESSED, 2, row(0));
		// Pressing A's arrow puts B on row 1. A point one pixel short of two text heights below
		// that row's start is still inside B.
		assertSame(b, nav.nodeContains(row(1) + 2 * a.textHeight - 1));
	}

	@Test public void eachStyleWordGivesItsFontAndABoldVariant() throws Exception {
		String text = "";
		String[] words = { "plain", "bold", "italic", "bolditalic", "heavy" };
		// Each word defines its own font name, such as <Fbold=Dialog,10,bold>, and one top-level
		// node that uses it.
		for (String w : words) text += "<F" + w + "=Dialog,10," + w + ">\n<1>" + w + "<F" + w + ">\n";
		start(text);
		// An unrecognised word such as heavy is expected to give a plain font.
		int[] styles = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC, Font.PLAIN };
		for (int i = 0; i < words.length; i++) {
			assertEquals(words[i], styles[i], node(words[i]).font.getStyle());
			assertEquals(words[i], styles[i] | Font.BOLD, node(words[i]).selfont.getStyle());
		}
	}

	@Test public void malformedLinesPrintTheirErrorAndBuildWhatTheCodeSays() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Error messages go to System.out, so it is captured here and restored in finally even
		// when start fails.
		System.setOut(new PrintStream(out, true));
		try {
			start("<F=Dialog,10,plain>\n<F Dialog>\n<F=Dialog>\n<F=Dialog,10>\n<F=Dialog,10,bold\n<1 A\n<1>A\n"
					+ "plain text\n<1>B<F><b.html>\n<1>C<F\n<1>D<F><d.html\n<1>E<F><e.html>\n");
		} finally {
			System.setOut(old);
		}
		// Exactly seven lines are expected, in this order. No message is printed for B through E,
		// yet each still becomes a node.
		assertEquals(Arrays.asList("font definition without an equal sign", "error- bad fontname",
				"error- bad fontsize", "error- bad fontstyle", "error - bad indent number", "error - bad text",
				"error - bad font reference"), Arrays.asList(out.toString().trim().split("\\R")));
		assertEquals(Arrays.asList("B", "C", "D", "E"), labels(nav.root));
		// C's unclosed font reference is expected to reuse the font already in use, the one B got.
		assertSame(node("B").font, node("C").font);
		assertEquals("", node("C").htmlPage);
		assertEquals("", node("D").htmlPage);
		// C has no page: a press on its arrow or label opens nothing, and the search passes it
		mouse(MouseEvent.MOUSE_PRESSED, 2, row(1));
		mouse(MouseEvent.MOUSE_PRESSED, 20, row(1));
		assertTrue(shown.isEmpty());
		// A search for e.html is expected to pass over C's empty page and mark E.
		applet.setSelection(base + "e.html");
		assertTrue(node("E").currentPage);
	}

	@Test public void missingTreeFileGivesAnEmptyTreeThatPaintsAndIgnoresPressesAndSelection() throws Exception {
		File dir = site("", StandardCharsets.UTF_8);
		new File(dir, "navText.txt").delete();
		start(dir);
		// An empty tree needs no scrolling, so the vertical scrollbar stays hidden.
		assertFalse(nav.vert.isVisible());
		mouse(MouseEvent.MOUSE_PRESSED, 20, 5);
		applet.setSelection(base + "a.html");
		assertTrue(shown.isEmpty());
	}

	@Test public void nonNumericSizeEndsTheParseAndKeepsEarlierNodes() throws Exception {
		// Only A survives, because the parse stops at the size that is not a number.
		start("<F=Dialog,10,plain>\n<1>A<F>\n<Fx=Dialog,big,plain>\n<1>B<F>\n");
		assertEquals(Arrays.asList("A"), labels(nav.root));
	}

	@Test public void levelsNestUnderTheLastShallowerNodeAndTheFirstNodeIsTopLevel() throws Exception {
		// A starts at level 2 yet lands at the top level. E at level 3 goes under D, even though
		// no level-2 node sits between them.
		start("<F=Dialog,10,plain>\n<2>A<F>\n<3>B<F>\n<2>C<F>\n<1>D<F>\n<3>E<F>\n");
		assertEquals(Arrays.asList("A", "D"), labels(nav.root));
		assertEquals(Arrays.asList("B", "C"), labels(node("A")));
		assertEquals(Arrays.asList("E"), labels(node("D")));
	}

	@Test public void pressOnArrowShowsAndHidesChildren() throws Exception {
		start(TREE);
		mouse(MouseEvent.MOUSE_PRESSED, 2, row(0));
		JohnNode child = node("Alpha one");
		assertTrue(child.visible);
		// A child at level 2 is drawn two indents from the left edge.
		assertEquals(2 * JohnNode.indent, child.drawX);
		assertSame(child, nav.nodeContains(row(1)));
		mouse(MouseEvent.MOUSE_PRESSED, 2, row(0));
		assertFalse(child.visible);
		assertSame(node("Folder"), nav.nodeContains(row(1)));
		assertTrue(shown.isEmpty());
	}

	@Test public void pressOnLabelOpensItsPageInTopicAndMarksIt() throws Exception {
		start(TREE);
		mouse(MouseEvent.MOUSE_PRESSED, 20, row(0));
		assertEquals(Arrays.asList(base + "a.html topic"), shown);
		assertTrue(node("Alpha").currentPage);
		assertFalse(node("Alpha one").visible);
	}

	@Test public void leafArrowOpensAndFolderWithoutPageOrPastLabelOpensNothing() throws Exception {
		start(TREE);
		mouse(MouseEvent.MOUSE_PRESSED, 20, row(0));
		// Row 2 is Leaf, which has no children, so a press on its arrow opens its page and moves
		// the mark away from Alpha.
		mouse(MouseEvent.MOUSE_PRESSED, 2, row(2));
		assertEquals(Arrays.asList(base + "a.html topic", base + "sub/leaf.html topic"), shown);
		assertTrue(node("Leaf").currentPage);
		assertFalse(node("Alpha").currentPage);
		// Folder's label has no page, and x = 200 lies past Alpha's label, so neither press adds
		// to shown.
		mouse(MouseEvent.MOUSE_PRESSED, 20, row(1));
		mouse(MouseEvent.MOUSE_PRESSED, 200, row(0));
		assertEquals(2, shown.size());
		assertTrue(node("Leaf").currentPage);
	}

	@Test public void hoverMarksLabelInRolloverColourAndLeavingClearsIt() throws Exception {
		start(TREE);
		JohnNode alpha = node("Alpha");
		mouse(MouseEvent.MOUSE_MOVED, 20, row(0));
		assertTrue(alpha.drawSelected);
		assertEquals(Cursor.HAND_CURSOR, nav.getCursor().getType());
		BufferedImage drawn = (BufferedImage) nav.buffer;
		boolean rollover = false;
		// Scans Alpha's label box in the first text line of the off-screen buffer for at least one
		// pixel in the default rollover colour, blue.
		for (int x = alpha.drawX; x < alpha.drawX + alpha.drawWidth; x++)
			for (int y = 0; y < alpha.textHeight; y++) rollover |= drawn.getRGB(x, y) == Color.blue.getRGB();
		assertTrue(rollover);
		mouse(MouseEvent.MOUSE_MOVED, 200, row(0));
		assertFalse(alpha.drawSelected);
		assertEquals(Cursor.DEFAULT_CURSOR, nav.getCursor().getType());
		mouse(MouseEvent.MOUSE_MOVED, 20, row(0));
		// y = 400 lies below the 300-pixel frame, so the exit happens outside the panel.
		mouse(MouseEvent.MOUSE_EXITED, 20, 400);
		assertFalse(alpha.drawSelected);
	}

	@Test public void tallTreeShowsScrollbarAndScrolledPointerUsesContentY() throws Exception {
		String text = "<F=Dialog,12,plain>\n";
		for (int i = 0; i < 30; i++) text += "<1>Entry " + i + "<F><p" + i + ".html>\n";
		start(text);
		Scrollbar vert = nav.vert;
		assertTrue(vert.isVisible());
		// The maximum is the content height of 30 rows, row(30) - 2, plus 40 pixels.
		assertEquals(row(30) - 2 + 40, vert.getMaximum());
		assertEquals(300, vert.getVisibleAmount());
		BufferedImage drawn = (BufferedImage) nav.buffer;
		// The top row is saved before scrolling, to prove that the buffer is repainted afterwards.
		int[] top = drawn.getRGB(0, 0, 100, row(1), null, 0, 100);
		EventQueue.invokeAndWait(() -> {
			// Scrolling by row(5) - 2, exactly five row heights, puts Entry 5 at the top.
			// Scrollbar.setValue fires no AdjustmentEvent, so one is dispatched by hand.
			vert.setValue(row(5) - 2);
			vert.dispatchEvent(new AdjustmentEvent(vert, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
					AdjustmentEvent.TRACK, vert.getValue()));
		});
		assertFalse(Arrays.equals(top, drawn.getRGB(0, 0, 100, row(1), null, 0, 100)));
		mouse(MouseEvent.MOUSE_MOVED, 20, row(0));
		// Pointer row 0 now stands for content row 5, so hover and press use the scrolled content
		// y.
		assertTrue(node("Entry 5").drawSelected);
		mouse(MouseEvent.MOUSE_PRESSED, 20, row(1));
		assertEquals(Arrays.asList(base + "p6.html topic"), shown);
	}

	@Test public void setSelectionMarksTheNodeOfThePageUnderTheCodeBase() throws Exception {
		start(TREE);
		applet.setSelection(base + "sub/leaf.html");
		assertTrue(node("Leaf").currentPage);
		// Neither a missing page under the base nor a URL outside the code base changes the
		// current mark.
		applet.setSelection(base + "none.html");
		applet.setSelection("file:/elsewhere/a.html");
		assertTrue(node("Leaf").currentPage);
		assertFalse(node("Alpha").currentPage);
	}
}
