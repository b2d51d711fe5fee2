/*
 * Plane geometry helpers for the pattern view: Euclidean distance and an inside-circle test.
 */
package com.sample.drawpassword.geometry;

public class GeometryUtil
{

	/** 求解直接坐标系内两个点的距离 */
	public static double distance(double x1, double y1, double x2, double y2)
	{
		return Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2)
                + Math.abs(y1 - y2) * Math.abs(y1 - y2));
	}

	/** 判断坐标点(x,y)是否在圆形区域(pr,px,py)内 */
	public static boolean isInCircle(float x, float y, float pr, float px,
			float py)
	{
		// The test is strict, so a point exactly on the rim counts as outside.
		return Math.sqrt((x - px) * (x - px) + (y - py) * (y - py)) < pr;
	}
}
