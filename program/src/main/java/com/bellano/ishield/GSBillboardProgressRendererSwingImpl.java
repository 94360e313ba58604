package com.bellano.ishield;

import com.installshield.wizard.ProgressRenderer;
import com.installshield.wizard.ProgressRendererImpl;
import com.installshield.wizard.service.MutableOperationState;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Swing view of GSBillboardProgressRenderer: one billboard image at a time, placed as the
 * renderer's alignment says, above the status, the detail and the progress bar that the renderer
 * shows. The images take turns as the action goes on: of n images, image i shows while the percent
 * complete is at least i*100/n.
 */
public class GSBillboardProgressRendererSwingImpl extends JPanel implements ProgressRendererImpl
{
	private ImageIcon[] images = new ImageIcon[0];
	private int shownImage = -1;
	private final JLabel image = new JLabel();
	private final JLabel status = new JLabel();
	private final JLabel detail = new JLabel();
	private final JProgressBar progress = new JProgressBar(0, 100);

	public void initialize(ProgressRenderer progressRenderer)
	{
		GSBillboardProgressRenderer renderer = (GSBillboardProgressRenderer)progressRenderer;

		// An image that was not put into the build stays empty.
		images = new ImageIcon[renderer.getImages().length];
		for (int i = 0; i < images.length; i++)
		{
			URL url = renderer.getImageResource(i);
			if (url != null)
				images[i] = new ImageIcon(url);
		}

		if (renderer.isImageBorderVisible())
			image.setBorder(BorderFactory.createEtchedBorder());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.anchor = anchor(renderer.getImageHAlign(), renderer.getImageVAlign());
		JPanel imagePane = new JPanel(new GridBagLayout());
		imagePane.add(image, constraints);

		JPanel progressPane = new JPanel(new GridLayout(0, 1, 0, 4));
		if (renderer.isStatusVisible())
			progressPane.add(status);
		if (renderer.isDetailVisible())
			progressPane.add(detail);
		if (renderer.isProgressVisible())
			progressPane.add(progress);

		setLayout(new BorderLayout(0, 8));
		add(imagePane, BorderLayout.CENTER);
		add(progressPane, BorderLayout.SOUTH);
	}

	/**
	 * GridBagConstraints anchor for the renderer's alignment (1 top/left, 2 middle/center, 3
	 * bottom/right).
	 */
	private static int anchor(int halign, int valign)
	{
		int[][] anchors = {
			{ GridBagConstraints.NORTHWEST, GridBagConstraints.NORTH, GridBagConstraints.NORTHEAST },
			{ GridBagConstraints.WEST, GridBagConstraints.CENTER, GridBagConstraints.EAST },
			{ GridBagConstraints.SOUTHWEST, GridBagConstraints.SOUTH, GridBagConstraints.SOUTHEAST } };
		return anchors[Math.max(1, Math.min(3, valign)) - 1][Math.max(1, Math.min(3, halign)) - 1];
	}

	public void update(MutableOperationState state)
	{
		status.setText(state.getStatusDescription());
		detail.setText(state.getStatusDetail());
		progress.setValue(state.getPercentComplete());

		if (images.length > 0)
		{
			int i = Math.min(images.length - 1, state.getPercentComplete() * images.length / 100);
			if (i != shownImage)
			{
				shownImage = i;
				image.setIcon(images[i]);
			}
		}
	}
}
