/*
 * Adds views to a JTabbedPane as tabs whose header is a custom label. The label shows the icon
 * above centred text, in the mode font, padded by the mode inset on all four sides.
 */
package com.jalvelio.ui;

import com.jalvelio.ui.model.UiStyles;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ModePaneHelper
{
	private final JTabbedPane pane;
	private final UiStyles styles;

	public ModePaneHelper(JTabbedPane pane, UiStyles styles)
	{
		this.pane = pane;
		this.styles = styles;
	}

	private Border getModeInset()
	{
		int inset = styles.getModeInset();
		return new EmptyBorder(inset, inset, inset, inset);
	}

	private JLabel createTabComponent(String name, Icon icon) {
		JLabel label = new JLabel(name);
		Font font = styles.getModeFont();
		label.setIcon(icon);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setFont(font);
		label.setBorder(getModeInset());
		return label;
	}

	public void add(String title, Icon icon, JComponent modeUI)
	{
		// The count is read before addTab, so it equals the index the new tab receives.
		int idx = pane.getTabCount();
		pane.addTab(null, modeUI);
		pane.setTabComponentAt(idx, createTabComponent(title, icon));
	}

	public void insert(int index, String title, Icon icon, JComponent modeUI)
	{
		// An index past the end appends, e.g. with 3 tabs insert(5, …) adds at 3; an index equal
		// to the count also appends, through insertTab.
		if (index > pane.getTabCount()) {
			add(title, icon, modeUI);
		} else {
			pane.insertTab(null, null, modeUI, null, index);
			pane.setTabComponentAt(index, createTabComponent(title, icon));
		}
	}
}
