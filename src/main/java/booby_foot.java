/*
 * Runs a full-screen Processing sketch that marks fixed landmark points on each photo in a chosen
 * folder and records them with typed measurements and a damage class. Picking a folder sorts its
 * files by path and loads the first one. reset() then lays out fifteen draggable nodes, nineteen
 * text boxes and five class buttons, placing the nodes at per-side default pixels chosen from
 * whether the file name contains L or R. The mouse and key handlers change this shared state and
 * set updateNextFrame, and draw() repaints only when that flag is set. Next or Skip appends a CSV
 * row to data and saves a screenshot before advancing, while Save Data writes a header, every
 * stored row and the current row.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class booby_foot extends PApplet {
	File[] files; //source files
	Node[] nodes; //nodes
	TextBox[] boxes; //text boxes
	Button[] radios; //condition buttons

	/**
	 * Default left-foot X pixels, one per node in the order of nodeLabels in reset(), with index i
	 * paired with defaultLy[i]. allNodesMoved() compares against the same arrays, so editing them
	 * changes both where nodes start and the moved test.
	 */
	int[] defaultLx = new int[]{499, 316, 1057, 1262, 1040, 1133, 500, 322, 1057, 1258, 1040, 1040, 397, 1143, 1114};
	int[] defaultLy = new int[]{619, 282, 279, 571, 826, 824, 651, 313, 304, 604, 855, 886, 281, 280, 914};
	/**
	 * Right-foot defaults, indexed the same way as the left-foot arrays.
	 */
	int[] defaultRx = new int[]{486, 551, 1066, 1312, 1181, 1273, 485, 552, 1063, 1314, 1183, 1181, 439, 1154, 1091};
	int[] defaultRy = new int[]{676, 885, 913, 527, 208, 208, 652, 910, 940, 562, 264, 294, 889, 913, 239};
	
	PImage currentImage; //current image being processed
	int currentImageIndex;
	Node activeNode; //node being dragged
	/**
	 * Extra orange node drawn above the others and dragged like them, but it is not in nodes, so
	 * its position is never written to a data row.
	 */
	Node pin;

	TextBox activeBox;	//text box being edited
	
	Button inputButton, outputButton, nextButton, quitButton, skipButton; //buttons
	
	String defaultOutputFile; //default save filename
	String screenshotFolder; //default save folder for screenshots
	
	int sidePaneWidth = 155; //width of the pane on the left
	
	String footSide;
	
	/**
	 * Pan offset of the image layer in screen pixels; an image-space point is the screen point
	 * minus shift, as used by mousePressed() and mouseDragged().
	 */
	PVector shift;
	
	boolean updateNextFrame = false; //redraw on the next frame
	
	ArrayList<String> data = new ArrayList<>(); //finished data rows
	
	public void setup() {
		inputButton = new Button(new PVector(10, 10), "Photo Folder"); 
		outputButton = new Button(new PVector(10, 50), "Save Data"); 
		// Label starts empty and is set by reset() once a photo is loaded.
		nextButton = new Button(new PVector(10, height-80), "");
		skipButton = new Button(new PVector(10, height-120), "Skip Photo");

		quitButton = new Button(new PVector(10, height-40), "Quit");
		
		boxes = new TextBox[0]; //empty
		nodes = new Node[0];
		radios = new Button[0];

		shift = new PVector(0, 0);
		
		updateNextFrame = true;
		
		footSide = "";
		
		defaultOutputFile = "";
	}
	
	/**
	 * Draws a green line of n equal steps from (x, y) with a small cross at each step end; e.g.
	 * x=100, stepx=20, n=3 gives a line to 160 with crosses at 120, 140 and 160. Stroke weight
	 * goes back to 1 afterward so later shapes are drawn thin.
	 */
	public void drawTickLine(float x, float y, float stepx, float stepy, int n) {
		int tickSize = 5;
		float nowx = x, nowy = y;
		float finalx = x+n*stepx, finaly = y+n*stepy;
		stroke(0, 255, 0);
		strokeWeight(5);
		line(x, y, finalx, finaly);
		for (int c=0; c<n; c++) {
			nowx += stepx;
			nowy += stepy;
			line(nowx-tickSize, nowy, nowx+tickSize, nowy);
			line(nowx, nowy-tickSize, nowx, nowy+tickSize);
		}
		strokeWeight(1);
	}
	
	/**
	 * Repaints the whole frame: image-space content is drawn inside push/popMatrix translated by
	 * shift, then the side pane and its controls are drawn untranslated on top, so they stay put
	 * while the image pans.
	 */
	public void update() {
	 	background(100);
	 	
	 	pushMatrix();
	 	translate(shift.x, shift.y);
	 	
	 	if (currentImage != null) {
	 		image(currentImage, 0, 0);
	 	}
	 	
	 	for (Node n : nodes) {
	 		n.display();
	 	}

	 	// Labels carry a one-character side prefix, so characters 1 to 3 read Cal for calibration
	 	// nodes such as lCalD1; the length check keeps substring from throwing on short labels.
	 	if ((activeNode != null) && (activeNode.label.length() >= 4) && (activeNode.label.substring(1, 4).equals("Cal"))) { //we're dragging a calibration point
	 	  Node calHeel = null;
	 	  for (Node n : nodes) {
	 	    if (n.label.substring(1).equals("CalHeel")) {
	 	      calHeel = n;
	 	      break;
	 	    }
	 	  }
	 	  
		// Drops the prefix and Cal, leaving the name used by the text box labels; e.g. rCalD2
		// gives D2, which matches the boxes D2X and D2Y.
		String target = activeNode.label.substring(4); //ex. Heel, D1, A3
	 	  for (TextBox t : boxes) { //iterate over text boxes
	 	    if (t.label.equals(target + "X")) { //text box X 
	 	      if (t.contents.length() > 0) {
	 	        // The box value is a count of steps between CalHeel and the dragged node; e.g. a
	 	        // 300 pixel X gap with 6 typed gives 50 pixel ticks, drawn along both the heel's
	 	        // row and the dragged node's row.
	 	        int nx = parseInt(t.contents);
	 	        // Zero is skipped because it would divide the gap by zero.
	 	        if (nx != 0) {
	 	          float deltaX = activeNode.pos.x - calHeel.pos.x;
	 	          float stepsize = deltaX/nx;
	 	          drawTickLine(calHeel.pos.x, calHeel.pos.y, stepsize, 0, nx);
	 	          drawTickLine(calHeel.pos.x, activeNode.pos.y, stepsize, 0, nx);
	 	        }
	 	      }
	 	    }
	 	    else if (t.label.equals(target + "Y")) {
	 	      if (t.contents.length() > 0) {
	 	        int ny = parseInt(t.contents);
	 	        if (ny != 0) {
	 	          float deltaY = activeNode.pos.y - calHeel.pos.y;
	 	          float stepsize = deltaY/ny;
	 	          drawTickLine(calHeel.pos.x, calHeel.pos.y, 0, stepsize, ny);
	 	          drawTickLine(activeNode.pos.x, calHeel.pos.y, 0, stepsize, ny);
	 	        }
	 	      }
	 	    }
	 	  }
	 	}
	 	
	 	// Drawn after the nodes and tick lines so the pin sits on top of them.
	 	if (pin != null) {
	 		pin.display();
	 	}
	 	
	 	popMatrix();
	 	
	 	// The side pane is drawn after popMatrix so it covers any part of the image panned beneath
	 	// it.
	 	fill(200);
	 	stroke(200);
	 	rect(0, 0, sidePaneWidth, height);
	 	
	 	for (TextBox f : boxes) {
	 		f.display();
	 	}
	 	 
	 	for (int i=0; i<radios.length; i++) {
	 		radios[i].display();
	 	}
	 	
	 	inputButton.display();
	 	outputButton.display();
	 	nextButton.display();
	 	skipButton.display();
	 	quitButton.display();
	 	
	 	// After the last photo the index equals files.length, so no name is shown.
	 	if ((files != null) && (currentImageIndex < files.length) && (files[currentImageIndex] != null)) {
	 		text(files[currentImageIndex].getName(), 10, height-140);
	 	}
	 	 
	 }
	 
	 /**
	  * Rebuilds per-photo state for files[currentImageIndex]. Callers load currentImage first,
	  * because the fallback layout and the centring shift read its size.
	  */
	 public void reset() {
	 	/* reset node positions, etc */
	 
	 	char prefix = '?';
	 	footSide = "?";
	 
	 	String fileName = files[currentImageIndex].getName();
	 	// An L alone gives side l and an R alone gives r; a name with both letters or neither
	 	// leaves ?, which uses the centred layout below.
	 	if (fileName.indexOf('L') >= 0) {
	 		prefix = 'l';
	 		footSide = "L";
	 	}
	 	if (fileName.indexOf('R') >= 0) {
	 		prefix = 'r';
	 		footSide = "R";
	 	}
	 	
	 	if ((fileName.indexOf('L') >= 0) && (fileName.indexOf('R') >= 0)) {
	 		prefix = '?';
	 		footSide = "?";
	 	}
	 	
	 	// Slot i here matches index i in the default coordinate arrays, nodeLabels and colors, so
	 	// all of them must keep fifteen entries.
	 	nodes = new Node[15];
	 	
	 	int[] x;
	 	int[] y;
	 	
	 	if (prefix == 'l') {
	 		x = defaultLx;
	 		y = defaultLy;
	 	}
	 	else if (prefix == 'r') {
	 		x = defaultRx;
	 		y = defaultRy;
	 	}
	 	else {
	 		// With an unknown side, every node starts at the image centre.
	 		x = new int[nodes.length];
	 		y = new int[nodes.length];
	 		for (int c=0; c<x.length; c++) {
	 			x[c] = currentImage.width/2;
	 			y[c] = currentImage.height/2;
	 		}
	 	}
	 	
	 	String[] nodeLabels = new String[]{"Heel", "D1", "D2", "D3", "D4a", "D4b", "CalHeel", "CalD1", "CalD2", "CalD3", "CalD4a", "CalD4b", "CalA1", "CalA2", "CalA3"};
	 	int green = color(0, 255, 0);
	 	int yellow = color(255, 255, 0);
	 	int pink = color(255, 105, 180);
	 	int[] colors = new int[]{green, green, green, green, green, green, yellow, yellow, yellow, yellow, yellow, yellow, pink, pink, pink};
	 	 
	 	for (int i=0; i<nodes.length; i++) { //default nodes
	 		// Each label is the prefix plus the name, e.g. lHeel or ?CalA1; update() and the CSV
	 		// header both rely on this form.
	 		nodes[i] = new Node(new PVector(x[i], y[i]), colors[i], prefix + nodeLabels[i]);
	 	}
	 	 
	 	// Index 6 is CalHeel, and its text is drawn at double size.
	 	nodes[6].textSize *= 2;
	 	nodes[6].selectedTextSize *= 2;
	 
	 	activeNode = null;
	 	pin = new Node(new PVector(800, 800), color(255, 165, 0), "marker");
	 
	 	// The User entry is carried over from the previous photo's first box so it need not be
	 	// typed again.
	 	String user = "";
	 	if ((boxes != null) && (boxes.length > 0) && (boxes[0] != null)) {
	 		user = boxes[0].contents;
	 	} 
	 
	 	boxes = new TextBox[19];
	 	boxes[0] = new TextBox(new PVector(10, 150), sidePaneWidth - 20, "User");
	 	
	 	boxes[0].numeric = false;
	 	boxes[0].contents = user;
	 	String[] boxLabels = new String[]{"Heel", "D1", "D2", "D3", "D4a", "D4b", "A1", "A2", "A3"};
	 	int count = 1;
	 	for (String label : boxLabels) {
	 		// Integer division pairs the boxes into rows: count runs 1, 3, 5 and so on, so count/2
	 		// is 0, 1, 2 and the rows sit at y 200, 250, 300, with the X box on the left and the Y
	 		// box on the right.
	 		int py = 200 + (count/2)*50;
	 		boxes[count] = new TextBox(new PVector(5, py), 70,  label + "X");
	 		boxes[count+1] = new TextBox(new PVector(80, py), 70, label + "Y");
	 		count += 2;
	 	}
	 	
	 	// New buttons start inactive, so a damage class must be chosen again for each photo.
	 	radios = new Button[5];
	 	String[] radioLabels = new String[]{"0%", "<1%", "1-5%", "6-25%", ">25%"};
	 	for (int i=0; i<radios.length; i++) {
	 		radios[i] = new Button(new PVector(5, 700+i*40), i + ": " + radioLabels[i]);
	 		radios[i].buttonWidth = 75;
	 	}
	 	
	 	// Shows Move All Nodes until mouseDragged() finds every node moved.
	 	nextButton.label = "Move All Nodes";
	 	
	 	if (currentImage != null) {
	 		// Centres the image in the window.
	 		shift = new PVector(width/2-currentImage.width/2, height/2-currentImage.height/2); //start image centered in window
	 	}
	 	else {
	 		shift = new PVector(0, 0);
	 	}
	 }
	 
	 /**
	  * Compares element by element; arrays of different length are unequal.
	  */
	 public boolean arrEQ(int[] a, int[] b) {
	 	/* check two int arrays for equality */
	 
	 	if (a.length != b.length) {
	 		return false;
	 	}
	 	
	 	for (int i=0; i < a.length; i++) { //loop through array
	 		if (a[i] != b[i]) { //mismatch
	 			return false;
	 		}
	 	}
	 	
	 	return true; //match
	 }
	 
	 /**
	  * Uses the same defaults reset() would pick for footSide. A node counts as unmoved if either
	  * its x or its y still equals the default, so a node dragged straight sideways still blocks.
	  * Returns true only when every node differs in both coordinates.
	  */
	 public boolean allNodesMoved() {
	 	/* check if all nodes have been moved out of the default position */
	 	
	 	int[] defaultX;
	 	int[] defaultY;
	 	
	 	if (footSide.equals("L")) {
	 		defaultX = defaultLx;
	 		defaultY = defaultLy;
	 	}
	 	else if (footSide.equals("R")) {
	 		defaultX = defaultRx;
	 		defaultY = defaultRy;
	 	}
	 	else {
	 		defaultX = new int[nodes.length];
	 		defaultY = new int[nodes.length];
	 		for (int c=0; c<defaultX.length; c++) { //reset() starts these at the image centre
	 			defaultX[c] = currentImage.width/2;
	 			defaultY[c] = currentImage.height/2;
	 		}
	 	}
	 	
	 	for (int i=0; i<nodes.length; i++) { //loop through nodes
	 		if (nodes[i].pos.x == defaultX[i]) { //node has not been moved
	 			return false;
	 		}
	 		
	 		if (nodes[i].pos.y == defaultY[i]) { //node has not been moved
	 			return false;
	 		}
	 		
	 	}
	 	
	 	return true;
	 }
	 
	 /**
	  * Tests targets in priority order: nodes and then the pin in image space, then text boxes,
	  * action buttons and damage buttons in screen space. Only node, pin and box hits set found;
	  * action and damage button clicks leave it false, so they also clear the active node and box.
	  */
	 public void mousePressed() {
	 	boolean found = false;
		
	 	for (Node n : nodes) {
	 		// Nodes are tested before the controls, so a node panned beneath the side pane takes
	 		// the click.
	 		if (n.hit(new PVector(mouseX - shift.x, mouseY - shift.y))) {
	 			if (activeNode != null) {
	 				activeNode.active = false;
	 			}
	 			
	 			if (activeBox != null) {
	 				activeBox.active = false;
	 				activeBox = null;
	 			}
	 			
	 			activeNode = n;
	 			n.active = true;
	 			found = true;
	 			break;
	 		}
	 	}
		
	 	if (!found && (pin != null) && (pin.hit(new PVector(mouseX - shift.x, mouseY - shift.y)))) {
	 		if (activeNode != null) {
	 			activeNode.active = false;
	 		}
			
	 		if (activeBox != null) {
	 			activeBox.active = false;
	 			activeBox = null;
	 		}
			
	 		activeNode = pin;
	 		pin.active = true;
	 		found = true;
	 	}
	 	
	 	if (!found) {
	 		for (TextBox t : boxes) { //next check the text boxes
	 			if (t.hit(new PVector(mouseX, mouseY))) { //clicked on this one?
	 				if (activeBox != null) { //something marked as active
	 					activeBox.active = false; //deactivate
	 				}
	 				
	 				activeBox = t; //mark as active
	 				t.active = true;
	 				found = true;
	 				break;
	 			}
	 		}
	 	}
		
	 	if (!found) { //then check the buttons
	 		PVector pos = new PVector(mouseX, mouseY);
			
	 		if (inputButton.hit(pos)) {
	 			selectFolder("Select a folder to process:", "folderSelected");
	 		}
	 		else if (outputButton.hit(pos)) {
	 			selectOutput("Choose where to save the data:", "outputSelected", new File(defaultOutputFile));
	 		}
	 		else if (nextButton.hit(pos)) {
	 			// Next advances only once every node has left its default position.
	 			if (allNodesMoved()) {
	 				next(false);
	 			}
	 		}
	 		else if (skipButton.hit(pos)) {
	 			next(true);
	 		}
	 		else if (quitButton.hit(pos)) {
	 			int dialogResult = JOptionPane.showConfirmDialog (null, "Are you sure you want to quit?  Unsaved data will be lost", "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
	 			// No and Cancel keep the sketch running.
	 			if (dialogResult == JOptionPane.YES_OPTION) {
	 				exit();
	 			}
	 		}
	 	}
		
	 	if (!found) { //then check the radio buttons
	 		PVector pos = new PVector(mouseX, mouseY);
			
	 		for (int i=0; i<radios.length; i++) {
	 			if (radios[i].hit(pos)) {
	 				// Clearing all the buttons first keeps a single damage class selected.
	 				for (int c=0; c<radios.length; c++) { 
	 					radios[c].active = false;
	 				}
	 				radios[i].active = true;
	 			}
	 		}
	 	}
		
	 	if (!found) { //nobody marked as active
	 		if (activeNode != null) {
	 			activeNode.active = false;
	 			activeNode = null;
	 		}
			
	 		if (activeBox != null) {
	 			activeBox.active = false;
	 			activeBox = null;
	 		}
	 	}
	 	
	 	updateNextFrame = true;
	 }
	 
	 /**
	  * Callback from selectFolder(); a cancelled dialog passes null and leaves the current state
	  * unchanged.
	  */
	 public void folderSelected(File selection) {
	 	if (selection == null) {
	 		return;
	 	}
	 	else {
	 		String pictureDirectory = selection.getAbsolutePath();
	 		
	 		File[] unsortedFiles = listFiles(pictureDirectory, "files"); //get all the files
	 		if (unsortedFiles.length == 0) { //empty folder, keep what is loaded
	 			return;
	 		}
	 		
	 		String datetime = getDatetime().replace(":", ""); //time
	 		// Screenshots for this session go into a new timestamped subfolder, with colons
	 		// removed from the time in the folder name.
	 		screenshotFolder = pictureDirectory + File.separator + "screenshots_" + datetime;
			 
	 		String[] unsortedFilepaths = new String[unsortedFiles.length]; //unsorted paths
	 		for (int i=0; i<unsortedFiles.length; i++) {
	 			unsortedFilepaths[i] = unsortedFiles[i].getAbsolutePath();
	 		}
	 		// Processing's sort() orders the paths, and the nested loop maps each sorted path back
	 		// to its File, so files ends up in path order.
	 		String[] sortedFilepaths = sort(unsortedFilepaths); //sorted paths
	 		
	 		files = new File[unsortedFiles.length]; //array for sorted files
			
	 		for (int i=0; i<files.length; i++) { //loop through sorted filepaths
	 			for (int j=0; j<unsortedFiles.length; j++) { //find corresponding unsorted array index
	 				if (unsortedFiles[j].getAbsolutePath().equals(sortedFilepaths[i])) {
	 					files[i] = unsortedFiles[j];
	 					break;
	 				}
	 			}
	 		}
	 		
	 		currentImage = loadImage(files[0].getAbsolutePath()); //default
	 		currentImageIndex = 0;
			
	 		reset();
	 		updateNextFrame = true;
	 	} 
	 }
	 
	 /**
	  * Callback from selectOutput(); the header columns follow the order getDataString() writes:
	  * file, time, spacer flag, side, each node's X and Y, each box, then damage.
	  */
	 public void outputSelected(File selection) {
	 	if (selection == null) { //nothing selected
	 		return;
	 	}
	 	else {
	 		String outputFile = selection.getAbsolutePath();
			
	 		if (!outputFile.endsWith(".csv")) { //tack .csv on to the end
	 			outputFile += ".csv";
	 		}
			
	 		try {
	 			PrintWriter output = createWriter(outputFile);
	 			
	 			String header = "File,Datetime,Spacer,Foot,";
	 			
	 			for (Node n : nodes) { //coordinates
	 				header += n.label + "X" + "," + n.label + "Y" + ",";
	 			}
	 			
	 			for (TextBox t : boxes) { //text boxes
	 				header += t.label + ",";
	 			}
	 			
	 			header += "Damage";
	 			output.println(header); //add header to file
	 			
	 			for (String row : data) { //all data rows
	 				output.println(row);
	 			}
	 			
	 			// After the last photo the index equals files.length, so no current row is
	 			// written; with no folder loaded, getDataString() gives an empty line.
	 			if ((files == null) || (currentImageIndex < files.length)) { //still on a photo
	 				output.println(getDataString()); //current row
	 			}
	 			
	 			output.flush();
	 			output.close();
	 			
	 			// Remembered as the starting location for the next save dialog.
	 			defaultOutputFile = outputFile;
	 		}
	 		catch (Exception e) { //something went wrong
	 			JOptionPane.showMessageDialog(null, "Could not save output file!\n" + 
	 				"Maybe you have the file open in another window?\n" +
	 				"You can choose another filename and try again.\n" +
	 				e.toString());
	 		}
	 	}
	 }
	 
	 public void saveScreenshot() {
	 	// Names the image after the photo with .JPG removed, plus the User box text; save()
	 	// captures the current window contents.
	 	String outfile = screenshotFolder + File.separator + files[currentImageIndex].getName().replace(".JPG", "") + "_" + boxes[0].contents + ".png";
	 	
	 	try {
	 		save(outfile);
	 	}
	 	catch (Exception e) { //something went wrong
	 		JOptionPane.showMessageDialog(null, "Could not save screenshot!\n" + outfile);
	 	}
	 }
	 
	 /**
	  * Stores a row for the current photo (a spacer row when skipped), saves a screenshot and
	  * advances. Past the last file it shows a message and swaps in a plain placeholder image
	  * instead of calling reset().
	  */
	 public void next(boolean skipped) {
	 	/* move onto next image */
	 
	 	String row;
	 
	 	if (files == null) { //nothing loaded
	 		return;
	 	}
	 	
	 	// Once the index reaches files.length this block is skipped, so further clicks add no rows
	 	// and save no screenshots.
	 	if (currentImageIndex < files.length) { //not done yet
	 		if (skipped) {
	 			row = getSpacerString();
	 		}
	 		else {
	 			row = getDataString();
	 		}
	 		data.add(row); //save data
	 		saveScreenshot();
	 		currentImageIndex++; //advance
	 	} 
	 
	 	if (currentImageIndex >= files.length) { //no more images to process
	 		JOptionPane.showMessageDialog(null, "No more images to process!");
	 		
	 		PGraphics graphics = createGraphics(500, 500);
	 		graphics.beginDraw();
	 		graphics.background(200);
	 		graphics.text("No more images!", 200, 200);
	 		graphics.endDraw();
	 		
	 		currentImage = graphics.get();
	 		return;
	 	}
	 
	 	currentImage = loadImage(files[currentImageIndex].getAbsolutePath());
	 
	 	reset();
	 	updateNextFrame = true;
	 }
	 
	 public void keyPressed() {
	  if(key == ESC) {
	    key = 0; // Fool the processing ESC detector
	    return;
	  }
	  
	 	/* respond only to keys that should go into the active text box */
	 
	 	String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
	 
	 	if (this.activeBox != null) { //have a selected text box
	 		if (this.key == BACKSPACE) { //deleting
	 			if (this.activeBox.contents.length() > 0) { //delete only if there is something in the box
	 				this.activeBox.contents = this.activeBox.contents.substring(0, this.activeBox.contents.length()-1); //pop last character
	 			}
	 		} 
	 		else if ((activeBox.numeric && this.key >= '0' && this.key <= '9') || (!activeBox.numeric && alphabet.indexOf(this.key) >= 0)) { //acceptable values
	 			this.activeBox.contents += this.key; //append value
	 		} 
	 	} 
	 	
	 	updateNextFrame = true;
	 }
	 
	 /**
	  * With no selected node, or with the pointer over the side pane, a drag pans the view by the
	  * mouse movement since the last frame. Otherwise the selected node follows the pointer in
	  * image space, clamped to the image's width and height.
	  */
	 public void mouseDragged() {
	 	if ((activeNode == null) || (mouseX <= sidePaneWidth)) {
	 		shift.x += mouseX - pmouseX;
	 		shift.y += mouseY - pmouseY;
	 	}
	 	else {
	 		activeNode.pos = new PVector(constrain(mouseX - shift.x, 0, currentImage.width), constrain(mouseY - shift.y, 0, currentImage.height));
	 	}
	 	
	 	if (allNodesMoved()) {
	 		// The label only changes here in this direction; reset() sets it back for the next
	 		// photo.
	 		nextButton.label = "Next Photo";
	 	}
	 	
	 	updateNextFrame = true;
	 }

	 /**
	  * A spacer row holds only the file, the time and 1 in the spacer column.
	  */
	 public String getSpacerString() {
	 	/* return spacer string */
	 
	 	if (files == null) { //no files
	 		return "";
	 	}
	 	
	 	String res = "";
	 	res += files[currentImageIndex].getName() + ",";
	 	res += getDatetime() + ",";
	 	res += "1"; //spacer
	 
	 	return res;
	 }
	 
	 /**
	  * Builds a row in the header order from outputSelected(); e.g. node positions are written as
	  * floats such as 499.0.
	  */
	 public String getDataString() {
	 	/* return current photo, node positions, text box values and damage class */
	 
	 	if (files == null) { //no files loaded yet
	 		return "";
	 	}
	 	
	 	String res = "";
	 	res += files[currentImageIndex].getName() + ",";
	 	res += getDatetime() + ",";
	 	res += "0,"; //non-spacer
	 	res += footSide + ",";
	 	
	 	for (Node n : nodes) {
	 		res += n.pos.x + ",";
	 		res += n.pos.y + ",";
	 	}
	 	
	 	for (TextBox t : boxes) {
	 		res += t.contents + ",";
	 	}
	 	
	 	// Writes the index (0 to 4) of the first active damage button; with none chosen, the row
	 	// ends with a trailing comma and an empty damage column.
	 	for (int i=0; i<radios.length; i++) {
	 		if (radios[i].active) {
	 			res += i;
	 			break;
	 		}
	 	}
	 	
	 	return res;
	 }
	 
	 /**
	  * e.g. 7 gives 07 and 12 gives 12.
	  */
	 public String zpad(int n) {
	 	/* zero-pad a number if less than 10 */
	 
	 	if (n < 10) {
	 		return "0" + n;
	 	}
	 	else {
	 		return "" + n;
	 	}
	 }
	 
	 /**
	  * Produces text like year-month-day hour:minute:second, with each field after the year padded
	  * to two digits.
	  */
	 public String getDatetime() {
	 	/* return current date and time */
	 
	 	return (year() + "-" + zpad(month()) + "-" + zpad(day()) + " " + zpad(hour()) + ":" + zpad(minute()) + ":" + zpad(second()));
	 }
	 
	 public void settings() {
		 // Opens full screen on display 2.
		 fullScreen(2);
	 }
	 
	 /**
	  * Repaints only when an event has set the flag, leaving the last frame on screen otherwise.
	  */
	 public void draw() {
		 if (updateNextFrame) {
			 update();
			 updateNextFrame = false;
	 	 }
	 }
	 
	 /**
	  * Rectangle with its top-left corner at pos; when active it is painted yellow, which marks
	  * the chosen damage class.
	  */
	 class Button {
	 	PVector pos;
	 	String label;
	 	int buttonWidth, buttonHeight;
	 	boolean active;
	 	
	 	 
	 	Button(PVector pos, String label) {
	 		this.pos = pos;
	 		this.label = label;
	 		
	 		this.buttonWidth = 100;
	 		this.buttonHeight = 30;
	 	}
	 	
	 	public void display() {
	 		fill(255);
	 		if (this.active) {
	 			fill(255, 255, 0);
	 		}
	 		rect(this.pos.x, this.pos.y, this.buttonWidth, this.buttonHeight);
	 		
	 		stroke(0);
	 		fill(0);
	 		textSize(12);
	 		text(this.label, this.pos.x+5, this.pos.y+this.buttonHeight-8);
	 	}
	 	
	 	/**
	 	 * Uses strict comparisons, so a click exactly on an edge misses.
	 	 */
	 	public boolean hit(PVector click) {
	 		if ((click.x > this.pos.x) && (click.x < this.pos.x + this.buttonWidth) && 
	 			(click.y > this.pos.y) && (click.y < this.pos.y + this.buttonHeight)) {
	 			return true;
	 		}
	 		else {
	 			return false;
	 		}
	 	}
	 }
	
	 /**
	  * Draggable point in image coordinates; the click radius of 20 is much wider than the drawn
	  * size of 5, so the small dots are easy to grab.
	  */
	 class Node {
	 	PVector pos;
	 	float displayRadius, clickRadius;
	 	int col; //fill color
	 	String label;
	 	boolean active;
	 	int textSize, selectedTextSize;

	 	Node(PVector pos, int col, String label) {
	 		this.pos = pos;
	 		this.col = col;
	 		this.label = label;
	 		this.displayRadius = 5;
	 		this.clickRadius = 20;
	 		this.active = false;
	 		this.textSize = 32;
	 		this.selectedTextSize = 40;
	 	}
	 	
	 	public void display() {
	 		fill(col);
	 		stroke(0);		
	 		float rad = this.displayRadius;

	 		textSize(this.textSize);
	 		if (this.active) {
	 			rad *= 1.2f;
	 			textSize(this.selectedTextSize);
	 		}
	 		ellipse(pos.x, pos.y, rad, rad);
	 		
	 		fill(col);
	 		text(this.label, this.pos.x+rad*.8f+5, this.pos.y+rad*.8f);
	 	}
	 	
	 	public boolean hit(PVector click) {
	 		// Hit when the click lies within clickRadius of the centre.
	 		if (PVector.sub(click, this.pos).mag() < this.clickRadius) {
	 			return true;
	 		} 
	 		else {
	 			return false;
	 		}
	 	}
	 }
	 
	 /**
	  * Single-line field; numeric limits which keys keyPressed() accepts for it.
	  */
	 class TextBox {
	 	PVector pos;
	 	String label;
	 	String contents;
	 	int boxWidth, boxHeight;
	 	boolean active;
	 	boolean numeric; //numbers only
	 		
	 	TextBox(PVector pos, int boxWidth, String label) {
	 		this.pos = pos;
	 		this.label = label;
	 		this.contents = "";
	 		this.boxWidth = boxWidth;
	 		this.boxHeight = 25;
	 		this.numeric = true;
	 	}
	 	
	 	public void display() {
	 		fill(255);
	 		stroke(0);
	 		if (active) {
	 			fill(255, 255, 0);
	 		}
	 		rect(this.pos.x, this.pos.y, this.boxWidth, this.boxHeight);
	 		
	 		stroke(0);
	 		fill(0);
	 		textSize(12);
	 		text(label + ":", this.pos.x + 5, this.pos.y+this.boxHeight-8);
	 		
	 		// Contents are drawn just past the measured width of the label text.
	 		text(this.contents, this.pos.x + textWidth(label + ":") + 10, this.pos.y+this.boxHeight-8);
	 	}
	 	
	 	public boolean hit(PVector click) {
	 		if ((click.x > this.pos.x) && (click.x < this.pos.x + this.boxWidth) && 
	 			(click.y > this.pos.y) && (click.y < this.pos.y + this.boxHeight)) {
	 			return true;
	 		}
	 		else {
	 			return false;
	 		}
	 	}
	 }
	
	/**
	 * Starts the sketch by its class name and passes any command-line arguments on to Processing.
	 */
	public static void main(String[] passedArgs) {
	    String[] appletArgs = new String[] { "booby_foot" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} 
		else {
			PApplet.main(appletArgs);
	    }
	}
}
