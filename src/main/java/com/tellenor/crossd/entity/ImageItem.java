/*
 * A local image entry for the picking and publishing grids, carrying its paths and two flags.
 */
package com.tellenor.crossd.entity;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String imagePath;
    public String thumbnailPath;
    public boolean isSelected;
    public boolean isActionPic;

    // 经过Intent传递后仍按图片路径判断是否同一张
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageItem)) return false;
        String path = ((ImageItem) o).imagePath;
        // Two items with null paths are equal, and the flags and thumbnail are ignored, so
        // contains and remove find an item by its path alone.
        return imagePath == null ? path == null : imagePath.equals(path);
    }

    @Override
    public int hashCode() {
        // The hash uses the same field as equals, so hashed sets and maps agree with it.
        return imagePath == null ? 0 : imagePath.hashCode();
    }
}
