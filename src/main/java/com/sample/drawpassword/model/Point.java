/*
 * Holds one grid dot: its screen position, its 1-based row-major index and its state.
 */
package com.sample.drawpassword.model;

public class Point
{
	public static int STATE_NORMAL = 0;
	public static int STATE_PRESSED = 1;
	public static int STATE_ERROR = 2;
	
	public float x;
	public float y;
	public int index = 0;
	public int state = 0;
	public Point() {
	}

	public Point(float x, float y, int index)
	{
		this.x = x;
		this.y = y;
		this.index = index;
	}

	public int column()
	{
		// Example: index 6 gives column 2 and row 1.
		return (index - 1) % 3;
	}
	
	public int row()
	{
		return (index - 1) / 3;
	}
}
