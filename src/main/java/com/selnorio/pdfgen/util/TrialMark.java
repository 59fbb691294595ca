/*
 * Panel subclass with a drawing method that leaves the graphics unchanged.
 */
package com.selnorio.pdfgen.util;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;

import javax.swing.JPanel;

public class TrialMark extends JPanel {

	public void drawDemoShape(String demoString, Graphics2D g2d, PageFormat pf) {
	}

}
