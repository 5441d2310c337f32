/*
 * Starts the navigation applet. It reads the color and arrow-image parameters and publishes them
 * through JohnNode's static fields. It then puts a JohnNav with two scrollbars into a border
 * layout and loads the tree from navText.txt under the code base. setSelection lets callers mark
 * the entry for a document URL as the current page.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.MediaTracker;
import java.awt.Scrollbar;

public class NavBar0 extends Applet {
	JohnNav nav;

	public void init () {
		String s = getParameter("bkColor");
		Color  bg = null;
		
		// initialize properly
		if (s != null) bg = Color.decode(s);
		// Without a bkColor parameter the background is white; the other colors fall back in the
		// same way to black, blue and black.
		if (bg == null) bg = Color.white;
		setBackground(bg);
		
		s = getParameter("fgColor");
		Color fg = null;
		
		if (s != null) fg = Color.decode(s);
		if (fg == null) fg = Color.black;
		setForeground(fg);
		
		JohnNode.fg = fg;

		s = getParameter("rolloverColor");
		Color roll = null;
		
		if (s != null) roll = Color.decode(s);
		if (roll == null) roll = Color.blue;
		JohnNode.roll = roll;

		s = getParameter("selectionColor");
		Color selection = null;
		
		if (s != null) selection = Color.decode(s);
		if (selection == null) selection = Color.black;
		JohnNode.selection = selection;
								
		setLayout(new BorderLayout());
		// Nodes use this applet to build and open their page URLs.
		JohnNode.app = this;
		
		// init images
		String closed = getParameter("arrow");
		String exp = getParameter("arrowp");
		
		// use default arrow images if the user doesn't specify any
		if (closed == null) closed = "arrow.gif";
		if (exp == null) exp = "arrowp.gif";
		MediaTracker mt = new MediaTracker(this);
		JohnNode.closed = this.getImage(getCodeBase(),closed);
		JohnNode.expand = this.getImage(getCodeBase(),exp);
		mt.addImage(JohnNode.expand,0); mt.addImage(JohnNode.closed,1);
		// Waits until both arrow images finish loading or fail; an exception only ends the wait.
		try { mt.waitForAll(); } catch (Exception e) {}
		
		// create new scrollbars for main component
		// the horizontal one starts hidden
		Scrollbar horz = new Scrollbar(Scrollbar.HORIZONTAL);
		horz.setVisible(false);
		add("South", horz);
		Scrollbar vert = new Scrollbar(Scrollbar.VERTICAL);
		add("East", vert);
				
		// initialize main component
		nav = new JohnNav(vert, horz);
		add("Center",nav);
		nav.setForeground(fg);
		nav.setBackground(bg);
		// Parsing comes after the scrollbars exist because it sets the vertical scroll step from
		// the first node's font.
		nav.parseFile("navText.txt",this,getParameter("encoding"));		
	}

	public void setSelection(String html)	{
		if (nav != null) {
			String s = getCodeBase().toString();
			s = s.substring(s.lastIndexOf(":"));
			html = html.substring(html.lastIndexOf(":"));
			
			int pos = html.indexOf(s);
			if (pos != -1) {
				nav.setSelection(html.substring(pos+s.length()));
			}
		}
	}
}
