// Stand-in for the nine-grid library's view: up to 9 pictures in square cells, 3 to a row, loaded
// through Universal Image Loader (thumbnails, or the big pictures in detail mode) with a plain grey cell
// while loading and on failure; a tap on a cell goes to the adapter.
package com.lzy.ninegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lzy.ninegrid.preview.ClickNineGridViewAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NineGridView extends ViewGroup {
    private static final int COLUMNS = 3;
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(android.R.color.darker_gray)
            .showImageOnFail(android.R.color.darker_gray)
            .build();
    private final int gap;
    private boolean isDetail;

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    public void setIsDetail(boolean isDetail) {
        this.isDetail = isDetail;
    }

    public void setAdapter(final ClickNineGridViewAdapter adapter) {
        removeAllViews();
        List<ImageInfo> infos = adapter.getImageInfo();
        // More than nine pictures are cut to the first nine with no mark, whereas the library
        // shows the number left over as "+N" on the last cell.
        for (int i = 0; i < Math.min(9, infos.size()); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final int index = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the index reaches the adapter, so the imageViewWidth, imageViewHeight,
                    // imageViewX and imageViewY fields of ImageInfo stay unset; the library's
                    // click adapter records each cell's size and screen position for the preview's
                    // zoom-in animation.
                    adapter.onImageItemClick(index);
                }
            });
            addView(imageView);
            ImageInfo info = infos.get(i);
            ImageLoader.getInstance().displayImage(isDetail ? info.bigImageUrl : info.thumbnailUrl, imageView, OPTIONS);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = (width - (COLUMNS - 1) * gap) / COLUMNS;
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        int cellSpec = MeasureSpec.makeMeasureSpec(Math.max(cell, 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(cellSpec, cellSpec);
        setMeasuredDimension(width, rows == 0 ? 0 : rows * cell + (rows - 1) * gap);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l - (COLUMNS - 1) * gap) / COLUMNS;
        for (int i = 0; i < getChildCount(); i++) {
            int x = (i % COLUMNS) * (cell + gap), y = (i / COLUMNS) * (cell + gap);
            getChildAt(i).layout(x, y, x + cell, y + cell);
        }
    }
}
