// Stand-in for the GUI builder's XYLayout (no registry serves that library): places each
// component at the absolute position of its XYConstraints.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each component at its XYConstraints position inside the insets, at its preferred size
 * where a constraint's width or height is below 1 or it has no constraints; the preferred size is
 * setWidth and setHeight plus insets.
 */
public class XYLayout implements LayoutManager2 {
	private final Map<Component, XYConstraints> places = new HashMap<>();
	private int width, height;

	public void setWidth(int width) { this.width = width; }

	public void setHeight(int height) { this.height = height; }

	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof XYConstraints) places.put(comp, (XYConstraints) constraints);
	}

	public void addLayoutComponent(String name, Component comp) {}

	public void removeLayoutComponent(Component comp) { places.remove(comp); }

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		for (Component c : parent.getComponents()) {
			XYConstraints p = places.getOrDefault(c, new XYConstraints(0, 0, -1, -1));
			Dimension d = c.getPreferredSize();
			c.setBounds(in.left + p.x, in.top + p.y, p.width > 0 ? p.width : d.width, p.height > 0 ? p.height : d.height);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container parent) { return 0.5f; }

	public float getLayoutAlignmentY(Container parent) { return 0.5f; }

	public void invalidateLayout(Container parent) {}
}
