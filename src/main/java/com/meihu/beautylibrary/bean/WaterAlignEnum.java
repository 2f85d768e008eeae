/*
 * Four corner choices; WatermarkFilter reads the LEFT/RIGHT prefix and the TOP/BOTTOM suffix of
 * the name.
 */
package com.meihu.beautylibrary.bean;

/**
 * 水印位置
 */
public enum WaterAlignEnum {
    LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM
}
