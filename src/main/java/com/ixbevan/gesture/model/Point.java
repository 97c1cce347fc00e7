/*
 * Mutable grid-point record; status holds one of the three constants below.
 */
package com.ixbevan.gesture.model;

/**
 * 手势密码每个九宫格点坐标信息
 *
 */
public class Point {
    public int x, y, index, radius, status;//坐标、索引、半径和状态
    //一般状态、按下状态和错误状态
    public static final int POINT_NORMAL_STATUS = 1, POINT_PRESS_STATUS = 2, POINT_ERROR_STATUS = 3;
}
