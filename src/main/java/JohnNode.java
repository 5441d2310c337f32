/*
 * Holds one entry of the navigation tree: a label split into lines on '@', its normal and bold
 * fonts with precomputed metrics, an optional page path and a list of children. Drawing and hit
 * testing walk the tree top to bottom in the same order and give each node textHeight per line
 * plus vgap. Both descend into a node's children only when its first child is visible. The images,
 * colors, applet and hit-test offset are static and shared by every node, so the applet sets them
 * before nodes are drawn or pages opened.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class JohnNode {
	public JohnNode(String text, Font f, String page, int height, int baseLine,int tWidth, Font sFont, int sHeight, int sBaseLine,int sTWidth) {
		label = text;
		
		// division of label into multiple lines with the '@' delimiter
		if (label != null) {
			// StringTokenizer skips empty tokens, so "A@@B" gives two lines, and a label made only
			// of '@' gives zero lines.
			StringTokenizer st = new StringTokenizer(label, "@");
			num_lines = st.countTokens();
			lines = new String[num_lines];
			for (int i = 0; i < num_lines; i++) {
				lines[i] = st.nextToken();
			}
		}
		
		font = f;
		selfont = sFont;
		htmlPage = page;
		textHeight = height;
		textSelHeight = sHeight;
		textBaseLine = baseLine;
		textSelBaseLine = sBaseLine;
		drawWidth = tWidth;
		drawSelWidth = sTWidth;
		// Nodes start hidden and become visible only when changeVisibleChildren opens their
		// parent.
		visible = false;
		
		// indent is static, so the first node built sets it to 14 for all nodes, and later
		// constructors leave it as it is.
		if (indent == 0) indent=14;
	}
	public void add(JohnNode in_node)
	{
		if (children == null) children = new Vector();
		children.addElement(in_node);
	}
	
	public Point draw(Graphics g, Point loc) {
		// The next node starts one line plus vgap below. Extra lines are added after drawing. With
		// height 16, 3 lines and vgap 6 that is 54, the same span nodeContains tests.
		Point newpt = new Point(loc.x + indent, loc.y+textHeight+vgap);
		boolean drewTriangle = false;
		if (children != null)
		{
			// The first child's flag stands for the whole group, because changeVisibleChildren
			// always gives every child the same value.
			if (((JohnNode)children.elementAt(0)).visible) {
				g.drawImage(expand, loc.x, loc.y,null);	
				drewTriangle = true;
			}
			else {
				g.drawImage(closed, loc.x, loc.y,null);
			}
		}
		if (currentPage) {
			g.setColor(selection);
			g.setFont(selfont);
		}
		else {
			g.setFont(font);
			if (drawSelected) g.setColor(roll);
		}
		
		// addition for multiple lines with the '@' delimiter	
		for(int i=0; i<num_lines; i++) {								
			// Each line's baseline sits textBaseLine below the top of its line, and loc.y moves
			// down one textHeight per line. drawX records where the label text starts, so the
			// mouse handlers can tell a click on the triangle from a click on the text.
			g.drawString(lines[i],loc.x+indent,loc.y + textBaseLine);
			loc.y += textHeight;
			drawX = loc.x + indent;
		}
		
		// Restores the foreground color so the next node is not drawn in the rollover or selection
		// color.
		if (drawSelected || currentPage) { 
			g.setColor(fg);
			if (currentPage) {
				g.setFont(selfont);
			}
		}	
				
		// The extra lines are added here because newpt was computed from loc.y before the loop
		// moved it.
		newpt.y += textHeight*(num_lines - 1);
		if (drewTriangle)
			newpt = drawChildren(g, newpt);
		
		// Returns the caller's x so that siblings line up, while the children were drawn one
		// indent further right.
		newpt.x = loc.x;
		return newpt;
	}
	/**
	 * Stacks the children at loc.x, each starting where the previous one's subtree ended, and
	 * returns the point below the last one.
	 */
	public Point drawChildren(Graphics g, Point loc)
	{
		Point newpt = new Point(loc.x, loc.y);
		for (int i = 0; i < children.size(); i++)
		{
			JohnNode jn = (JohnNode)children.elementAt(i);
			newpt = jn.draw(g, newpt);
			newpt.x = loc.x;
		}
		return newpt;
	}
	public void changeVisibleChildren(JohnNav parent)
	{
		if (children != null)
		{
			boolean b = true;
			// Hides every child if the group is shown and otherwise shows them all. Grandchildren
			// keep their own flags, so reopening a group restores their state.
			if (((JohnNode)children.elementAt(0)).visible == true) b = false;
			for (int i = 0; i < children.size(); i++)
			{
				((JohnNode)children.elementAt(i)).visible = b;
			}
		}
		else if (app != null && htmlPage.length()>1) {
			// A leaf has no triangle, so a click left of its label opens its page. A page path of
			// one character or less counts as no page.
			try {
				// The URL is the code base plus the relative path, and it opens in the frame or
				// window named topic.
				app.getAppletContext().showDocument(new URL(app.getCodeBase()+htmlPage),"topic");
				parent.drawCurrentPage(this);
			}
			catch (Exception e) {
				System.out.println(e); e.printStackTrace();
			}
		}
	}
	public void openPage(JohnNav parent)
	{
		// Nodes with or without children open their page the same way.
		if (children != null) {
			if (app != null && htmlPage.length()>1) {
				try {
					app.getAppletContext().showDocument(new URL(app.getCodeBase()+htmlPage),"topic");
					parent.drawCurrentPage(this);
				}
				catch (Exception e) {
					System.out.println(e); e.printStackTrace();
				}			
			}		
		}
		else if (app != null && htmlPage.length()>1) {
			try {
				app.getAppletContext().showDocument(new URL(app.getCodeBase()+htmlPage),"topic");
				parent.drawCurrentPage(this);
			}
			catch (Exception e) {
				System.out.println(e); e.printStackTrace();
			}			
		}		
	}

	public JohnNode nodeContains(int y)
	{
		// currentY is the top of this node in tree coordinates and is shared across the recursion,
		// so the caller resets it to 0 before a search. With textHeight 16, two lines and vgap 6,
		// a node at currentY 0 claims y from 0 to 37.
		if (currentY <= y && y < currentY+textHeight*num_lines+vgap)
			return this;

		// Moves past this node, so the next node visited, whether a child or a sibling, tests from
		// its own top.
		currentY = currentY + textHeight*num_lines + vgap;

		if (children == null) return null;

		// Collapsed children take no space, so they are skipped and currentY does not advance for
		// them.
		if (((JohnNode)children.elementAt(0)).visible)
		{
			for (int i = 0; i < children.size(); i++)
			{
				JohnNode ret = ((JohnNode)children.elementAt(i)).nodeContains(y);
				if (ret != null) return ret;
			}
			// we couldn't find the node that contained it
			return null;
		}
		return null;
	}
	public boolean setSelection(JohnNav parent, String html)
	{
		// Depth-first in drawing order; the first node whose page equals html becomes the current
		// page and ends the search.
		if (htmlPage.equals(html))
		{
			parent.drawCurrentPage(this);
			return true;			
		}
		else
		{
			if (children == null) return false;
			
			for (int i = 0; i < children.size(); i++)
			{
				JohnNode jn = (JohnNode)children.elementAt(i);
				boolean found = jn.setSelection(parent,html);
				if (found) return true;
			}
			return false;			
		}
	}
	public void setCurrentPage(boolean in_bool)
	{
		currentPage = in_bool;
	} 
	static Image closed = null;
	static Image expand = null;
	static Color roll = null;
	static Color fg = null;
	static Color selection = null;
	static Applet app = null;
	static int currentY;
	int drawX;
	int drawWidth, drawSelWidth;
	static int vgap = 6;	
	static int indent;	
	String label; 
	Font font, selfont; String htmlPage;
	boolean visible;
	Vector children;
	int textHeight, textBaseLine;
	int textSelHeight, textSelBaseLine;

	private String []lines;
	private int num_lines;
	
	boolean drawSelected = false;
	boolean currentPage = false;
}
