/*
 * Builds a fixed-size Swing panel holding one layered pane, places one component per ComponentSpec
 * on it through DragLayout with DropZone constraints, and paints an optional image over the
 * background. The arrangement state lives in the DragLayout. getState, setState and reset simply
 * pass through to it, so saving and restoring a panel goes through those three calls.
 */
package app.ui;

import app.model.ComponentData;
import app.model.ComponentSpec;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

/**
 * Drag panel made of a layered pane laid out by a DragLayout,
 * with an optional background image.
 */
public class DragPanel extends JPanel  {
  DragLayout layout;
  JLayeredPane layers;
  Icon icon;
  
  public DragPanel(int w, int h, byte[] imageData) {
    Dimension sz = new Dimension(w,h);
    setSize(sz);
    
    // Null or empty image data leaves icon null, so paintComponent draws no image; an exception
    // while building the icon is ignored the same way.
    if (imageData != null && imageData.length > 0){
    	try {
			icon = new ImageIcon(imageData);
			setOpaque(true);
		} catch (Exception e) {
			// ignore
		}
    }
    
    layers = new JLayeredPane();
    layout = new DragLayout(sz);
    layers.setLayout(layout);
    add(layers);
    
    setBackground(Color.WHITE);
  }
  
  public DragPanel(int w, int h, byte[] imageData, Collection compspecs) {
	  this(w, h, imageData);
	  if (compspecs != null && compspecs.size() > 0){
		  Iterator iter = compspecs.iterator();
		  int cc = compspecs.size();
		  for (int i = 0; i < cc; i++){
			  ComponentSpec cs = (ComponentSpec)iter.next();
			  JComponent comp = ComponentSpec.createComponent(cs);
			  // Specs for which createComponent returns null are skipped without error.
			  if (comp != null) {
				  comp.setName(cs.getName());
				  DropZone dz = new DropZone(cs.isMovable(), cs.isTargetable(), cs.isReusable(), new Point(cs.getLocationx(), cs.getLocationy()));
				  // Each spec's movable, targetable and reusable flags and its x/y location reach
				  // DragLayout as the DropZone constraint. Movable components go on DEFAULT_LAYER
				  // and all others on PALETTE_LAYER, which JLayeredPane stacks above the default
				  // layer.
				  layers.add( comp, dz, cs.isMovable() ? JLayeredPane.DEFAULT_LAYER : JLayeredPane.PALETTE_LAYER);
			  }
		  }
	  }
  }
  
  public DragPanel(ComponentData cd) {
	  this(cd.getWidth(), cd.getHeight(), cd.getImagedata(), cd.getComponents());
  }

  public void paintComponent(Graphics gr){
	  super.paintComponent(gr);
	  if (icon != null){
		  // The image is drawn after the superclass has filled the background, at a fixed 4-pixel
		  // offset from the top-left corner.
		  icon.paintIcon(this, gr, 4, 4);
	  }
  }
  
  public HashMap getState() {
	  return layout.getState();
  }
  
  public void setState(HashMap map) {
	  layout.setState(map);
  }
  
  public void reset() {
	  layout.reset();
  }
  
  // for testing only
  public static void main(String[] args) {
    //A fresh layout handler
    DragLayout lf = new DragLayout(new Dimension(400,400));
    
    HashMap map = new HashMap();
    
    map.put("R", "A");
    map.put("R", "B");
    map.put("NR", "C");
    map.put("classname", "String");
    
    // The sample specs cover a label, a non-reusable and a reusable movable item, a text field and
    // two targets, for manual checking in a 500 by 500 frame.
    ArrayList list = new ArrayList();
    list.add(new ComponentSpec("A", "AAA", "LABEL", 0, 0, 10,10, false, false, false));
    list.add(new ComponentSpec("B", "Non Reusable", "MOVABLE", 0, 0, 100, 10, true, false, false));
    list.add(new ComponentSpec("C", "some text", "TEXTFIELD", 0, 0, 10,50, false, false, false));
    list.add(new ComponentSpec("D", "Reusable", "MOVABLE", 0, 0, 100,50, true, false, true));
    list.add(new ComponentSpec("D", "TargetD", "TARGET", 20,1, 10,150, false, true, false));
    list.add(new ComponentSpec("E", "TargetE", "TARGET", 20,1, 100,150, false, true, false));
    
    JFrame f = new JFrame("DnDPanelTest");    
    f.setDefaultCloseOperation(f.EXIT_ON_CLOSE);
    f.setSize(500,500);
    Container cp = f.getContentPane();
    
    DragPanel dp = new DragPanel(200, 300, null, list);
    cp.add(dp);
    f.setVisible(true);
    cp.setBackground(Color.blue);
  }
  
}
