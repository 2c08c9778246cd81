package com.teltedor.loadimage;

/**
 * 本地文件缓存
 */
@Deprecated
public class ImageFileCache {
}
