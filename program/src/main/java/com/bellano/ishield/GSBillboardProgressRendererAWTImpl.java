/*
 * AWT panel that shows billboard images above status and detail labels and a progress bar it draws
 * itself. initialize reads the renderer's settings, loads the images and lays out the panel.
 * update then stores the percent complete and the image chosen for it in fields that the two
 * canvases read when they paint.
 */
package com.bellano.ishield;

import com.installshield.wizard.ProgressRenderer;
import com.installshield.wizard.ProgressRendererImpl;
import com.installshield.wizard.service.MutableOperationState;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.net.URL;

/**
 * AWT view of GSBillboardProgressRenderer: the same billboard as the Swing view, the image drawn
 * as the renderer's alignment says, with the status, the detail and a drawn progress bar below.
 */
public class GSBillboardProgressRendererAWTImpl extends Panel implements ProgressRendererImpl
{
	private GSBillboardProgressRenderer renderer;
	private Image[] images = new Image[0];
	private Image shownImage = null;
	private int percentComplete = 0;
	private final Label status = new Label();
	private final Label detail = new Label();

	private final Canvas imageCanvas = new Canvas()
	{
		public void paint(Graphics g)
		{
			if (shownImage == null)
				return;
			int w = shownImage.getWidth(this);
			int h = shownImage.getHeight(this);
			// 1 top/left, 2 middle/center, 3 bottom/right.
			int x = (getWidth() - w) * (Math.max(1, Math.min(3, renderer.getImageHAlign())) - 1) / 2;
			// A value outside 1..3 is clamped. For example, a 300-high canvas, a 100-high image
			// and valign 2 give y = 200 * 1 / 2 = 100, centred.
			int y = (getHeight() - h) * (Math.max(1, Math.min(3, renderer.getImageVAlign())) - 1) / 2;
			g.drawImage(shownImage, x, y, this);
			// getWidth gives -1 while the image is still loading; the canvas is its observer and
			// repaints once it has loaded.
			if (renderer.isImageBorderVisible() && w > 0)
				g.drawRect(x - 1, y - 1, w + 1, h + 1);
		}
	};

	private final Canvas progress = new Canvas()
	{
		public void paint(Graphics g)
		{
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			// The fill sits 2 pixels inside the outline; a 104-wide canvas at 50 percent fills 50
			// pixels.
			g.fillRect(2, 2, (getWidth() - 4) * percentComplete / 100, getHeight() - 4);
		}
	};

	public void initialize(ProgressRenderer progressRenderer)
	{
		renderer = (GSBillboardProgressRenderer)progressRenderer;

		// An image whose resource URL is null stays null, and paint then draws nothing for it.
		images = new Image[renderer.getImages().length];
		for (int i = 0; i < images.length; i++)
		{
			URL url = renderer.getImageResource(i);
			if (url != null)
				images[i] = Toolkit.getDefaultToolkit().getImage(url);
		}

		Panel progressPane = new Panel(new GridLayout(0, 1, 0, 4));
		if (renderer.isStatusVisible())
			progressPane.add(status);
		if (renderer.isDetailVisible())
			progressPane.add(detail);
		if (renderer.isProgressVisible())
			progressPane.add(progress);

		setLayout(new BorderLayout(0, 8));
		add(imageCanvas, BorderLayout.CENTER);
		add(progressPane, BorderLayout.SOUTH);
	}

	public void update(MutableOperationState state)
	{
		status.setText(state.getStatusDescription());
		detail.setText(state.getStatusDetail());
		percentComplete = state.getPercentComplete();
		progress.repaint();

		if (images.length > 0)
		{
			// With 4 images, 60 percent gives 240 / 100 = 2, so the third image shows; 100 percent
			// gives 4, which is clamped to 3.
			Image image = images[Math.min(images.length - 1, percentComplete * images.length / 100)];
			// This compares references, so the canvas repaints only when the chosen image changes.
			if (image != shownImage)
			{
				shownImage = image;
				imageCanvas.repaint();
			}
		}
	}
}
