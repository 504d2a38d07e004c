// Stand-in for the GUI builder's XYConstraints (no registry serves that library): the place and
// size of one component; a width or height below 1 means the component's preferred size.
package com.borland.jbcl.layout;

public class XYConstraints {
	int x, y, width, height;

	public XYConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
