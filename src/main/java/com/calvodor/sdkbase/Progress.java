package com.calvodor.sdkbase;

/**
 * 请求进度
 */
public class Progress {
}
