import java.applet.Applet;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A scrollable tree of labels read from a text file. It draws into an offscreen image and tracks
 * the hovered node and the node of the current page.
 */
public class JohnNav extends Component implements MouseListener, MouseMotionListener, AdjustmentListener {
 	JohnNode root;
 	JohnNode lastMouseMove;
 	JohnNode lastCurrentPage;
 	protected Graphics	g;
	protected Graphics	pad;
 	protected Rectangle gThisBounds;
	protected Image		buffer;
 	protected Dimension minimumSize;
 	Scrollbar vert, horz;
	
	public JohnNav(Scrollbar v, Scrollbar h) {
		// The root has no label and is never drawn. Its children are the top-level entries. It
		// also stands for "none" in lastMouseMove and lastCurrentPage.
		root = new JohnNode(null,null,null,0,0,0,null,0,0,0);
		lastMouseMove = root;
		lastCurrentPage = root;
		minimumSize = new Dimension(0,0);
		vert = v; horz = h;

		addMouseListener(this);
		addMouseMotionListener(this);

		vert.addAdjustmentListener(this);
		horz.addAdjustmentListener(this);
	}
	
	/**
	 * Each line is either a font definition "<Font=family,size,style>" or a node
	 * "<level>text<fontName>" with an optional "<page>". Any exception ends the parse quietly, and
	 * the nodes added so far are kept.
	 */
	public void parseFile( String filePath, Applet app, String coding) {
		// the font name carries over from one line to the next
		String sFontName=null;
		
		// key is (String), value is (Font)
		Hashtable dict = new Hashtable();
		
		BufferedReader br = null;
		try {
			// open a connection to the file
			URL url = new URL(app.getCodeBase() + filePath);
			if(coding==null) br = new BufferedReader(new InputStreamReader(url.openStream()));
			else br = new BufferedReader(new InputStreamReader(url.openStream(),coding));

			// do a priming read of the file
			String line;
			try { line = br.readLine(); } catch (Exception e) { return; }
		
			// this vector is used to keep track of the levels each node is at in the tree
			Vector levels = new Vector();
			levels.addElement(root);
		
			while (line != null) {
				String sLevel = null;
				String sText = null;
				String sPage = "";

				// look for '<'
				int pos = line.indexOf('<');
				if (pos != -1) {
					// look for "<Font=" info
					// example "<Font=baltica,12,plain>
					if (line.charAt(pos+1) == 'F') {
						int startHere = line.indexOf('=');
						if (startHere != -1) {
							// The key is the text between '<' and '=', so
							// "<Font=baltica,12,plain>" stores "Font" and "Fontbold". A node line
							// must name that same key.
							String fontName = line.substring(pos+1,startHere);
							fontName = fontName.trim();
							parseFontDef(line,startHere,fontName,dict);
						}
						else System.out.println("font definition without an equal sign");
					}
					else {
						// look for 'level>'
						int close = line.indexOf('>',pos+1);
						if (close != -1) {
							// grab level number
							sLevel = line.substring(pos+1,close);
							sLevel = sLevel.trim();
							int pos2 = line.indexOf('<',close+1);
							if (pos2 != -1) {
								// grab text
								sText = line.substring(close+1,pos2);
								close = line.indexOf('>', pos2+1);
								
								if (close != -1) {
									// grab font name
									sFontName = line.substring(pos2+1,close);
									sFontName = sFontName.trim();
									
									// grab the optional page reference "<page>"
									int p2 = line.indexOf('<', close + 1);
									if (p2 != -1) {
										int p3 = line.indexOf('>', p2 + 1);
										if (p3 != -1) {
											sPage = line.substring(p2 + 1,p3);
										}
										sPage = sPage.trim(); 
									}
								}
								else System.out.println("error - bad font reference");
							}
							else System.out.println("error - bad text");
						}
						else System.out.println("error - bad indent number");

						// sFontName keeps the previous line's value, so a line with an unreadable
						// font reference still builds a node with the last font name found.
						if (sLevel!=null && sText!=null && sFontName!=null) {
							Font font  = (Font)dict.get(sFontName);
							FontMetrics fm = getFontMetrics(font);
							int iHeight = fm.getHeight();
							int iBaseLine = fm.getAscent();
	
							// set the scroll increments from the first node's font
							// Only the first node changes the increment from its default of 1, so
							// the first node's font sets the scroll step.
							if (vert.getUnitIncrement() == 1) {
								vert.setUnitIncrement(iHeight);
								vert.setBlockIncrement(iHeight * 3);
							} 

							Font sfont  = (Font)dict.get(sFontName+"bold");
							FontMetrics sfm = getFontMetrics(sfont);
							int iSelHeight = sfm.getHeight();
							int iSelBaseLine = sfm.getAscent();
						
							JohnNode jn = new JohnNode(sText,font,sPage,iHeight,iBaseLine,fm.stringWidth(sText),sfont,iSelHeight,iSelBaseLine,sfm.stringWidth(sText));
							
							// levels holds the path from root to the last node, so its depth is
							// size-1. With only root on the stack, any level goes to the else
							// branch, so the first node is always top-level. For example, with
							// [root,A,B], "<1>" pops to [root] and joins root, "<2>" joins A, and
							// "<3>" joins B.
							if (sLevel.length() <= levels.size() - 1) {
								// figure out node's level
								int iLevel = Integer.parseInt(sLevel);
								
								// reduce node stack to this level	
								while (iLevel <= levels.size() - 1) {
									levels.removeElementAt(levels.size() - 1);
								}
								
								((JohnNode)levels.lastElement()).add(jn);
								levels.addElement(jn);
							}
							else {
								((JohnNode)levels.lastElement()).add(jn);
								levels.addElement(jn);
							}
						}
					}
				}
				// A read error ends the parse but keeps the nodes built so far.
				try { line = br.readLine(); } catch (Exception e) { return; }
			}
		}
		catch (Exception e) {

		}
		finally {
			try { if (br != null) br.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Parses "family,size,style>" after the '='. It stores the font under fontName and a bold
	 * variant under fontName+"bold", which is used for the current page. An unknown style falls
	 * back to plain. A non-numeric size throws, and the throw ends parseFile.
	 */
	public void parseFontDef(String line, int startHere, String fontName, Hashtable dict) {
		int pc = line.indexOf(',', startHere+1);
		if (pc != -1) {
			String sFamily = line.substring(startHere + 1,pc);
			sFamily = sFamily.trim();
			int pc2 = line.indexOf(',', pc + 1);
			if (pc2 != -1) {
				String sPointSize = line.substring(pc + 1,pc2);
				sPointSize = sPointSize.trim();
				int pc3 = line.indexOf('>', pc2 + 1);
				if (pc3 != -1) {
					// now we can create a font
					String sFontStyle = line.substring(pc2 + 1, pc3);
					sFontStyle = sFontStyle.trim();
					int iStyle = Font.PLAIN;
					if (sFontStyle.equals("plain")) {
						iStyle = Font.PLAIN;
					}
					else if (sFontStyle.equals("bold")) {
						iStyle = Font.BOLD;
					}
					else if (sFontStyle.equals("italic")) {
						iStyle = Font.ITALIC;
					}
					else if (sFontStyle.equals("bolditalic")) {
						iStyle = Font.BOLD|Font.ITALIC;
					}
					
					Font font = new Font(sFamily, iStyle, Integer.parseInt(sPointSize));
					dict.put(fontName, font);
	
					Font sfont = new Font(sFamily, iStyle|Font.BOLD, Integer.parseInt(sPointSize));
					dict.put(fontName+"bold", sfont);
					return;
				}
				else System.out.println("error- bad fontstyle");
			}
			else System.out.println("error- bad fontsize");
		}
		else System.out.println("error- bad fontname");
	}

	public void update(Graphics in_g) {
		paint(in_g);
	}
	/**
	 * The first Graphics is copied into g and kept, so event handlers can repaint directly. Its
	 * clip is the reference size. When a later clip differs and the size has changed, g, pad and
	 * buffer are dropped, and the next paint rebuilds them.
	 */
	public void paint(Graphics in_g) {
		if (in_g == null) return;
		
		// if the component's size has changed, we must reconstruct the offscreen buffer
		if(this.g==null) {
			g = in_g.create();
			gThisBounds = g.getClipBounds();
		}
		// get image buffer
		if(this.buffer==null) {
			buffer = createImage(getSize().width,getSize().height);
			pad=buffer.getGraphics();
		}
		Rectangle now = in_g.getClipBounds();
		if (now.equals(gThisBounds) == false) {
			Dimension size = getSize();
			if (gThisBounds.width != size.width || gThisBounds.height != size.height) {
				g.dispose(); pad.dispose(); g=null; pad=null; buffer=null;
				super.repaint();
				return;
			}
		}

		pad.setColor(getBackground());
		pad.fillRect(0,0,now.width,now.height);
		pad.setColor(getForeground());
		
		// this is the x/y location for the next node after the current node
		Point loc = new Point();

		if (vert.isVisible()) {
			// Drawing is shifted up by the scroll offset, and adding it back afterwards makes
			// loc.y the full content height. With offset 40 and a tree 300 pixels tall, drawing
			// ends at 260 and the sum gives 300.
			loc.y = -vert.getValue();
		}
		// draw tree		
		for (int i = 0; root.children != null && i < root.children.size(); i++) {	
			JohnNode jn = (JohnNode)root.children.elementAt(i);
			loc = jn.draw(pad, loc);
			loc.x = 0;
		}

		if (vert.isVisible()) {
			loc.y += vert.getValue();
		}

		in_g.drawImage(buffer,0,0,null);
	
		// set minimum size for tree
		minimumSize.setSize(200,loc.y+40);
				
		Dimension parentSize = getParent().getSize();
		if (minimumSize.height > parentSize.height) {
			// make sure scrollbar stays in place once its there
			int value = vert.getValue();
			// The value is kept no larger than the new maximum.
			if (value > minimumSize.height) value = minimumSize.height;
			// The visible amount is the parent's height and the maximum is the content height.
			vert.setValues(value,parentSize.height,0,minimumSize.height);
	
			// turn this on
			vert.setVisible(true);
			vert.invalidate();
			getParent().validate();
		}
		else {
			vert.setVisible(false);
			vert.invalidate();
			getParent().validate();		
		}		
	}
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		// If nothing has been painted yet, g is null and paint returns at once.
		paint(g);
	}
	/**
	 * y is in content coordinates, with the scroll offset already added. The shared
	 * JohnNode.currentY cursor is reset here and advanced over the visible rows in draw order.
	 */
	public JohnNode nodeContains(int y)	{
		JohnNode.currentY = 0;
		// search the tree for the node at y
		for (int i = 0; root.children != null && i < root.children.size(); i++)
		{
			JohnNode jn = (JohnNode)root.children.elementAt(i);
			JohnNode out = jn.nodeContains(y);
			if (out != null) {
				return out;
			}
		}
		return null;
	}
	 
	public void mouseClicked(MouseEvent evt) {}
	public void mouseEntered(MouseEvent evt) {}
	public void mouseExited(MouseEvent evt) {
		if (lastMouseMove != root)
		{
			lastMouseMove.drawSelected = false;
			lastMouseMove = root;
			paint(g);
		}			
	}
	public void mousePressed(MouseEvent evt) {
		int y = evt.getY();
		// This converts the window y to content y, matching the shifted drawing.
		if (vert.isVisible()) y += vert.getValue();
		JohnNode jn = nodeContains(y);
		if (jn != null) {
			// determine if mouse click was on triangle at left of label
			if (evt.getX() <= jn.drawX) {
				jn.changeVisibleChildren(this);
				paint(g);
			}
			else if (evt.getX() <= jn.drawX + jn.drawWidth) {
				if( (jn.children==null && jn.drawX<=evt.getX()) || 
					(jn.children!=null && (jn.drawX-JohnNode.indent)<=evt.getX()) ) {
					// A click on the label opens the node's page without changing whether its
					// children are shown.
					jn.openPage(this);
					paint(g);
				}
			}
		}
	}
	public void mouseReleased(MouseEvent evt) {}
	public void mouseDragged(MouseEvent evt) {}
	public void mouseMoved(MouseEvent evt) {
		JohnNode jn = nodeContains(vert.isVisible() ? evt.getY() + vert.getValue() : evt.getY());
		if (jn != null) {
			// determine if the mouse is over the label
			if (jn.drawX <= evt.getX() && evt.getX() <= jn.drawX + jn.drawWidth) {
				// only need to draw if we just entered this jn
				if (lastMouseMove != jn) {
					lastMouseMove.drawSelected = false;					
					jn.drawSelected = true;
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					lastMouseMove = jn;
					paint(g);
				}
			}
			else
			{
				// The pointer is on the row but off the label, so the hover is cleared.
				if (lastMouseMove != root)
				{
					lastMouseMove.drawSelected = false;
					lastMouseMove = root;
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					paint(g);
				}			
			}
		}
	}
	/**
	 * This moves the current-page highlight. The first call clears the flag on root, which is
	 * never drawn.
	 */
	public void drawCurrentPage(JohnNode jn)
	{
		if (lastCurrentPage != jn)
		{
			lastCurrentPage.setCurrentPage(false);
			jn.setCurrentPage(true);
			
			lastCurrentPage = jn;
			paint(g);
		}
	}
	/**
	 * Searches depth-first and stops at the first node whose page equals htmlFile.
	 */
	public void setSelection(String htmlFile)
	{
		for (int i = 0; root.children != null && i < root.children.size(); i++)
		{	
			JohnNode jn = (JohnNode)root.children.elementAt(i);
			boolean found = jn.setSelection(this,htmlFile);
			if (found) return;
		}
	}
}
